import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import stubserver.StubServer;

/**
 * Runs the suite on MicroEmulator's headless phone in this JVM, from the
 * suite's JAD, with the stand-in server of stubs/ on a free port.  Each test
 * class runs in a JVM of its own.
 */
final class Phone {
    /**
     * Game keys come as negative codes; * and # as their character codes.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, STAR = 42, POUND = 35;

    static StubServer server;
    /**
     * Keeps everything printed after start, so tests can wait for lines from the phone and the
     * server.
     */
    private static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    /** Starts the server, then WRAPPER with the JAD's properties and the given extra lines. */
    static void start(String... jadLines) throws IOException {
        PrintStream out = System.out;
        // Every byte goes to the old System.out and to output; the old stream is captured first so
        // writing cannot loop.
        System.setOut(new PrintStream(new java.io.OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (output) {
                    output.write(b);
                }
            }
        }, true));
        // Port 0 takes a free port; the proxy and the JAD are pointed at it below.
        server = new StubServer(new File("stubs"), 0);
        // The standard HTTP proxy properties send the phone's connections to the server.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", "" + server.getPort());
        File jad = File.createTempFile("Bananas", ".jad");
        jad.deleteOnExit();
        // Every localhost:8088 in the JAD is moved to the server's port.
        String text = new String(Files.readAllBytes(new File("src/main/jad/Bananas.jad").toPath()), "UTF-8")
                .replace("localhost:8088", "localhost:" + server.getPort());
        try (FileWriter writer = new FileWriter(jad)) {
            writer.write(text);
            // Extra lines follow the JAD text directly, so the file must end in a newline for the
            // first one to stand on its own line.
            for (String line : jadLines)
                writer.write(line + "\n");
        }
        // --usesystemclassloader loads the suite from this JVM's classpath, so tests see the same
        // static fields.
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", jad.getPath(), "WRAPPER"});
    }

    /** Starts the suite again on the same phone, as its user does after it ended; the game's static fields start afresh. */
    static void restart() throws Exception {
        // Only these fields are reset; other static state carries over from the earlier run.
        Bananas.gameState = 0;
        Bananas.splashIndex = 0;
        Bananas.topScores = new int[] {1000, 800, 600, 400, 200};
        Bananas.soundOn = false;
        Bananas.vibrationOn = true;
        // getInstance and startMidlet are reached by reflection.
        Method instance = Common.class.getDeclaredMethod("getInstance");
        instance.setAccessible(true);
        Method start = Common.class.getDeclaredMethod("startMidlet", Class.class, org.microemu.MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(instance.invoke(null), WRAPPER.class, null);
    }

    /** Starts the game as its user does with no gateway to reach: Start, then Go to game, up to "Use Sound?". */
    static GameCanvas goToGame() throws Exception {
        // The server stays stopped for the rest of the test, so Start fails and offers Go to game.
        server.stop();
        await("portal menu", () -> current() instanceof MenuCanvas);
        keys(FIRE);
        command("Go to game");
        awaitState(17);
        return (GameCanvas) current();
    }

    /** Starts the suite again after it ended and goes to the game with no gateway to reach. */
    static GameCanvas restartToGame() throws Exception {
        restart();
        await("portal menu", () -> current() instanceof MenuCanvas);
        keys(FIRE);
        command("Go to game");
        awaitState(17);
        return (GameCanvas) current();
    }

    /** From "Use Sound?", answers no and starts a game for the given number of players. */
    static void play(int players) throws Exception {
        // # answers no to sound, FIRE picks the first menu entry, and the digit picks the number
        // of players.
        keys(POUND, FIRE, '0' + players);
        awaitState(3);
    }

    /** Plays a one-player game to its end, the slider held left so that the monkey is missed. */
    static void playToGameOver(GameCanvas game) throws Exception {
        play(1);
        // 4 is held through play so the slider stays left, and released only once state 4 is
        // reached.
        display().keyPressed('4');
        awaitState(4);
        display().keyReleased('4');
        // Waits for endDelay to reach 30 before any further key is sent.
        await("the end delay", () -> (Integer) get(game, "endDelay") >= 30);
    }

    /** Plays a one-player game that ends with the given score, then enters it. */
    static void enterScore(GameCanvas game, int score) throws Exception {
        playToGameOver(game);
        // Overwrites the final score, so the entered score is exactly the given one.
        field(GameCanvas.class, "winnerScore").set(game, score);
        keys('5');
    }

    /** Whether the suite has ended and the phone shows its launcher again. */
    static boolean ended() {
        // Any other current MIDlet, such as the launcher, means the suite has ended.
        return !(MIDletBridge.getCurrentMIDlet() instanceof WRAPPER);
    }

    /** What the phone and the server have printed so far. */
    static String output() {
        // Other threads write to output, so reads take the same lock.
        synchronized (output) {
            return output.toString();
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases keys, letting the phone handle each. */
    static void keys(int... codes) throws InterruptedException {
        for (int code : codes) {
            DisplayAccess display = display();
            display.keyPressed(code);
            display.keyReleased(code);
            // The 200 ms pause lets the phone handle each key; keys are not otherwise waited for.
            Thread.sleep(200);
        }
    }

    /** Waits until the condition holds, failing after thirty seconds. */
    static void await(String what, Condition condition) throws Exception {
        // Polls every 50 ms for up to 30 s; the failure names what is showing.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out waiting for " + what + "; showing " + describe());
            Thread.sleep(50);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void awaitText(String text) throws Exception {
        await("'" + text + "'", () -> text().contains(text));
    }

    /** Waits for an alert showing the text, then dismisses it. */
    static void awaitAlert(String text) throws Exception {
        // Matches text the alert contains, then fires its OK command.
        await("alert '" + text + "'", () -> current() instanceof Alert && ((Alert) current()).getString().contains(text));
        command("OK");
    }

    static void awaitOutput(String text) throws Exception {
        await("output '" + text + "'", () -> output().contains(text));
    }

    static void awaitState(int state) throws Exception {
        await("game state " + state, () -> Bananas.gameState == state);
    }

    /** The title and the text of the current form's items, one a line. */
    static String text() {
        Displayable d = current();
        // With no screen or no title there is no title line.
        StringBuilder sb = new StringBuilder(d == null || d.getTitle() == null ? "" : d.getTitle() + "\n");
        if (d instanceof Form)
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item item = ((Form) d).get(i);
                sb.append(item.getLabel() == null ? "" : item.getLabel());
                // Only StringItem text is added; other items give their label alone.
                if (item instanceof StringItem)
                    sb.append(((StringItem) item).getText());
                sb.append('\n');
            }
        return sb.toString();
    }

    static String describe() {
        Displayable d = current();
        return d == null ? "nothing" : d.getClass().getName() + ": " + text();
    }

    /** Fires the command of the current screen that has the given label. */
    static void command(String label) throws Exception {
        await("command " + label, () -> find(label) != null);
        display().commandAction(find(label), current());
        Thread.sleep(200);
    }

    private static Command find(String label) throws Exception {
        Displayable d = current();
        if (d == null)
            return null;
        // The first command with an equal label is returned.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (Vector) m.invoke(d))
            if (((Command) c).getLabel().equals(label))
                return (Command) c;
        return null;
    }

    /** The item of the current form with the given label or text, or the n-th image item for "image n". */
    static Item item(String text) {
        Form form = (Form) current();
        int images = 0;
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            // The counter rises only for image items, since && stops before it for others; labels
            // and StringItem text must match exactly.
            if (item instanceof ImageItem && text.equals("image " + ++images)
                    || text.equals(item.getLabel())
                    || item instanceof StringItem && text.equals(((StringItem) item).getText()))
                return item;
        }
        throw new AssertionError("No item " + text + " on " + describe());
    }

    /** Selects a link, image link or button as a handset's select key does: its default command goes to its listener. */
    static void select(String text) throws Exception {
        Item item = item(text);
        ((ItemCommandListener) field(Item.class, "commandListener").get(item))
                .commandAction((Command) field(Item.class, "defaultCommand").get(item), item);
        Thread.sleep(200);
    }

    static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(Object target, String name) throws Exception {
        // getDeclaredField looks only in the target's own class, not its superclasses.
        return field(target.getClass(), name).get(target);
    }
}
