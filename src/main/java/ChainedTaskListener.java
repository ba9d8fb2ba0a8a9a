/**
 * Gives the form's commands back before passing the event on to the next listener.
 */
final class ChainedTaskListener implements TaskListener
{

    /** The BrowserForm to notify when the task is complete. */
    private final BrowserForm owner;

    /** A TaskListener to notifiy in a chained fashion. */
    private final TaskListener next;

    /** Create a ChainedTaskListener instance to notify the specified BrowserForm
     * and the specified TaskListener when the task is complete.
     *
     */
    public ChainedTaskListener(BrowserForm owner, TaskListener next) {
        this.owner = owner;
        this.next = next;
    }

    public final void onEnd() {
        owner.restoreCommands();
        if (next != null) next.onEnd();
    }

    public final void onError(Exception exc) {
        owner.restoreCommands();
        // With a next listener the error goes to it alone; the form's failure handling runs only
        // when there is none.
        if (next != null) {
            next.onError(exc);
            return;
        }
        owner.handleFailure(exc);
    }

    public final void onBegin() {
        // Commands are removed while the task runs and come back on end or error.
        owner.removeAllCommands();
        if (next != null) next.onBegin();
    }

}
