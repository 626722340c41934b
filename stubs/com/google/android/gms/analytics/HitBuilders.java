// Stand-in for the analytics service's HitBuilders (not rebuilt here): hits as parameter maps.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Hits are built as parameter maps; here EventBuilder extends ScreenViewBuilder, whereas in the
 * library both extend HitBuilder.
 */
public final class HitBuilders {
	public static class ScreenViewBuilder {
		final Map<String, String> hit = new HashMap<String, String>();

		public ScreenViewBuilder() {
			hit.put("&t", "screenview");
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(hit);
		}
	}

	public static class EventBuilder extends ScreenViewBuilder {
		public EventBuilder() {
			hit.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			hit.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			hit.put("&ea", action);
			return this;
		}

		public EventBuilder setLabel(String label) {
			hit.put("&el", label);
			return this;
		}

		public EventBuilder setValue(long value) {
			hit.put("&ev", String.valueOf(value));
			return this;
		}
	}
}
