// Stand-in for the analytics service's Tracker (not rebuilt here): no network, hits are dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public final class Tracker {
	Tracker() {
	}

	public void setScreenName(String name) {
	}

	public void send(Map<String, String> hit) {
	}
}
