/*
 * Stand-in for the Nokia sound device (com.nokia.mid.sound.Sound), which no registry serves:
 * it keeps the data and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {
	private final byte[] data;
	private int gain;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void setGain(int gain) {
		this.gain = gain;
	}

	public void play(int loop) {
	}
}
