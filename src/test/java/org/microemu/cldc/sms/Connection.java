package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Tests only: an "sms" protocol for MicroEmulator, which looks up the protocol of
 * Connector.open("sms://...") as the class org.microemu.cldc.sms.Connection. It refuses to open,
 * as the host without it does, until a test's own call opens it: {@link #accept()}; then each
 * text sent is kept in {@link #sent} as {address, text}, as a phone that sent it.
 */
public final class Connection implements ClosedConnection {
    /**
     * volatile, so the list set by accept() on one thread is seen by open() on another.
     */
    public static volatile List<String[]> sent;

    /** From now on, texts sent to sms:// addresses go out (are kept in sent). */
    public static void accept() {
        sent = new ArrayList<>();
    }

    public javax.microedition.io.Connection open(final String address) throws IOException {
        // The list is taken once per open: texts sent on this connection stay in the list accept()
        // made before it, even after a new accept().
        final List<String[]> out = sent;
        if (out == null) {
            throw new ConnectionNotFoundException("connection [sms] class not found");
        }
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new TextMessage() {
                    String text;

                    public void setPayloadText(String data) {
                        this.text = data;
                    }

                    public String toString() {
                        return this.text;
                    }
                };
            }

            public void send(Message msg) {
                // The text is read through toString(), so a Message of any other type is kept as
                // its own toString().
                out.add(new String[] {address, msg.toString()});
            }

            public void close() {
            }
        };
    }
}
