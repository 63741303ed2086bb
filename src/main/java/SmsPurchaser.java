/*
 * Sends a fixed purchase text by SMS on a background thread and records which of three purchases
 * succeeded in the buydata store. start sets the flag index and launches run. run sends, and only
 * on success sets that flag and saves all three. running is false while the send is pending and
 * true once run ends, whatever the outcome, so callers can poll it.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsPurchaser implements Runnable {
    public static final byte STATE_IDLE = (byte) 0;
    public static final byte STATE_SENDING = (byte) 1;
    public static final byte STATE_DONE = (byte) 2;
    public static final byte STATE_FAILED = (byte) 3;
    public byte mode;
    GameView owner;
    public boolean[] flags = null;
    public boolean running;
    String code = "SUtjml010205";
    Thread worker = null;

    public SmsPurchaser(GameView gv) {
        this.owner = gv;
        this.running = false;
        this.flags = new boolean[3];
        load();
    }

    /**
     * mode must be 0, 1 or 2, because run uses it to index flags.
     */
    public void start(byte mode) {
        this.mode = mode;
        this.running = false;
        this.worker = new Thread(this);
        this.worker.start();
    }

    /**
     * Only drops the reference; a send already started runs to completion.
     */
    public void stop() {
        this.worker = null;
    }

    public void load() {
        byte[] data = GameUtil.accessRecord(true, null, "buydata");
        // Expects at least the three bytes save writes; a byte of 1 means bought, and any other
        // value means not.
        if (data != null) {
            for (int i = 0; i < 3; i++) {
                this.flags[i] = data[i] == 1;
            }
            return;
        }
        for (int i2 = 0; i2 < 3; i2++) {
            this.flags[i2] = false;
        }
    }

    public void run() {
        this.running = false;
        if (sendSms(this.code)) {
            this.flags[this.mode] = true;
            save();
        }
        this.running = true;
    }

    public void save() {
        byte[] data = new byte[3];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (this.flags[i] ? 1 : 0);
        }
        GameUtil.accessRecord(false, data, "buydata");
    }

    /**
     * Returns true only if the connection opened, the message was sent and the connection closed
     * without error. An IOException or a SecurityException, such as when send permission is
     * refused, gives false.
     */
    public static boolean sendSms(String txt) {
        boolean flag = true;
        MessageConnection smsconn = null;
        try {
            String url = "sms://916066";
            System.out.println(url);
            smsconn = (MessageConnection) Connector.open(url);
            TextMessage msg = (TextMessage) smsconn.newMessage("text");
            msg.setAddress(url);
            msg.setPayloadText(txt);
            smsconn.send(msg);
        } catch (IOException e) {
            flag = false;
        } catch (SecurityException e2) {
            flag = false;
        }
        if (smsconn == null) {
            return false;
        }
        try {
            smsconn.close();
            return flag;
        } catch (Exception e3) {
            System.out.println("smsconn.close() error!!!");
            return false;
        }
    }
}
