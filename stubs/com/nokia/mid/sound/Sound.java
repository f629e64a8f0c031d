/*
 * Stand-in for the Nokia sound device (com.nokia.mid.sound.Sound), which no registry serves:
 * it takes the tune and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
	public Sound(byte[] data, int type) {
	}

	public void setGain(int gain) {
	}

	public void play(int loop) {
	}
}
