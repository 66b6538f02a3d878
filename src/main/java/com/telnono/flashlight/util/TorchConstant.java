package com.telnono.flashlight.util;

/** The settings and theme values the screens share; TorchApplication.setConstant fills them from the preferences. */
public class TorchConstant {
	public boolean autoopen;
	public boolean systemvoice;
	public boolean screen_ligth;
	public boolean alarmdog;
	public boolean shake;
	public boolean isSPPlayedSound;
	public int flashlightType;
	public int shakesensitivity;
	public int textNormal;
	public int textLight;
	public int shortcut;
	public int distinguishability;
	public int currentTheme;
	public int themeCode;
	public static boolean isRunApp;
}
