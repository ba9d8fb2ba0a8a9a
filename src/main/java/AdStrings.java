/**
 * The texts shown by the portal screens.
 */
final class AdStrings
{
    /**
     * Tests match some of these texts and labels exactly, so changing one means changing its test
     * too.
     */
    static final String menuTitle = "Bananas";
    static final String backLabel = "Go";
    /**
     * Tests fire this command by its exact label.
     */
    static final String gotoGameLabel = "Go to game";
    static final String exitLabel = "Exit";
    static final String nextAdLabel = "Next ad";
    static final String saveErrorText = "Could not save the sign-in details.";
    static final String loadingText = "Loading...";
    static final String waitText = "Please wait.";
    static final String startLabel = "Start";
    static final String loginLabel = "Login";
    static final String communityLabel = "Community";
    static final String helpLabel = "Help";
    static final String connectingTitle = "Connecting...";
    /**
     * Ends in a space, so text appended straight after it stays apart from the word.
     */
    static final String statusTitle = "Status ";
    static final String loadingTitle = "Loading";
    static final String redirectTitle = "Redirecting...";
    static final String errorTitle = "Error";
    /**
     * RefusalTest waits for exactly this text after the gateway refuses the Start request.
     */
    static final String fallbackText = "The service is not available. Please try again later.";
    static final String startingTitle = "Starting game...";
    /**
     * Also ends in a space, so a message can follow it directly.
     */
    static final String errorPrefix = "Error: ";
    /**
     * RefusalTest expects this text once the gateway cannot be reached at all.
     */
    static final String errorMessage = "The ads could not be loaded.";
}
