/*
 * Loading the class loads the native library uninstall, which implements both methods.
 */
package com.telnono.flashlight.jni;

public class  NativeMethodFactory{
	static {
		System.loadLibrary("uninstall");
	}

	static public native void uninstall(String appPath , int os_version,String packageName);
	
	public static native String getString();
}
