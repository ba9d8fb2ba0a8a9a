/*
 * Stand-in for the Wireless Messaging API (JSR 120), which MicroEmulator
 * lacks: only the members that Bananas calls.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Only newMessage(type) and send; JSR 120's receive, setMessageListener and BINARY_MESSAGE are
 * absent here.
 */
public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
