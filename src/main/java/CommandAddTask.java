import javax.microedition.lcdui.Command;

/**
 * This is a callback used to add a command after a task is complete.
 *
 */
final class CommandAddTask implements TaskListener
{

    /** The BrowserForm instance. */
    private final BrowserForm owner;

    /** The Command instance to dispay when the task completes. */
    private final Command command;

    /** Create a CommandAddTask instance to add the specified <em>command</em>
     * to the specified <em>owner</em>'s UI upon task completion.*/
    public CommandAddTask(BrowserForm owner, Command command) {
        this.owner = owner;
        this.command = command;
    }

    /**
     * Adds the command only on success; failures show the exception instead.
     */
    public final void onEnd() {
        owner.addCommand(command);
    }

    /**
     * Nothing to do when the task starts.
     */
    public final void onBegin() {
    }

    public final void onError(Exception exc) {
        owner.showException(exc);
    }

}
