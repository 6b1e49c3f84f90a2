package com.lanmera.common.jni;

public class PlatformJni {
	/**
	 * logout done, the game goes back to its login
	 */
	public static native void nativeDoLogout();

	/**
	 * exit the game
	 */
	public static native void nativeExitXGame();

	/**
	 * report login verify result, see XgamePlatform's VERIFY_ codes
	 */
	public static native void nativePostLoginVerify(String result);
}
