/*
 * Plain value holder for one notification: its id, title, message and the key it was stored under.
 * ServiceReceiver builds it with the four-argument constructor, which leaves url null. This class
 * has no setters for url, time or version.
 */
package com.lanmera.post;

public class PushInfo {
	private String url;
	private int id = 0;
	private long time;
	private int[] version;
	private String title = null;
	private String message = null;
	private String mUniqueName = "";

	public PushInfo() {

		this.id = 0;
		this.title = null;
		this.message = null;
		this.url = null;
		this.time = 0;
		this.version = null;
	}

	/**
	 * 标题与内容不同
	 * 
	 * @param title
	 * @param message
	 */
	public PushInfo(String title, String message) {
		this.id = 1;
		this.title = title;
		this.message = message;
	}

	public PushInfo(int id, String uniqueName, String title, String message) {
		this.id = id;
		this.title = title;
		this.message = message;
		mUniqueName = uniqueName;
	}

	public int getId() {
		return this.id;
	}

	public String getMessage() {
		return this.message;
	}

	public long getTime() {
		return this.time;
	}

	public String getTitle() {
		return this.title;
	}

	public String getUniqueName() {
		return mUniqueName;
	}

	public String getUrl() {
		// An empty url is stored back as null, so callers need only a null check.
		if ((this.url != null) && (this.url.equals("")))
			this.url = null;
		return this.url;
	}

	public int[] getVersions() {
		return this.version;
	}
}
