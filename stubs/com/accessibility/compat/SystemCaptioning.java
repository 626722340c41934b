// Replacement for an outside accessibility helper that can't be had: the system's caption settings.
package com.accessibility.compat;

import android.view.accessibility.CaptioningManager;

public final class SystemCaptioning implements Captioning {
	final CaptioningManager manager;

	public SystemCaptioning(CaptioningManager manager) {
		this.manager = manager;
	}
}
