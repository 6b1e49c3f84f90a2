/*
 * Declares native hooks that take exception and network-type strings, plus a Java method that
 * prints exception messages to standard output.
 */
package com.lanmera.common.jni;

public class CommonJni {
	/**
	 * deal exception
	 */
	public static native void nativePostException(String eMessage);
	
	/**
	 * report nettype
	 */
	public static native void nativePostNettype(String nettype);
	
	
	public static void exceptionMsg(String eMessage){
		System.out.println("--------------exception----------------" + eMessage);
	}
}
