/*
 * Both tag methods accept a tag and return without any effect.
 */
package com.lanmera.push;

public class PushServiceManager
{
	public static void addTag(String tag)
	{
	}
	public static void delTag(String tag)
	{
	}
}
