package com.mellabex.library.networkutils.commands;

import java.util.Random;

/**
 * The Google server keys that address searches fall back on when the keyless geocoding request
 * is refused. Each retry takes one of them at random, so the load spreads over all of them.
 */
public class GoogleGetAddressNetworkCommand {
	private static final String[] SERVER_KEYS = {"YOUR_GOOGLE_SERVER_KEY_1", "YOUR_GOOGLE_SERVER_KEY_2", "YOUR_GOOGLE_SERVER_KEY_3"};
	private static final Random RANDOM = new Random();

	public static int getNumOfKeys() {
		return SERVER_KEYS.length;
	}

	public static String getRandomServerKey() {
		return SERVER_KEYS[RANDOM.nextInt(SERVER_KEYS.length)];
	}
}
