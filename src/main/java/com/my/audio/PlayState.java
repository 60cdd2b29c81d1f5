/*
 * IDLE holds until play() sets PLAYING, since halt() never changes IDLE.
 */
package com.my.audio;

public enum PlayState {
	IDLE, PLAYING, PAUSED, STOPPED
}
