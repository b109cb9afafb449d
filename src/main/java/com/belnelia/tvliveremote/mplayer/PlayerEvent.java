package com.belnelia.tvliveremote.mplayer;

/**
 * One event of a player backend: a type code and, for raw info codes, the reason (extra) of it.
 */
public class PlayerEvent {

	/** The first frame is shown. */
	public static final int TYPE_STARTED = 2000;
	public static final int TYPE_COMPLETE = 2001;
	public static final int TYPE_ERROR = 2002;
	public static final int TYPE_BUFFERING_START = 2003;
	public static final int TYPE_BUFFERING_END = 2004;
	/** The address could not be played or resolved. */
	public static final int TYPE_URL_ERROR = 2005;

	private int type;
	private int reason;

	public PlayerEvent() {
	}

	public PlayerEvent(int type, int reason) {
		this.type = type;
		this.reason = reason;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getReason() {
		return reason;
	}

	public void setReason(int reason) {
		this.reason = reason;
	}
}
