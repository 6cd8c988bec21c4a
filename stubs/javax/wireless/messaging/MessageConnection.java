/*
 * STAND-IN, not the real API: see Message.java (JSR-120, javax.wireless.messaging, only the
 * members the game calls). The connection itself comes from
 * javax.microedition.io.Connector.open("sms://..."): the host gives it, or throws when it has no
 * sms protocol, as MicroEmulator does (ConnectionNotFoundException).
 */
package javax.wireless.messaging;

import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.Connection;

/**
 * Stand-in of JSR-120's MessageConnection: makes and sends messages to the address it was opened
 * with.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException, InterruptedIOException;
}
