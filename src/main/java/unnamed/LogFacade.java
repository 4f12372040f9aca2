/*
 * Static front end over FileLogger: each logging method forwards to the matching level, with the
 * message sent through passThrough, so output, filtering and threading are those of FileLogger.
 * Some methods fix the tag themselves ("ui", "core", "RES", "AudioRecorder" and one more for
 * verbose), and the pipeline methods move the caller's tag into the message under the fixed tag
 * "Pipeline". configure should run first so that file output has a directory.
 */
package unnamed;

public class LogFacade {

    /**
     * Forwards both values; until this runs with a non-empty directory, messages reach only
     * logcat.
     */
    public static final void configure( final String logDir, final int logLevel ) {

        FileLogger.configure( logDir, logLevel );
    }

    public static final void verbose( final String tag, final String msg ) {

        FileLogger.verbose( tag, passThrough( msg ) );
    }

    public static final void verbose( final String tag, final String msg, final Throwable thr ) {

        FileLogger.verbose( tag, passThrough( msg ), thr );
    }

    public static final void debug( final String tag, final String msg ) {

        FileLogger.debug( tag, passThrough( msg ) );
    }

    public static final void debug( final String tag, final String msg, final Throwable thr ) {

        FileLogger.debug( tag, passThrough( msg ), thr );
    }

    public static final void info( final String tag, final String msg ) {

        FileLogger.info( tag, passThrough( msg ) );
    }

    public static final void info( final String tag, final String msg, final Throwable thr ) {

        FileLogger.info( tag, passThrough( msg ), thr );
    }

    public static final void warn( final String tag, final String msg ) {

        FileLogger.warn( tag, passThrough( msg ) );
    }

    public static final void warn( final String tag, final String msg, final Throwable thr ) {

        FileLogger.warn( tag, passThrough( msg ), thr );
    }

    /**
     * Logs just the throwable at warn level with an empty message, so the file entry's first line
     * is "time: tag: " followed by the stack trace.
     */
    public static final void warn( final String tag, final Throwable thr ) {

        FileLogger.warn( tag, passThrough( "" ), thr );
    }

    public static final void error( final String tag, final String msg ) {

        FileLogger.error( tag, passThrough( msg ) );
    }

    public static final void error( final String tag, final String msg, final Throwable thr ) {

        FileLogger.error( tag, passThrough( msg ), thr );
    }

    public static final void uiInfo( final String msg ) {

        FileLogger.info( "ui", passThrough( msg ) );
    }

    public static final void coreInfo( final String msg ) {

        FileLogger.info( "core", passThrough( msg ) );
    }

    public static final void coreDebug( final String msg ) {

        FileLogger.debug( "core", passThrough( msg ) );
    }

    public static final void resInfo( final String msg ) {

        FileLogger.info( "RES", passThrough( msg ) );
    }

    public static final void resDebug( final String msg ) {

        FileLogger.debug( "RES", passThrough( msg ) );
    }

    public static final void audioRecorderInfo( final String msg ) {

        FileLogger.info( "AudioRecorder", passThrough( msg ) );
    }

    public static void verboseDefault( final String msg ) {

        FileLogger.verbose( "Robin", passThrough( msg ) );
    }

    /**
     * Example: pipelineInfo("decode", "ready") logs "decode ready" under the tag "Pipeline".
     */
    public static void pipelineInfo( final String tag, final String msg ) {

        FileLogger.info( "Pipeline", tag + " " + passThrough( msg ) );
    }

    /**
     * Same message layout as pipelineInfo, at debug level, so it reaches the file only when the
     * threshold is DEBUG or lower.
     */
    public static void pipelineDebug( final String tag, final String msg ) {

        FileLogger.debug( "Pipeline", tag + " " + passThrough( msg ) );
    }

    /**
     * Returns the name FileLogger would use today for category, without creating any file or
     * directory; an empty category gives the plain day name ending in ".log".
     */
    public static String logFileName( final String category ) {

        return FileLogger.buildFileName( category );
    }

    /**
     * Returns msg unchanged, null included; each logging method routes its message through here.
     */
    private static String passThrough( final String msg ) {

        return msg;
    }
}
