// Runs a single ItemListener on a background thread, rejecting overlaps
public final class BackgroundTask implements Runnable {
    private Object argument = null;
    private ItemListener task = null;
    private Thread worker = null;

    /**
     * A worker starts only when none is running; while a task executes, further calls return false
     * and their task and arg are dropped. Checking and assigning under one lock stops two callers
     * from both starting.
     */
    public final boolean tryStart(ItemListener task, Object arg) {
        boolean started = false;
        synchronized (this) {
            if (this.worker == null) {
                this.argument = arg;
                this.task = task;
                this.worker = new Thread(this);
                this.worker.start();
                started = true;
            }
        }
        return started;
    }

    public final void run() {
        try {
            try {
                this.task.onCommand(this.argument);
            } catch (Exception e) {
                AppSettings.logError(650, e);
            }
        } finally {
            // Clearing worker in finally, under the same lock, lets the next tryStart succeed even
            // after the task threw (task exceptions are logged with code 650).
            synchronized (this) {
                this.worker = null;
            }
        }
    }
}
