/*
 * Stand-in for the phone's Nokia UI API (not the phone's own code). The phone's speaker is not
 * rebuilt: this plays nothing, but keeps the state a caller reads, 0 while playing.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	private static final int PLAYING = 0, STOPPED = 1, RELEASED = 2;

	private int state = STOPPED;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		state = STOPPED;
	}

	public void play(int loops) {
		state = PLAYING;
	}

	public void stop() {
		if (state == PLAYING)
			state = STOPPED;
	}

	public void release() {
		state = RELEASED;
	}

	public int getState() {
		return state;
	}
}
