/*
 * Provides several orderings chosen by kind, each expecting one element type: map entries,
 * strings, media items, JSON objects or integers. Casting the wrong type, or using an unlisted
 * kind, throws.
 */
package app.ui;

import java.util.Comparator;
import java.util.Map;

import org.json.JSONObject;

public final class SortComparator implements Comparator
{
	public final int kind;

	public SortComparator(int kind)
	{
		this.kind = kind;
	}

	@Override
	public final int compare(Object o1, Object o2)
	{
		switch (kind)
		{
			case 0:
			{
				Map.Entry entry = (Map.Entry) o1;
				// Descending by the entry's long value: arguments are swapped, so larger values
				// come first.
				return Long.compare((long) ((Map.Entry) o2).getValue(), (long) entry.getValue());
			}

			case 1:
			{
				String a = (String) o1;
				String b = (String) o2;
				try
				{
					// Numeric when both strings parse, so "9" sorts before "10"; if either doesn't
					// parse it falls back to plain string order, where "10" precedes "9".
					return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
				}
				catch (NumberFormatException ex)
				{
					return a.compareTo(b);
				}
			}

			case 2:
			{
				MediaItem a = (MediaItem) o1;
				MediaItem b = (MediaItem) o2;
				// Case-insensitive by name, with itemId breaking ties so names differing only in
				// case still order consistently.
				int compare = a.name.compareToIgnoreCase(b.name);
				if (compare == 0)
				{
					compare = a.itemId.compareTo(b.itemId);
				}
				return compare;
			}

			case 3:
			{
				JSONObject a = (JSONObject) o1;
				// Most recently watched first; a missing "watched" field counts as 0 and sorts
				// last.
				return Long.compare(((JSONObject) o2).optLong("watched"), a.optLong("watched"));
			}

			case 4:
			{
				JSONObject a = (JSONObject) o1;
				return Long.compare(((JSONObject) o2).optLong("watched"), a.optLong("watched"));
			}

			case 8:
			{
				Integer a = (Integer) o1;
				Integer b = (Integer) o2;
				// More set bits first: compare(7, 8) gives 1 - 3 = -2, so 7 comes before 8.
				return Integer.bitCount(b) - Integer.bitCount(a);
			}

			case 12:
			{
				// -1 sorts before every other value
				Integer a = (Integer) o1;
				Integer b = (Integer) o2;
				if (a == -1)
				{
					return b == -1 ? 0 : -1;
				}
				// The remaining values sort ascending, so [3, -1, 1] becomes [-1, 1, 3].
				return b == -1 ? 1 : a - b;
			}

			default:
				// Kinds outside 0-4, 8 and 12 were library comparators, which are left out.
				throw new IllegalArgumentException("kind " + kind);
		}
	}
}
