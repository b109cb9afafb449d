package com.belnelia.tvliveremote.mplayer;

/**
 * The older player's name for {@link PlayerManager}; PlayerManager keeps its method names as
 * aliases.
 */
final class PlayerController {

	private PlayerController() {
	}

	static PlayerManager getInstance() {
		return PlayerManager.getInstance();
	}
}
