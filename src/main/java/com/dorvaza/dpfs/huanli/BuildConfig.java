package com.dorvaza.dpfs.huanli;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
