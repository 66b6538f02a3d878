package com.telnono.flashlight.model;

/** The latest version of the app: its name, download URL and what is new. */
public class Update {
	public String version;
	public String url;
	public String content;
}
