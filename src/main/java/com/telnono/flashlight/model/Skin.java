package com.telnono.flashlight.model;

/** A downloaded skin: its text colours (normal, light, shortcut), the screen width its images are drawn for and its archive URL. */
public class Skin {
	public int id;
	public int code;
	public int normal;
	public int light;
	public int shortcut;
	public int distinguishability;
	public String name;
	public String url;
}
