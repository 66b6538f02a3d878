/*
 * Pairs an app's name with its package name; getAppinfo joins the two with a single space.
 */
package com.telnono.flashlight.model;

public class Appinfo {
	public String appName;
	public String appPackageName;

    public String getAppinfo(){
    	return appName+" "+appPackageName;
    }
	
}
