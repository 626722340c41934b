/*
 * Pairs a stored option key with its displayed label.
 */
package com.oblenex.sapper;

public final class OptionEntry
{

	String key;
	String label;


	public OptionEntry(String k, String l)
	{
		key = k;
		label = l;
	}
}
