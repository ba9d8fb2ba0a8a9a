import javax.microedition.midlet.MIDlet;

/**
 * Adds a browser step around the game: a menu before the first start and a session on exit.
 */
public class WRAPPER extends Bananas {
    private boolean launched;
    private static boolean licenseChecking;

    // A wrapped MIDlet hands over to the browser form on exit; any other is destroyed directly.
    public static void checkLicense(MIDlet midlet) {
        if (midlet instanceof WRAPPER) {
            licenseChecking = true;
            final BrowserForm browser = new BrowserForm(midlet);
            browser.setGameId("YOUR_GAME_ID");
            browser.setNavigator((WRAPPER) midlet);
            browser.startSession();
        } else {
            midlet.notifyDestroyed();
        }
    }

    /**
     * Clears the flag before destroying the MIDlet, so no stale check state remains.
     */
    public final void exitApp() {
        licenseChecking = false;
        notifyDestroyed();
    }


    // The first start shows the browser menu; later starts run the game unless the browser is active.
    public void startApp() {
        if (launched) {
            if (!licenseChecking) {
                try {
                    super.startApp();
                } catch (Exception e) {
                }
            }
        }
        else {
            licenseChecking = true;
            launched = true;
            final BrowserForm browser = new BrowserForm(this);
            browser.setGameId("YOUR_GAME_ID");
            browser.setNavigator(this);
            browser.showMenu();
        }
    }

    // Resets the game state and starts it again.
    public final void resumeAfterCheck() {
        licenseChecking = false;
        try {
            // resetState clears initialized, so startApp rebuilds everything.
            resetState();
        } catch (Exception e) {
            throw new Error(e.toString());
        }
        try {
            // launched is already true here, so this goes straight to the game start.
            startApp();
        } catch (Exception e) {
            throw new Error(e.getMessage());
        }
    }
}
