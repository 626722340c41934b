// Replacement for an outside accessibility helper that can't be had: the platform it runs on.
package com.accessibility.compat;

public final class Platform {
	public final SdkVersion sdkVersion;

	public Platform(SdkVersion sdkVersion) {
		this.sdkVersion = sdkVersion;
	}
}
