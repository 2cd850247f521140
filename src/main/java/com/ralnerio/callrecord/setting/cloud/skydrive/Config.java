package com.ralnerio.callrecord.setting.cloud.skydrive;

/**
 * Provides constants for the application
 */
public final class Config {

	/**
	 * The scopes that are required for this application.
	 */
	public static final String[] SCOPES = {"wl.signin", "wl.offline_access", "wl.skydrive_update"};

	/**
	 * The Live Connect app client ID.
	 */
	public static final String CLIENT_ID = "YOUR_LIVE_CLIENT_ID";

	/**
	 * Private constructor to ensure this class cannot be instantiated
	 */
	private Config() {
		// Throwing also blocks instantiation through reflection.
		throw new AssertionError("Unable to create Config object.");
	}
}
