package com.telnono.flashlight.model;

/** A class of recommended apps. */
public class Type {
	public int cid;
	public String appclassname;
}
