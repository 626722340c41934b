// Replacement for an outside accessibility helper that can't be had: the device's accessibility
// manager together with its caption settings.
package com.accessibility.compat;

import android.view.accessibility.AccessibilityManager;

public final class AccessibilityState {
	public final AccessibilityManager manager;
	final Captioning captioning;

	public AccessibilityState(AccessibilityManager manager, Captioning captioning) {
		this.manager = manager;
		this.captioning = captioning;
	}
}
