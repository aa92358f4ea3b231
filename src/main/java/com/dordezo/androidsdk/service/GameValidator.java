/*
 * Decides whether a game record can still be played: a completed status, or a server time at or
 * past the match's validity end, makes it invalid.
 */
package com.dordezo.androidsdk.service;

import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.entities.GameRecord;
import com.dordezo.androidsdk.entities.GameStatus;

public class GameValidator {

	private static final Logger logger = new Logger(GameValidator.class.getSimpleName());
	
	public static boolean isValid(GameRecord game) {
		if (game.status == GameStatus.COMPLETED) {
			logger.debug("game was completed and is therefore invalid");
			return false;
		}
		long validUntil = game.match.getGameDto().getValidUntil();
		// Uses server time rather than the device clock, and equality counts as expired, so
		// validUntil 1000 already fails at server time 1000.
		if (ServerClock.getServerTime() >= validUntil) {
			logger.debug("game is expired and is therefore invalid");
			logger.debug("SynchronizedBackendTimeService.getCurrentTimeStamp() "
					+ ServerClock.getServerTime());
			logger.debug("validUntil " + validUntil);
			return false;
		}
		logger.debug("game is not expired");
		return true;
	}
	
}
