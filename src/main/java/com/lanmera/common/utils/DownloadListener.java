package com.lanmera.common.utils;

public interface DownloadListener {
	public void postUrl(String url);
}
