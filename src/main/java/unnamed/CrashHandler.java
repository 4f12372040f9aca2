/*
 * Installs itself as the process-wide default uncaught-exception handler when getInstance first
 * creates it, and keeps the handler that was installed before it. On a crash, it formats a
 * timestamp and the stack traces of the exception and each of its causes into one text block. It
 * writes that block to a timestamped file under external storage, then passes the exception on to
 * the earlier handler.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    private static CrashHandler instance;
    private Context context;

    private CrashHandler() {
        // The earlier handler is captured before the replacement so that uncaughtException can
        // chain to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Synchronized so that concurrent first calls create, and install, only one handler.
     */
    public synchronized static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Written before delegating, because the default handler ends the process.
        this.saveCrashLog2File(ex);
        defaultHandler.uncaughtException(thread, ex);
    }

    /**
     * Returns false without scheduling anything for a null throwable; otherwise the file write
     * runs on a ThreadPoolManager thread and true is returned at once.
     */
    private boolean saveCrashLogAsync(final Throwable ex) {
        if (ex == null) {
            return false;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                saveCrashLog2File(ex);
            }
        };
        ThreadPoolManager.getInstance().execute(runnable);
        return true;
    }

    public void saveCrashLog2File(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        // The same timestamp is used as the log's first line and in the file name.
        String time = DateUtils2.getStringByFormat(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        sb.append(time + "\n");
        String logPath = Environment.getExternalStorageDirectory().getPath() + "/crazyteachervideo/crashlogs";
        String logName = "crash_" + time + ".log";
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        // Each cause is printed again as a full trace of its own, after the top-level trace.
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        sb.append(writer.toString() + "\n");
        FileUtils.write(logPath, logName, sb.toString(), false);
    }
}
