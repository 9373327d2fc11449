package com.nokia.mid.sound;

/**
 * Stand-in for the phone's Nokia UI API Sound. It plays no audio; it only keeps the state the game
 * reads: 0 (playing) from play until stop, else 1 (stopped).
 */
public class Sound {
    private int state = 1;

    public Sound(byte[] data, int type) {
    }

    public void setGain(int gain) {
    }

    public void play(int loop) {
        state = 0;
    }

    public void stop() {
        state = 1;
    }

    public int getState() {
        return state;
    }
}
