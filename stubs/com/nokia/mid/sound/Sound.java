/*
 * Stand-in for Nokia's UI API class com.nokia.mid.sound.Sound (the phone's own API, which no
 * registry serves). It keeps its state and makes no sound; only the members SoundPlayer calls.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;

    private byte[] data;
    private int type;
    private int gain;
    private int state = SOUND_STOPPED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void setGain(int gain) {
        this.gain = gain;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    public void play(int loops) {
        setState(SOUND_PLAYING);
    }

    public void stop() {
        setState(SOUND_STOPPED);
    }

    private void setState(int next) {
        if (state != next) {
            state = next;
            if (listener != null) {
                listener.soundStateChanged(this, state);
            }
        }
    }
}
