/**
 * Callbacks for a background task; onEnd and onError are alternatives after onBegin.
 */
interface TaskListener
{
    /** Called when the task begins. */
    void onBegin();

    /** Called when the task is complete. */
    void onEnd();

    /**
     * Called when the task has terminated because of an exception.
     */
    void onError(Exception exc);

}
