/*
 * Writes log messages to Android logcat and, once a directory is set, appends them to one text
 * file per day. Each public level method ends in log, which reads the call time and thread id on
 * the caller's thread and queues the rest on a single background thread. That thread prints to
 * logcat, then, if the priority passes the level threshold, formats the entry, builds today's file
 * path (creating the directory if needed) and appends to it. Because one thread runs the tasks in
 * submit order, file entries keep the order of the log calls.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class FileLogger {

    /**
     * Directory for log files; while it is null or empty, writeLog skips file output, so only
     * logcat receives messages.
     */
    private static String logDir;

    /**
     * Minimum priority copied to the file, using the Android Log constants (VERBOSE 2 up to ERROR
     * 6). With the default DEBUG (3), verbose calls reach logcat but not the file, while debug and
     * higher are written.
     */
    private static int level = Log.DEBUG;

    /**
     * timeFormat is only used inside the queued task, so only the background thread formats with
     * this SimpleDateFormat instance.
     */
    private static final DateFormat timeFormat = new SimpleDateFormat( "MM-dd HH:mm:ss.SSS", Locale.getDefault() );
    private static final DateFormat dayFormat = new SimpleDateFormat( "yyyyMMdd", Locale.getDefault() );

    /**
     * One worker thread runs tasks one at a time in submission order, so file writes never
     * interleave.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * Sets both the directory and the threshold; setLevel changes only the threshold.
     */
    public static void configure( final String logPath, final int logLevel ) {

        FileLogger.logDir = logPath;
        FileLogger.level = logLevel;
    }

    /**
     * Each two-argument overload passes a null Throwable, so no stack trace is added to the file
     * entry.
     */
    public static void info( final String tag, final String msg ) {

        FileLogger.info( tag, msg, null );
    }

    public static void info( final String tag, final String msg, final Throwable tr ) {

        FileLogger.log( Log.INFO, tag, msg, tr );
    }

    public static void verbose( final String tag, final String msg ) {

        FileLogger.verbose( tag, msg, null );
    }

    public static void verbose( final String tag, final String msg, final Throwable tr ) {

        FileLogger.log( Log.VERBOSE, tag, msg, tr );
    }

    public static void error( final String tag, final String msg ) {

        FileLogger.error( tag, msg, null );
    }

    public static void error( final String tag, final String msg, final Throwable tr ) {

        FileLogger.log( Log.ERROR, tag, msg, tr );
    }

    public static void debug( final String tag, final String msg ) {

        FileLogger.debug( tag, msg, null );
    }

    public static void debug( final String tag, final String msg, final Throwable tr ) {

        FileLogger.log( Log.DEBUG, tag, msg, tr );
    }

    public static void warn( final String tag, final String msg ) {

        FileLogger.warn( tag, msg, null );
    }

    public static void warn( final String tag, final String msg, final Throwable tr ) {

        FileLogger.log( Log.WARN, tag, msg, tr );
    }

    public static void log( final int priority, final String tag, final String msg ) {

        FileLogger.log( priority, tag, msg, null );
    }

    /**
     * Time and thread id are read before queuing, so the entry shows the caller's moment and
     * thread, not the moment the worker runs it.
     */
    public static void log( final int priority, final String tag, final String msg, final Throwable tr ) {

        final long time = System.currentTimeMillis();
        final long threadId = Thread.currentThread().getId();
        FileLogger.executor.execute( new Runnable() {

            @Override
            public void run() {

                final String timeStr = FileLogger.timeFormat.format( new Date( time ) );
                // Logcat gets the message whatever the level, as "threadId/msg" plus a newline and
                // the stack trace text, which is empty for a null Throwable.
                Log.println( priority, tag, threadId + "/" + msg + '\n' + Log.getStackTraceString( tr ) );
                // Higher Android priorities are larger numbers, so a priority at or above the
                // threshold is written; e.g. level WARN (5) writes warn and error but drops info
                // (4).
                if ( FileLogger.level <= priority ) {

                    FileLogger.writeEntry( tag, timeStr, msg, tr );
                }
            }
        } );
    }

    public static void setLevel( final int level ) {

        FileLogger.level = level;
    }

    /**
     * Passes the empty category, which selects the day file without a category part.
     */
    private static void writeEntry( final String tag, final String time, final String msg, final Throwable tr ) {

        FileLogger.writeLog( "", tag, time, msg, tr );
    }

    private static void writeLog( final String category, final String tag, final String time, final String msg, final Throwable tr ) {

        if ( !TextUtils.isEmpty( logDir ) ) {

            final String entry = FileLogger.formatEntry( tag, time, msg, tr );
            // The day in the name comes from the moment of writing, not the captured call time, so
            // an entry queued just before midnight can land in the next day's file.
            final String logFile = FileLogger.buildLogPath( category );
            FileLogger.appendToFile( entry, logFile );
        }
    }

    /**
     * Builds "time: tag: msg" plus a newline, and when tr is present adds its stack trace and
     * another newline; e.g. tag "core" and msg "started" give "<time>: core: started\n".
     */
    private static String formatEntry( final String tag, final String time, final String msg, final Throwable tr ) {

        StringBuilder sb = new StringBuilder();
        sb.append( time ).append( ": " );
        sb.append( tag ).append( ": " );
        sb.append( msg ).append( "\n" );
        if ( tr != null ) {

            sb.append( Log.getStackTraceString( tr ) ).append( "\n" );
        }

        return sb.toString();
    }

    /**
     * Returns true only when both write and flush complete; an empty message or path skips the
     * write and returns false.
     */
    private static boolean appendToFile( final String message, final String path ) {

        boolean success = false;
        if ( !TextUtils.isEmpty( message ) && !TextUtils.isEmpty( path ) ) {

            // The file is opened in append mode for each entry and closed even when writing
            // fails. Any failure is printed and that entry is dropped.
            try ( final BufferedWriter fw = new BufferedWriter( new FileWriter( path, true ) ) ) {

                fw.write( message );
                fw.flush();

                success = true;
            } catch ( Exception e ) {

                e.printStackTrace();
            }
        }

        return success;
    }

    /**
     * Produces "yyyyMMdd.log", using the day in the default time zone, or "yyyyMMdd.category.log" when
     * category is not empty.
     */
    static String buildFileName( final String category ) {

        StringBuilder sb = new StringBuilder();
        sb.append( dayFormat.format( new Date() ) );
        if ( !TextUtils.isEmpty( category ) ) {

            sb.append( "." ).append( category );
        }
        sb.append( ".log" );

        return sb.toString();
    }

    private static String buildLogPath( final String category ) {

        // If mkdirs cannot create the directory, opening the file fails later and appendToFile
        // prints the exception instead of writing.
        File dir = new File( logDir );
        if ( !dir.exists() ) {

            dir.mkdirs();
        }

        // Joins with "/": logDir "logs" with the empty category gives "logs/" followed by the day
        // and ".log".
        return logDir + "/" + buildFileName( category );
    }
}
