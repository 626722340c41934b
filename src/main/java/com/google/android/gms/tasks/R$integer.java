/*
 * Maps one integer resource name to its Android resource ID constant, for lookup.
 */
package com.google.android.gms.tasks;

public final class R$integer {
	public static final int google_play_services_version = 0x7f060000;
}
