package com.zenrevo.coltellinosvizzero.library;

public class UIHelper {
	/**
	 * Ends the app by killing its own process.
	 */
	public static void killApp(boolean killSafely) {
		Logger.LogMessage("UIHelper", String.format("killApp: %b", killSafely));
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
