// Stand-in for the SMS billing service behind "sms://": MicroEmulator's Connector opens the
// scheme through this class. It sends nothing. Every send fails (unpaid) unless a test's own
// call sets paid.
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    public static boolean paid = false;

    public javax.microedition.io.Connection open(String name) {
        return new Connection();
    }

    /**
     * Every type gives a TextMessage here, whereas the messaging API throws
     * IllegalArgumentException for an unknown type.
     */
    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (!paid) {
            throw new IOException("unpaid");
        }
    }

    public void close() {
    }
}
