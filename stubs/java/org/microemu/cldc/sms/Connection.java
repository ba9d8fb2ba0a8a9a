/*
 * Stand-in for the phone's SMS network: MicroEmulator opens sms:// through
 * this class.  A sent text message is printed with its number on the
 * emulator's output instead of leaving the phone.
 */
package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    private String number;

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        number = name.substring("sms://".length());
        return this;
    }

    /**
     * Any type gives a text message here; JSR 120 gives a BinaryMessage for "binary".
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) {
        System.out.println("SMS to " + number + ": " + ((Text) msg).text);
    }

    public void close() {
    }

    /** The text message that this connection hands out. */
    static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            text = data;
        }
    }
}
