// Stand-in for the Nokia UI API's Sound, a device: it keeps the play state and makes no sound.
package com.nokia.mid.sound;

public class Sound {
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    /** 0 while playing, 1 when stopped. */
    public int getState() {
        return this.state;
    }

    /**
     * The loop count is ignored, unlike in the Nokia class.
     */
    public void play(int loop) {
        this.state = 0;
    }

    public void stop() {
        this.state = 1;
    }
}
