/**
 *  The base class of tasks to be run in the background.
 *
 */
class TaskRunner implements Runnable
{
    protected final BrowserForm owner;

    /** The listener that should be notified when the task is complete. */
    private TaskListener listener;

    public TaskRunner(BrowserForm owner) {
        this.owner = owner;
    }

    public final void run() {
        try {
            // Order is onBegin, doWork, onEnd; an Exception from any of them goes to onError and
            // skips the rest.
            if (listener != null) listener.onBegin();
            doWork();
            if (listener != null) listener.onEnd();
        } catch (Exception exc) {
            if (listener != null) listener.onError(exc);
        }
    }

    /** Perform some work. Subclasses can override to perform work in thread. */
    protected void doWork() {
        // subclasses can implement whatever
    }

    /**
     * A null listener means the task runs without notifications.
     */
    public final void setListener(TaskListener listener) {
        this.listener = listener;
    }

}
