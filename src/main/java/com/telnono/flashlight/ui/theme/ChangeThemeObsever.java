package com.telnono.flashlight.ui.theme;

/** Told when the app's theme has changed. */
public interface ChangeThemeObsever {
	void changeTheme();
}
