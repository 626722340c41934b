// Replacement for an outside resource helper that can't be had: formatted quantity strings.
package com.library.resources.helper;

import android.content.res.Resources;

public final class ResourceHelper {
	private final Resources resources;

	public ResourceHelper(Resources resources) {
		this.resources = resources;
	}

	public String getQuantityString(int id, int quantity, Object... formatArgs) {
		return resources.getQuantityString(id, quantity, formatArgs);
	}
}
