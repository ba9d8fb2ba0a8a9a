/*
 * Stand-in for the handset's HTTP connection, put ahead of MicroEmulator's
 * own on the emulator's classpath.  A handset hands the body of every answer
 * to openInputStream, whatever its status; MicroEmulator's connection throws
 * for a status of 400 and above, so the portal could never read the gateway's
 * error bodies (such as the 500 answer "1000" that refuses a subscriber).
 * Everything else is plain java.net.HttpURLConnection, redirects not followed.
 */
package org.microemu.cldc.http;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.microedition.io.HttpConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements HttpConnection, ConnectionImplementation {

    protected URLConnection cn;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        cn = new URL(name).openConnection();
        cn.setDoOutput(true);
        ((HttpURLConnection) cn).setInstanceFollowRedirects(false);
        return this;
    }

    private HttpURLConnection http() throws IOException {
        if (cn == null)
            throw new IOException("Connection closed");
        return (HttpURLConnection) cn;
    }

    public void close() throws IOException {
        if (cn != null)
            http().disconnect();
        cn = null;
    }

    public String getURL() { return cn.getURL().toString(); }
    public String getProtocol() { return cn.getURL().getProtocol(); }
    public String getHost() { return cn.getURL().getHost(); }
    /**
     * Unlike MIDP's HttpConnection, which gives null for a URL with no file part,
     * java.net.URL.getPath gives an empty string here.
     */
    public String getFile() { return cn.getURL().getPath(); }
    public String getRef() { return cn.getURL().getRef(); }
    public String getQuery() { return cn.getURL().getQuery(); }
    public int getPort() { return cn.getURL().getPort() == -1 ? 80 : cn.getURL().getPort(); }
    public String getRequestMethod() { return ((HttpURLConnection) cn).getRequestMethod(); }
    public void setRequestMethod(String method) throws IOException { http().setRequestMethod(method); }
    public String getRequestProperty(String key) { return cn.getRequestProperty(key); }
    public void setRequestProperty(String key, String value) { cn.setRequestProperty(key, value); }
    public int getResponseCode() throws IOException { return http().getResponseCode(); }
    public String getResponseMessage() throws IOException { return http().getResponseMessage(); }
    public long getExpiration() throws IOException { http().getResponseCode(); return cn.getExpiration(); }
    public long getDate() throws IOException { http().getResponseCode(); return cn.getDate(); }
    public long getLastModified() throws IOException { http().getResponseCode(); return cn.getLastModified(); }
    public String getHeaderField(String name) throws IOException { http().getResponseCode(); return cn.getHeaderField(name); }
    public int getHeaderFieldInt(String name, int def) throws IOException { http().getResponseCode(); return cn.getHeaderFieldInt(name, def); }
    public long getHeaderFieldDate(String name, long def) throws IOException { http().getResponseCode(); return cn.getHeaderFieldDate(name, def); }
    public String getHeaderField(int n) throws IOException { http().getResponseCode(); return cn.getHeaderField(n + 1); }
    public String getHeaderFieldKey(int n) throws IOException { http().getResponseCode(); return cn.getHeaderFieldKey(n + 1); }
    public String getType() { return cn.getContentType(); }
    public String getEncoding() { return cn.getContentEncoding(); }
    public long getLength() { return cn.getContentLength(); }

    /** The body of the answer, also for an error status. */
    public InputStream openInputStream() throws IOException {
        // When an answer of 400 or above has no body, getErrorStream gives null, and the fall-back
        // to getInputStream throws as HttpURLConnection does for such a status, so only error
        // answers that carry a body can be read.
        InputStream error = http().getResponseCode() >= 400 ? http().getErrorStream() : null;
        return error != null ? error : cn.getInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException { return new DataInputStream(openInputStream()); }
    public OutputStream openOutputStream() throws IOException { return http().getOutputStream(); }
    public DataOutputStream openDataOutputStream() throws IOException { return new DataOutputStream(openOutputStream()); }
}
