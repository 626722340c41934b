/*
 * Ordered key and label pairs; getKeys and getLabels return parallel lists in insertion order.
 */
package com.oblenex.sapper;

import java.util.ArrayList;

public final class OptionList
{
	ArrayList entries = new ArrayList();

	public final int indexOf(String key, int def)
	{
		int res = -1;
		// There is no early exit, so with duplicate keys the last match wins. For example, keys a,
		// b, a give indexOf("a", 0) = 2, and a missing key returns def.
		for (int i = 0; i < entries.size(); i++)
			if (((OptionEntry)entries.get(i)).key.equals(key))
				res = i;
		return res != -1 ? res : def;
	}

	public final ArrayList getKeys()
	{
		ArrayList keys = new ArrayList();
		for (int i = 0; i < entries.size(); i++)
			keys.add(((OptionEntry)entries.get(i)).key);
		return keys;
	}

	public final void add(OptionEntry item)
	{
		entries.add(item);
	}

	public final ArrayList getLabels()
	{
		ArrayList keys = new ArrayList();
		for (int i = 0; i < entries.size(); i++)
			keys.add(((OptionEntry)entries.get(i)).label);
		return keys;
	}
}
