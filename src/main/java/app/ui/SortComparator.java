package app.ui;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One comparator for many element types, chosen by kind. Each kind casts its arguments to one
 * type, so mixing types in one sort throws ClassCastException.
 */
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
				// The arguments are swapped, so entries sort by long value, largest first. Each
				// value must be a Long for the unboxing cast.
				return Long.compare((long) ((Map.Entry) o2).getValue(), (long) entry.getValue());
			}

			case 1:
			{
				String a = (String) o1;
				String b = (String) o2;
				try
				{
					// Numeric strings compare as ints, so "9" precedes "10". If either side fails
					// to parse, the pair falls back to lexical order.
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
				// Names compare ignoring case, and itemId breaks ties so items with equal names
				// keep a fixed order.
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
				// Most recent "watched" comes first. optLong yields 0 for a missing key, so those
				// entries sort last.
				return Long.compare(((JSONObject) o2).optLong("watched"), a.optLong("watched"));
			}

			case 4:
			{
				JSONObject a = (JSONObject) o1;
				return Long.compare(((JSONObject) o2).optLong("watched"), a.optLong("watched"));
			}

			case 5:
			{
				c1.d_2 a = (c1.d_2) o1;
				c1.d_2 b = (c1.d_2) o2;
				return Integer.compare(b.b, a.b);
			}

			case 6:
			{
				k1.d_2 a = (k1.d_2) o1;
				k1.d_2 b = (k1.d_2) o2;
				return Integer.compare(a.a.b, b.a.b);
			}

			case 7:
			{
				k1.c_2 a = (k1.c_2) o1;
				k1.c_2 b = (k1.c_2) o2;
				return Long.compare(a.b, b.b);
			}

			case 8:
			{
				Integer a = (Integer) o1;
				Integer b = (Integer) o2;
				// Integers with more set bits come first. bitCount is 0..32, so the difference
				// stays small.
				return Integer.bitCount(b) - Integer.bitCount(a);
			}

			case 9:
			{
				n.b_2 a = (n.b_2) o1;
				n.b_2 b = (n.b_2) o2;
				int compare = Integer.compare(a.c, b.c);
				if (compare == 0)
				{
					compare = a.b.compareTo(b.b);
				}
				return compare;
			}

			case 10:
			{
				q.e_2 a = (q.e_2) o1;
				q.e_2 b = (q.e_2) o2;
				return a.a.compareTo(b.a);
			}

			case 11:
			{
				c.q_2 a = (c.q_2) o1;
				return Integer.compare(((c.q_2) o2).k, a.k);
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
				return b == -1 ? 1 : a - b;
			}

			case 13:
			{
				List a = (List) o1;
				List b = (List) o2;
				// Only the first element of each list is compared, so an empty list throws
				// IndexOutOfBoundsException.
				y.h_2 ha = (y.h_2) a.get(0);
				y.h_2 hb = (y.h_2) b.get(0);
				return Integer.compare(ha.j_3, hb.j_3);
			}

			case 14:
			{
				List a = (List) o1;
				List b = (List) o2;
				// Collections.max throws NoSuchElementException on an empty list. The kind-17
				// maxima, the list sizes and then the kind-18 maxima are combined in that order.
				y.o_2 ma = (y.o_2) Collections.max(a, new SortComparator(17));
				y.o_2 mb = (y.o_2) Collections.max(b, new SortComparator(17));
				p1.y_2 result = p1.w_2.f(y.o_2.c(ma, mb)).a(a.size(), b.size());
				ma = (y.o_2) Collections.max(a, new SortComparator(18));
				mb = (y.o_2) Collections.max(b, new SortComparator(18));
				return result.b(ma, mb, new SortComparator(18)).e();
			}

			case 15:
			{
				List a = (List) o1;
				return ((y.g_2) Collections.max(a)).c((y.g_2) Collections.max((List) o2));
			}

			case 16:
			{
				List a = (List) o1;
				List b = (List) o2;
				return ((y.l_2) a.get(0)).c((y.l_2) b.get(0));
			}

			case 17:
			{
				return y.o_2.c((y.o_2) o1, (y.o_2) o2);
			}

			case 18:
			{
				y.o_2 a = (y.o_2) o1;
				y.o_2 b = (y.o_2) o2;
				boolean descending = a.i;
				int jobCount = a.n;
				p1.v0_2 mediaOrder;
				if (!descending || !a.l)
				{
					mediaOrder = y.p_2.k.a();
				}
				else
				{
					mediaOrder = y.p_2.k;
				}
				a.j_3.getClass();
				p1.y_2 result = p1.y_2.a.c(a.C, b.C).b(a.o, b.o, mediaOrder);
				if (a.y_3 && a.A)
				{
					result = result.a(a.B, b.B);
				}
				return result.c(a.z, b.z).b(jobCount, b.n, mediaOrder).e();
			}

			case 19:
			{
				z.r_2 a = (z.r_2) o1;
				return a.a - ((z.r_2) o2).a;
			}

			default:
			{
				z.r_2 a = (z.r_2) o1;
				// Any unlisted kind lands here. Float.compare orders NaN after every value and
				// -0.0 before 0.0.
				return Float.compare(a.c, ((z.r_2) o2).c);
			}
		}
	}
}
