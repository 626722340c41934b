/*
 * Maps one string resource name to its Android resource ID constant, for lookup.
 */
package com.google.android.gms.tasks;

public final class R$string {
	public static final int common_google_play_services_unknown_issue = 0x7f070000;
}
