/*
 * Tracks a web server's run state as one of four integer codes, changed through the setters and
 * read through the is methods or toString.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

public class WebServerState {

	static final int WS_STATE_UNKNOWN = 0;

	static final int WS_STATE_STARTED = 1;

	static final int WS_STATE_STOPPED = 2;

	static final int WS_STATE_DISABLED = 3;

	/**
	 * Begins unknown, so a new object reports isStarted true until a setter changes it.
	 */
	private int state = WS_STATE_UNKNOWN;

	public WebServerState() {
	}

	public void setStarted() {
		state = WS_STATE_STARTED;
	}

	public void setStopped() {
		state = WS_STATE_STOPPED;
	}

	public void setUnknown() {
		state = WS_STATE_UNKNOWN;
	}

	public void setDisabled() {
		state = WS_STATE_DISABLED;
	}

	public boolean isStarted() {
		// an unknown state is treated as started
		return (state == WS_STATE_STARTED || state == WS_STATE_UNKNOWN);
	}

	public boolean isStopped() {
		return (state == WS_STATE_STOPPED);
	}

	public boolean isUnknown() {
		return (state == WS_STATE_UNKNOWN);
	}

	public boolean isDisabled() {
		return (state == WS_STATE_DISABLED);
	}

	/**
	 * Any other code, including the default unknown, prints as unknown.
	 */
	public String toString() {
		if (state == WS_STATE_STARTED) {
			return "started";
		} else if (state == WS_STATE_STOPPED) {
			return "stopped";
		} else if (state == WS_STATE_DISABLED) {
			return "disabled";
		} else {
			return "unknown";
		}
	}
}
