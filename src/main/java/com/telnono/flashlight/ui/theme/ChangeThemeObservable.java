/*
 * Keeps observers in attach order and calls changeTheme on each, on the caller's thread. An
 * observer attached twice is called twice.
 */
package com.telnono.flashlight.ui.theme;

import java.util.ArrayList;
import java.util.List;

public class ChangeThemeObservable {
	private final List<ChangeThemeObsever> obsevers = new ArrayList<ChangeThemeObsever>();

	public void attach(ChangeThemeObsever obsever) {
		obsevers.add(obsever);
	}

	public void notifyChangeTheme() {
		for (ChangeThemeObsever obsever : obsevers) {
			obsever.changeTheme();
		}
	}
}
