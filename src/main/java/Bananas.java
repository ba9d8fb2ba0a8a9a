/*
 * Runs a game as a MIDlet whose worker thread loads images, a bitmap font and saved high scores,
 * then drives the canvas one frame per pass and reacts to numeric gameState values that it and the
 * canvas set. startApp does one-time setup on its first call, then starts the thread. pauseApp and
 * destroyApp end the loop by clearing gameThread, which run compares against on every pass. Scores
 * persist as one 73-byte record of five big-endian ints, five 10-byte names and two setting flags.
 * LCDUI forms collect a name for a new high score, optionally start an upload or send a text
 * message, and commandAction handles their commands.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class Bananas extends MIDlet implements Runnable, CommandListener {

    /**
     * Defaults until startApp reads the canvas size; run updates both again if the canvas later
     * reports a greater height.
     */
    public static int screenWidth = 200;
    public static int screenHeight = 200;

    /**
     * Shared with the canvas: the loop in run acts on 13 (rank pendingScore), 14 (wait for the
     * upload), 17 (build the background) and 19 (show the tell-a-friend form).
     */
    public static int gameState = 0;
    public static boolean showIntro = false;

    /**
     * Only index 0 is loaded here, as the splash image in startApp.
     */
    public static String[] imagePaths =
            {"/res/gamesnax2wrsml.png", "/res/splashscreen.png"};

    public static int splashDelay = 30;
    public static int splashIndex = 0;

    // Sprites
    public static Image titleImage;
    public static Image splashImage;
    public static Image gameOverImage;
    public static Image buttonImage;
    public static Image optionBarImage;
    public static Image optLeftImage;
    public static Image optRightImage;

    public static Image[] monkeyImages = new Image[2];
    public static Image[] bounceImages = new Image[2];
    public static Image bananaImage;
    public static Image stalactiteImage;

    /**
     * Both slots end up holding the same image, because run copies slot 0 into slot 1.
     */
    public static Image[] groundImages = new Image[2];

    public static Image trunksImage;
    public static Image leavesImage;

    /**
     * Filled from exitsk, backsk and pausesk, in that order.
     */
    public static Image[] softKeyImages = new Image[3];

    public static Image yesImage;
    public static Image noImage;
    public static Image hashImage;
    public static Image asterImage;

    public static BitmapFont font;
    private Image fontImage;

    private GameCanvas gameScreen;
    public static Random random = null;

    /**
     * Defaults used when the record store is empty or unreadable; values read from the record
     * overwrite these in place.
     */
    public static int[] topScores = {1000, 800, 600, 400, 200};
    /**
     * Each name is exactly 10 characters, because saveScores copies 10 bytes per name into the
     * record.
     */
    public static String[] topNames = {
        "Alex      ", "Treetops  ",
        "Treetops  ", "Treetops  ", "Treetops  "
    };

    private RecordStore recordStore;

    /**
     * Score that checkScore ranks when the loop sees gameState 13.
     */
    public static int pendingScore = 0;

    /**
     * Polled at the end of each loop pass; when set, the loop calls destroyApp.
     */
    public static boolean exitRequested = false;

    /**
     * Static so that vibrate can reach it; startApp stores it after the first setCurrent.
     */
    private static Display display;
    private Thread runThread;
    /**
     * The loop in run continues only while gameThread equals the thread running it, so clearing or
     * replacing this ends that loop after its current pass.
     */
    private Thread gameThread;

    /**
     * initialized guards the one-time setup in startApp; resourcesLoaded guards the image and
     * record loading in run.
     */
    private boolean initialized;
    private boolean resourcesLoaded;

    private int score;
    /**
     * Index of score in the table, or 10 when it beats no entry.
     */
    private int scorePosition;

    public static boolean soundOn = false;
    public static boolean vibrationOn = true;

    /**
     * Clears the thread references and both setup flags, so the next startApp repeats its one-time
     * setup and the next run reloads all resources.
     */
    public final void resetState() {
        runThread = null;
        gameThread = null;
        initialized = false;
        resourcesLoaded = false;
        score = 0;
        scorePosition = 0;
    }

    public void startApp() {

        if (!initialized) {
            random = new Random(System.currentTimeMillis());

            gameScreen = new GameCanvas();
            // The canvas size is read first because it decides which font is loaded.
            screenWidth = gameScreen.getWidth();
            screenHeight = gameScreen.getHeight();

            try {

                splashImage = Image.createImage(imagePaths[0]);

                font = new BitmapFont();

                // Both dimensions must exceed 128 for the 8x8 font; for example 176x208 gets
                // font3, while 128x160 gets the 6x8 font1 because its width is not above 128.
                if (screenWidth > 128 && screenHeight > 128) {

                    fontImage = Image.createImage("/res/font3.png");
                    font.loadFont(
                            " !\"'£$#****+,-./0123456789:;(=)?ABCDEFGHIJKLMNOPQRSTUVWXYZ@",
                            fontImage, 8, 8, true);
                    // Glyphs are spaced one pixel closer than their width.
                    font.charSpacing = font.charWidth - 1;
                }
                else {
                    fontImage = Image.createImage("/res/font1.png");
                    font.loadFont("_ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!.,()#:-?@/+'*£$ ",
                                  fontImage, 6, 8, true);
                    font.charSpacing = font.charWidth - 1;
                }

                // Menu layout depends on the character spacing, so it must follow the font load;
                // an IOException above skips it.
                gameScreen.layoutMenu(font.charSpacing);
            }
            catch (IOException e) {
                System.out.println(e.toString());
            }

            ScoreReporter.setGameId(53);
            ScoreReporter.setPassword("YOUR_PASSWORD");
            ScoreReporter.setChannelId(9);

            initialized = true;
            // State 9 is set before the splash is drawn, and while it holds, run skips its resize
            // branch.
            gameState = 9;

            gameScreen.backGraphics.setColor(0xffffff);
            gameScreen.backGraphics.fillRect(0, 0, screenWidth, screenHeight);
            gameScreen.backGraphics.drawImage(splashImage, screenWidth >>
                    1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);

            gameScreen.detectSoftKeys();

            // getDisplay is a static method, so this call works even while the display field is
            // still null; the next line stores the result.
            display.getDisplay(this).setCurrent(gameScreen);
            display = display.getDisplay(this);

            gameScreen.layoutHud();
        }

        // Reset on every start, including a resume after a pause.
        splashDelay = 30;
        gameScreen.setFullScreenMode(true);
        exitRequested = false;
        start();
    }

    /**
     * Stopping first ends the loop, and state 16 makes the next start offer a continue.
     */
    public void pauseApp() {
        stop();
        gameState = 16;
        notifyPaused();
    }

    /**
     * Scores are saved after the loop is stopped; WRAPPER.checkLicense then opens its browser form
     * for a WRAPPER instance and otherwise calls notifyDestroyed.
     */
    public void destroyApp(boolean unconditional) {
        stop();
        saveScores();
        System.gc();
        display.getDisplay(this).setCurrent(null);
        WRAPPER.checkLicense(this);
    }

    /**
     * A new thread is created only when none is recorded. A game paused in state 16 comes back in
     * state 1 with continue offered, no menu item selected and overlay mode 1.
     */
    private synchronized void start() {
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }

        if (gameState == 16) {
            gameState = 1;
            gameScreen.hasContinue = true;
            gameScreen.selectedItem = -1;
            gameScreen.overlayMode = 1;
        }
    }

    /**
     * Clearing gameThread makes the loop in run exit after its current pass; music is stopped at
     * the same time.
     */
    private synchronized void stop() {
        gameThread = null;
        gameScreen.stopMusic();
    }

    public void run() {

        // Recorded so that the loop condition fails as soon as stop or a later start changes
        // gameThread.
        runThread = Thread.currentThread();

        while (runThread == gameThread) {

            if (!resourcesLoaded) {

                // Refresh canvas
                gameScreen.repaint();
                gameScreen.serviceRepaints();
                System.gc();

                try {

                    titleImage = Image.createImage("/res/title.png");
                    gameOverImage = Image.createImage("/res/gameover.png");
                    buttonImage = Image.createImage("/res/button.png");
                    optionBarImage = Image.createImage("/res/optbarback.png");
                    optLeftImage = Image.createImage("/res/optleft.png");
                    optRightImage = Image.createImage("/res/optright.png");
                    monkeyImages[0] = Image.createImage("/res/monkey1.png");
                    monkeyImages[1] = Image.createImage("/res/monkey2.png");
                    bananaImage = Image.createImage("/res/banana.png");

                    bounceImages[0] = Image.createImage("/res/bouncel.png");
                    bounceImages[1] = Image.createImage("/res/bouncer.png");

                    stalactiteImage = Image.createImage("/res/stalagtite.png");

                    groundImages[0] = Image.createImage("/res/ground.png");
                    groundImages[1] = groundImages[0];

                    trunksImage = Image.createImage("/res/trunks.png");
                    leavesImage = Image.createImage("/res/leaves.png");

                    softKeyImages[0] = Image.createImage("/res/exitsk.png");
                    softKeyImages[1] = Image.createImage("/res/backsk.png");
                    softKeyImages[2] = Image.createImage("/res/pausesk.png");

                    yesImage = Image.createImage("/res/yes.png");
                    noImage = Image.createImage("/res/no.png");
                    hashImage = Image.createImage("/res/hash.png");
                    asterImage = Image.createImage("/res/aster.png");

                }
                catch (IOException e) {
                    System.out.println(e.toString());
                }


                try {

                    // The store is created if it does not exist yet.
                    recordStore = RecordStore.openRecordStore("Bananas",
                            true);

                    if (recordStore.getNumRecords() != 0) {

                        byte[] data = recordStore.getRecord(1);

                        int j = 0;
                        // Bytes 0 to 19 hold five big-endian ints; for example 00 00 03 E8 gives
                        // 1000. Masking with 0xFF stops sign extension from bytes of 0x80 and
                        // above.
                        for (int i = 0; i < 20; i += 4) {


                            topScores[j] = (data[i] & 0xFF) << 24;
                            topScores[j] |= (data[i + 1] & 0xFF) << 16;
                            topScores[j] |= (data[i + 2] & 0xFF) << 8;
                            topScores[j] |= (data[i + 3] & 0xFF);

                            j++;
                        }

                        j = 0;
                        // Names are read at offsets 20, 30, 40, 50 and 60, ten bytes each, using
                        // the platform default encoding.
                        for (int i = 20; i < 70; i += 10) {
                            topNames[j] = new String(data, i, 10);
                            j = j + 1;
                        }

                        // Byte 70 holds the sound flag and byte 71 the vibration flag; any nonzero
                        // value means on.
                        if (data[70] == 0) {
                            soundOn = false;
                        }
                        else {
                            soundOn = true;
                        }

                        if (data[71] == 0) {
                            vibrationOn = false;
                        }
                        else {
                            vibrationOn = true;
                        }

                        gameScreen.hasContinue = false;
                    }

                    recordStore.closeRecordStore();

                } catch (Exception e) {
                    // Keep the default scores and settings
                }

                gameScreen.slider.setBounceImages(bounceImages);
                // refreshLayout reads titleImage, so it must come after the image loads.
                refreshLayout();

                resourcesLoaded = true;
            }

            // When the canvas grows taller outside state 9, the back buffer is recreated at the
            // new size and the HUD is laid out again.
            if (gameScreen.getHeight() > screenHeight &&
                gameState != 9) {
                screenWidth = gameScreen.getWidth();
                screenHeight = gameScreen.getHeight();
                gameScreen.backBuffer = Image.createImage(gameScreen.getWidth(),
                        gameScreen.getHeight());
                gameScreen.backGraphics = gameScreen.backBuffer.getGraphics();
                gameScreen.layoutHud();
            }

            // The background is built only while it is null, so this happens once until something
            // clears it.
            if (gameState == 17 &&
                gameScreen.background == null) {
                gameScreen.buildBackground();
            }

            if (gameState == 13) {
                // checkScore always moves the state to 15, so each pending score is ranked only
                // once.
                checkScore(pendingScore);
            }

            if (gameState == 14) {
                // The game returns to state 1 only after the uploader reports that it has
                // finished.
                if (scoreUploader.finished) {
                    gameState = 1;
                    gameScreen.overlayMode = 1;
                }
            }

            // One frame per pass, with no sleep here, so pacing rests on updateFrame.
            gameScreen.updateFrame();

            // The form is set only when it is not already current, which avoids calling setCurrent
            // again on every pass.
            if (gameState == 19 && display.getCurrent() != tellFriendForm) {
                display.getDisplay(this).setCurrent(tellFriendForm());
            }

            // destroyApp runs on this thread and clears gameThread, so the loop ends after this
            // pass.
            if (exitRequested) {
                destroyApp(true);
            }
        }
    }

    /**
     * The menu selection is reset except in states 10 to 12: item 0 when no continue is offered,
     * and -1 when one is.
     */
    private void refreshLayout() {

        if (gameState != 11 &&
            gameState != 12 &&
            gameState != 10) {
            if (!gameScreen.hasContinue) {
                gameScreen.selectedItem = 0;
            }
            else {
                gameScreen.selectedItem = -1;
            }
        }

        gameScreen.offsetX = (gameScreen.getWidth() - 0) >> 1;
        // The title block sits so that its height plus a 15-pixel margin ends at centerY; for
        // example centerY 104 and a title 40 high give offsetY 49. Smaller screens fall back to 2.
        if (gameScreen.centerY > titleImage.getHeight() + 15) {
            gameScreen.offsetY = gameScreen.centerY -
                                 (titleImage.getHeight() + 15);
        }
        else {
            gameScreen.offsetY = 2;
        }

        // Each entry's left x centres it on screen; for example a width of 176 and an entry 60
        // wide give 58.
        for (int i = 0; i < gameScreen.menuSizes.length; i++) {
            gameScreen.menuSizes[i] =
                    (gameScreen.getWidth() - gameScreen.menuWidths[i]) / 2;
        }
    }

    public void commandAction(Command command, Displayable screen) {

        if (screen == uploadForm) {
            // Ok starts the upload, and state 14 makes run poll the uploader until it finishes.
            if (command == okUploadCommand) {

                display.getDisplay(this).setCurrent(gameScreen);
                String name = uploadNameField.getString();

                gameState = 14;
                gameScreen.overlayMode = 1;
                // The score is passed both as an int and as a decimal string.
                ScoreReporter.buildScoreRequest(name, score,
                        new Integer(score).toString());

                scoreUploader.startWorker();
            }
            else {
                gameState = 1;
                display.getDisplay(this).setCurrent(gameScreen);
                gameScreen.overlayMode = 1;
            }
        }

        if (screen == topScoreForm) {
            if (command == okTopScoreCommand) {
                // Save top score
                if (scorePosition < 4) {
                    int a = 4;
                    while (a > scorePosition) {
                        topScores[a] = topScores[a - 1];
                        topNames[a] = topNames[a - 1];
                        a = a - 1;
                    }
                }

                topScores[scorePosition] = score;

                String s = playerNameField.getString();
                // The name is cut to its first 10 characters and space-padded to 10 bytes, which
                // keeps the fixed record layout intact.
                int nameLength = s.length();

                if (nameLength > 10) {
                    nameLength = 10;
                }

                byte[] nameBytes = s.getBytes();
                byte[] newName = "          ".getBytes();
                for (int a = 0; a < nameLength; a++) {
                    newName[a] = nameBytes[a];
                }

                topNames[scorePosition] = new String(newName);

                saveScores();

                // With the upload box unchecked the game resumes in state 1; with it checked the
                // upload form opens.
                if (!uploadChoice.isSelected(0)) {
                    display.getDisplay(this).setCurrent(gameScreen);
                    gameState = 1;
                    gameScreen.overlayMode = 1;
                }

                if (uploadChoice.isSelected(0)) {
                    showUploadForm();
                }
            }
        }


        if (screen == tellFriendForm) {

            if (command == sendCommand) {

                // The sms URL is built from the entered number, and Connector.open returns a
                // MessageConnection for it.
                String number = "sms://" + friendNumberField.getString();

                MessageConnection mc = null;
                TextMessage tm;

                try {

                    mc = (MessageConnection) Connector.open(number);
                    tm = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
                    // The payload is the user's message, a space, then the fixed text of
                    // ourMessageItem.
                    tm.setPayloadText(yourMessageField.getString() + " " +
                                      ourMessageItem.getText());
                    mc.send(tm);

                }
                catch (IOException e) { }
                finally {
                    // A failed send is ignored, and the connection is handed to
                    // BrowserForm.closeConnection whether or not sending succeeded.
                    BrowserForm.closeConnection(mc);
                }
            }
            else {
                // Exit
                gameState = 5;
                // The loop calls destroyApp on its next pass.
                exitRequested = true;
            }
        }

    }

    /**
     * The first entry that score strictly beats sets the position; with the default table, 700
     * lands at 2, while 200 ties and stays at 10, meaning it is unplaced.
     */
    private void checkScore(int score) {
        this.score = score;
        scorePosition = 10;
        for (int i = 0; i < 5; i++) {
            if (score > topScores[i] && scorePosition == 10) {
                scorePosition = i;
            }
        }

        // Both branches set state 15 so run does not rank the score again. A placed score opens
        // name entry with focus on item 2, the name field; otherwise the upload form opens
        // directly.
        if (scorePosition < 10) {
            gameState = 15;
            display.getDisplay(this).setCurrent(topScoreForm());
            display.getDisplay(this).setCurrentItem(topScoreForm().get(2));
        }
        else {
            gameState = 15;
            showUploadForm();
        }
    }

    /**
     * Does nothing when vibration is off; it uses the display stored by startApp.
     */
    public static void vibrate(int duration) {
        if (vibrationOn) {
            display.vibrate(duration);
        }
    }

    /**
     * Writes the same layout that run reads. The buffer is 600 bytes, but only the first 73 are
     * stored.
     */
    private void saveScores() {

        try {

            recordStore = RecordStore.openRecordStore("Bananas", true);
            byte[] data = new byte[600];

            int a = 0;
            for (int i = 0; i < 5; i++) {
                // For example 1000 is written as 00 00 03 E8, from the highest byte to the lowest.
                data[a] = new Integer(topScores[i] >>> 24).byteValue();
                data[a + 1] = new Integer((topScores[i] >> 16) & 0xFF).
                              byteValue();
                data[a + 2] = new Integer((topScores[i] >> 8) & 0xFF).
                              byteValue();
                data[a + 3] = new Integer(topScores[i] & 0xFF).byteValue();
                a = a + 4;
            }

            for (int i = 0; i < 5; i++) {
                // Each name must encode to at least 10 bytes; otherwise arraycopy throws, the
                // outer catch takes it, and nothing is saved.
                System.arraycopy(topNames[i].getBytes(), 0, data, a, 10);
                a = a + 10;
            }

            if (!soundOn) {
                data[70] = 0;
            }
            else {
                data[70] = 1;
            }

            if (!vibrationOn) {
                data[71] = 0;
            }
            else {
                data[71] = 1;
            }

            // Byte 72 is always written as 0 and is never read back by run.
            data[72] = 0;

            // A fresh store's first record gets id 1, which matches getRecord(1) in run and
            // setRecord(1) below.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, 73);
            }
            else {
                recordStore.setRecord(1, data, 0, 73);
            }

            recordStore.closeRecordStore();

        } catch (Exception e) {
            // Cannot save top scores!
        }

    }

    private Form topScoreForm;
    private StringItem topScoreHeader;
    private StringItem positionItem;
    private StringItem scoreItem;
    private TextField playerNameField;
    private Command okTopScoreCommand;

    /**
     * Builds the form once: header, position line, name field and upload choice, in that order.
     * Every call replaces item 1, because score and position change between games.
     */
    private Form topScoreForm() {
        if (topScoreForm == null) {
            topScoreForm = new Form("Top Score", new Item[] {
                         topScoreHeader = topScoreHeader == null
                                              ? new StringItem("Top Score ",
                         "Enter Your Name")
                                              : topScoreHeader,
                         positionItem = positionItem == null ? new StringItem(
                         "Position " +
                         new Integer(scorePosition + 1).toString() + ": ",
                         new Integer(score).toString()) : positionItem,
                         playerNameField = playerNameField == null
                                               ? new TextField("Name:", "", 10, TextField.ANY)
                                               : playerNameField,
                         uploadChoice = uploadChoice == null ? new ChoiceGroup(
                         "Upload score to RumbleX?", ChoiceGroup.MULTIPLE,
                         new String[] {
                         "Yes..."
                         }, new Image[] {
                         null
                         })
                                        : uploadChoice
            });
            topScoreForm.addCommand(okTopScoreCommand = okTopScoreCommand == null
                                                        ? new Command("Ok",
                    Command.OK, 1)
                                                        : okTopScoreCommand);
            topScoreForm.setCommandListener(this);
            // The upload box is checked only when the form is built, so later games keep the
            // user's last choice.
            uploadChoice.setSelectedFlags(new boolean[]{true});
        }

        try {
            // Exceptions from replacing the position line are ignored.
            topScoreForm.set(1, new StringItem("Position " +
                                               new Integer(scorePosition + 1).
                                               toString() + ": ",
                                               new Integer(score).toString()));
        }
        catch (Exception e) { }

        return topScoreForm;
    }

    private ChoiceGroup uploadChoice;

    /**
     * Static and shared; run polls its finished flag while in state 14.
     */
    private static ScoreReporter scoreUploader = new ScoreReporter();

    private Ticker uploadTicker;
    private TextField uploadNameField;
    private Form uploadForm;
    private Command okUploadCommand;
    private Command exitUploadCommand;

    /**
     * Built once, with the score at item 0 and a name field of up to 120 characters at item 1;
     * item 0 is replaced on every call.
     */
    private Form uploadForm() {
        if (uploadForm == null) {
            uploadForm = new Form("Upload to RumbleX",
                                  new Item[] {
                                  scoreItem = scoreItem == null ? new StringItem(
                    "Score ", new Integer(score).toString()) : scoreItem,
                                  uploadNameField =
                                  uploadNameField == null ? (new TextField(
                    "Enter name or RumbleX.com ID:", "", 120,
                    TextField.ANY)) : uploadNameField
            });
            uploadForm.addCommand(okUploadCommand = okUploadCommand == null ? new
                                  Command("Ok", Command.OK, 1) :
                                  okUploadCommand);
            uploadForm.addCommand(exitUploadCommand = exitUploadCommand == null
                                  ? new Command("Exit", Command.EXIT, 1) :
                                  exitUploadCommand);
            uploadForm.setCommandListener(this);

            uploadForm.setTicker(uploadTicker = uploadTicker == null ? new Ticker(
                    "Upload your score to RumbleX online high-score table," +
                    " enter your name or Player ID. Log on to www.rumblex.com" +
                    " for more information...") : uploadTicker);
        }

        try {
            uploadForm.set(0, new StringItem("Score ",
                                             new Integer(score).toString()));
        }
        catch (Exception e) { }

        return uploadForm;
    }

    private void showUploadForm() {
        // Both calls return the same form; the second also rewrites item 0 before focus moves to
        // the name field.
        display.getDisplay(this).setCurrent(uploadForm());
        display.getDisplay(this).setCurrentItem(uploadForm().get(1));
    }

    private Form tellFriendForm;
    private StringItem friendTextItem;
    private TextField friendNumberField;
    private TextField yourMessageField;
    private StringItem ourMessageItem;
    private Command exitTellCommand;
    private Command sendCommand;

    /**
     * Built once and never refreshed: a phone-number field of up to 120 characters, a message
     * field of up to 95, and fixed texts, with Exit and Send commands.
     */
    private Form tellFriendForm() {
        if (tellFriendForm == null) {
            tellFriendForm = new Form("Tell a Friend",
                                      new Item[] {
                                      friendTextItem = friendTextItem == null ? new StringItem(
                    "Text a Friend: ",
                    "Send a text message telling a friend about this game. The text has a link for your friend to download the game + your custom message.  Standard network text message rates apply.") : friendTextItem,
                                      friendNumberField =
                                      friendNumberField == null ? new TextField(
                    "Friends mobile number: ", null, 120, TextField.PHONENUMBER) : friendNumberField,
                                      yourMessageField =
                                      yourMessageField == null ? new TextField(
                    "Your message: ", null, 95, TextField.ANY) :
                                      yourMessageField,
                                      ourMessageItem =
                                      ourMessageItem == null ? new StringItem(
                    "Our message: ",
                    "Get Bananas from http://www.mobile-fun.example/sms/nana/") : ourMessageItem
            });
            tellFriendForm.addCommand(exitTellCommand = exitTellCommand == null ? new
                                                        Command("Exit",
                    Command.EXIT, 1) : exitTellCommand);
            tellFriendForm.addCommand(sendCommand = sendCommand == null ? new
                                                    Command("Send",
                    Command.OK, 1) : sendCommand);
            tellFriendForm.setCommandListener(this);
        }

        return tellFriendForm;
    }

}
