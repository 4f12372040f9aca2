/*
 * A HandlerThread that applies its stored priority to itself when it starts running, before the
 * looper runs.
 */
package unnamed;

import android.os.HandlerThread;

public final class PriorityHandlerThread extends HandlerThread {

    private final int priority;

    public PriorityHandlerThread(String name, int priority) {
        super(name, priority);
        this.priority = priority;
    }

    @Override
    public void run() {
        // This runs on the new thread, so the priority changes on that thread and not on the
        // caller's.
        android.os.Process.setThreadPriority(priority);
        super.run();
    }

}
