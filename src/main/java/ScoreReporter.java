/*
 * Posts a score as a form-encoded HTTP request on a background thread. Settings are static and
 * shared by all instances. buildScoreRequest returns early unless setGameId, setChannelId and
 * setPassword were called. Otherwise it stores the URL and body, and then startWorker runs run on
 * a new thread, which makes one attempt and then sets finished.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Posts a score to the score server in a new thread.
 */
public final class ScoreReporter implements Runnable {
    /**
     * -99 marks an unset ID; subGameId has no setter here, so it is never appended.
     */
    private static int gameId = -99;
    private static int subGameId = -99;
    private static int channelId = -99;
    private static String password = "";
    /**
     * Sent as the "rxv" parameter.
     */
    private static String apiVersion = "11";
    private static String baseUrl = "http://www.scores.example/";
    /**
     * Text of the last response, cleared at the start of each run.
     */
    private static String lastResponse;
    /**
     * run keeps going only while this field is the running thread.
     */
    private static Thread worker;
    private static String endpointUrl;
    private static String requestBody;
    private static boolean running = false;
    /**
     * False while a report is in progress, and set true in the finally of run.
     */
    public boolean finished;

    public ScoreReporter() {
        worker = null;
    }

    public static void setGameId(int gid) {
        gameId = gid;
    }

    public static void setChannelId(int cid) {
        channelId = cid;
    }

    public static void setPassword(String pw) {
        password = pw;
    }

    /**
     * Spawns a thread to report the score to the server.
     */
    public final void startWorker() {
        // Any earlier worker reference is dropped, so a new thread always starts.
        finished = false;
        worker = null;
        if (worker == null) {
            worker = new Thread(this);
            running = true;
            worker.start();
        }
    }

    /**
     * Returns silently, leaving the earlier URL and body, when the channel, password or game ID is
     * unset.
     */
    public static void buildScoreRequest(String uid, int score, String sch) {
        String data;
        if (channelId == -99)
            return;
        if ("".equals(password))
            return;
        if (gameId == -99)
            return;

        data = "gid=" + gameId;
        data = data + "&cid=" + channelId;
        data = data + "&cpw=" + password;
        if (subGameId >= 0)
            data = data + "&sgd=" + subGameId;
        StringBuffer params = new StringBuffer(data);
        BrowserForm.appendParam(params, "pid", uid);
        params.append("&score=").append(Integer.toString(score));
        BrowserForm.appendParam(params, "scp", sch);
        data = params.toString();
        data = data + "&rxv=" + apiVersion;

        // run posts to this URL, so a request must be built before startWorker.
        endpointUrl = baseUrl + "rxscadd.php";
        requestBody = data;

    }

    public final void run() {
        HttpConnection c = null;
        DataInputStream is = null;
        DataOutputStream os = null;
        int ch;
        StringBuffer b = new StringBuffer();
        lastResponse = "";
        Thread thisThread = Thread.currentThread();

        // Runs at most once, since finally always clears running.
        while (worker == thisThread && running) {
            try {
                c = (HttpConnection) Connector.open(endpointUrl);
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                os = c.openDataOutputStream();
                os.write(requestBody.getBytes());
                os.close();

                is = new DataInputStream(c.openInputStream());
                // Each byte becomes one char, so only single-byte text is read correctly.
                while ((ch = is.read()) != -1) {
                    b = b.append((char) ch);
                }
                lastResponse = b.toString();
                try {
                    if (lastResponse != "") {
                        int type = Integer.parseInt(lastResponse.substring(0, 3));
                        String results = lastResponse.substring(4, lastResponse.length());
                    }
                } catch (Exception exp) {

                }
            } catch (Exception e) {
                // Any failure, including a missing URL or body, ends the attempt without a report.
                running = false;
            } finally {
                try {
                    if (c != null) {
                        c.close();
                    };
                    c = null;
                } catch (IOException ioe) {
                }

                try {
                    if (is != null) {
                        is.close();
                    }
                    ;
                    is = null;
                } catch (IOException ioe) {
                }
                try {
                    if (os != null) {
                        os.close();
                    }
                    ;
                    os = null;
                } catch (IOException ioe) {
                }
                // Cleared on success and failure alike, ending the loop and marking the report
                // finished.
                running = false;
                finished = true;
            }
        }
    }
}
