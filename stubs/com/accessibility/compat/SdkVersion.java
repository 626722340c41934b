// Replacement for an outside accessibility helper that can't be had: the platform's API level.
package com.accessibility.compat;

public final class SdkVersion {
	public final int value;

	public SdkVersion(int value) {
		this.value = value;
	}
}
