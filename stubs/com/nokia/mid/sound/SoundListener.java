/*
 * Stand-in for Nokia's UI API interface com.nokia.mid.sound.SoundListener (the phone's own API,
 * which no registry serves). Only the member the game implements.
 */
package com.nokia.mid.sound;

public interface SoundListener {
    void soundStateChanged(Sound sound, int event);
}
