package com.telnono.flashlight.model;

/** A recommended app: applink is its package, appdown its download URL, appicon its banner image. */
public class Recommend {
	public String appname;
	public String applink;
	public String appdown;
	public String icon;
	public String appicon;
	public String net;
	public String appclassname;
	public int cid;
}
