package com.telnono.flashlight.model;

import java.io.Serializable;

/** A flash screen shown at launch: pic its image, name the button text, appdown the app's download URL. */
public class FlashScreenModel implements Serializable {
	public String pic;
	public String name;
	public String appName;
	public String appdown;
	public String applink;
	public String insertTime;
	public int showCount;
}
