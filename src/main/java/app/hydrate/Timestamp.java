/*
 * Holds a millisecond instant with a packed zone word: the UTC offset in whole minutes shifted
 * left by one, with the low bit set when that offset differs from the zone's raw offset. now
 * caches the word until the zone's offset next changes, probing at most two days ahead. equals and
 * hashCode use both fields, while COMPARATOR, isBefore and isAfter look at millis only.
 * TimestampCodec writes the word and then millis, with -1 alone standing for null.
 */
package app.hydrate;

import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

public class Timestamp implements Cloneable, Comparable<Timestamp> {

	/**
	 * Starts at Long.MIN_VALUE, so the first now() call computes zoneFlags.
	 */
	private static long zoneValidUntil = Long.MIN_VALUE;
	private static short zoneFlags;
	/**
	 * Added to the system clock by nowMillis, and through it by now and elapsedMillis.
	 */
	public static long clockOffset;

	private long millis;
	private short flags;
	public static final Timestamp ZERO = new Timestamp(0, (short) 0);
	public static final Timestamp MAX = new Timestamp(Long.MAX_VALUE, (short) 0);
	public static Comparator<Timestamp> COMPARATOR = new Comparator<Timestamp>() {
		
		public int compare(Timestamp o1, Timestamp o2) {
			// null counts as 0 millis, and flags are ignored.
			long a = o1 == null ? 0 : o1.millis;
			long b = o2 == null ? 0 : o2.millis;
			long c = a - b;
			if (c < 0) {
				return -1;
			} else if (c > 0) {
				return 1;
			} else {
				return 0;
			}
		}
	};
	
		private Timestamp(long millis, short flags) {
		this.millis = millis;
		this.flags = flags;
	}

	/**
	 * Leaves millis and flags at 0 for TimestampCodec.create to fill in.
	 */
	Timestamp(Context3 context) {
	}
	
	
	public static Timestamp fromMillis(long millis) {
		if (millis < 0) millis = 0;
		return new Timestamp(millis, (short) 0);
	}
	
	
	private static short packOffset(int millis, boolean dst) {
		// The offset is truncated to whole minutes. Example: +1 hour under daylight saving time
		// gives 3600000 ms, then 60 minutes, then (60 << 1) | 1 = 121.
		long minutes = millis / 60000;
		return (short) ((minutes << 1) | (dst ? 1 : 0));
	}
	
	private static short zoneFlagsAt(TimeZone timeZone, long timeInMillis) {
		int offsetMillis = timeZone.getOffset(timeInMillis);
		int baseOffset = timeZone.getRawOffset();
		// The low bit is set when the offset at that instant differs from the zone's raw offset,
		// as during daylight saving time.
		return packOffset(offsetMillis, baseOffset != offsetMillis);
	}

	static class TimestampCodec extends Serializer<Timestamp> {

		public TimestampCodec() {
			setMode(ReferenceMode.VALUE); setType(Timestamp.class);
		}

		@Override
		public void write(ObjectWriter output, Timestamp timestamp) {
			if (timestamp == null) {
				output.writeShort((short) -1);
			} else {
				output.writeShort(timestamp.flags);
				output.writeLong(timestamp.millis);
			}
		}

		@Override
		protected void readInto(Input input, Timestamp timestamp) {
			// skip
		}

		@Override
		protected Timestamp create(Input input) {
			short flags = input.readShort();
			// -1 is the marker write uses for null, and no millis follow it.
			if (flags == -1) {
				return null;
			}
			Timestamp result = new Timestamp(input.context);
			result.flags = flags;
			result.millis = input.readLong();
			return result;
		}
	}
	
	
	public int toDayNumber() {
		// Shifts to local time before dividing by a day. Example: millis 82800000 (23:00 UTC) with
		// flags 120 (+60 minutes) gives 86400000 / 86400000, which is day 1.
		return (int) ((millis + flagsToOffsetMillis(flags)) / 86400000L);
	}
	
	
	private static long flagsToOffsetMillis(short flags) {
		// The arithmetic shift keeps negative offsets negative and drops the low bit.
		return (flags >> 1) * 60000L;
	}

	public Object clone() {
		return copy();
	}

	public long getMillis() {
		return millis;
	}

	public boolean hasSameMillis(Timestamp other) {
		return other != null && millis == other.millis;
	}

	public int hashCode() {
		return (int) (millis ^ (millis >>> 32)) * 31 + flags;
	}

	public boolean equals(Object other) {
		if (other instanceof Timestamp) {
			return matches((Timestamp) other);
		} else {
			return false;
		}
	}


	public static boolean sameTime(Timestamp a, Timestamp b) {
		// A null timestamp and a zero timestamp count as the same. Otherwise only millis are
		// compared and flags are ignored.
		if (isNullOrZero(a)) {
			return isNullOrZero(b);
		} else if (isNullOrZero(b)) {
			return false;
		} else {
			return a.hasSameMillis(b);
		}
	}

	public static boolean isNullOrZero(Timestamp a) {
		return a == null || a.isZero();
	}


	public static Timestamp now() {
		long now = nowMillis();
		// nur selten die TimeZone abfragen
		if (now > zoneValidUntil) {
			TimeZone tz = TimeZone.getDefault();
			int offset = tz.getOffset(now);
			zoneFlags = zoneFlagsAt(tz, now);
			// Halves the probe distance from two days until the offset there equals the current
			// one. Example: if the offset changes 30 hours ahead, 48 hours differs and 24 hours
			// matches, so the cache lasts 24 hours. If nothing matches, delta ends at 0 and the
			// next call recomputes.
			long delta = 2 * 24 * 3600 * 1000;
			while (delta > 0) {
				if (tz.getOffset(now + delta) == offset) break;
				delta = delta >> 1;
			}
			zoneValidUntil = now + delta;
		}
		return new Timestamp(now, zoneFlags);
	}
	
	public static boolean isMax(Timestamp t) {
		return t != null && MAX.matches(t);
	}


	public long elapsedMillis() {
		return nowMillis() - millis;
	}

	public boolean isBefore(Timestamp reference) {
		// Compares millis only. reference must not be null.
		return millis < reference.millis;
	}

	public boolean isZero() {
		return millis == 0 && flags == 0;
	}

	public Calendar toCalendar() {
		Calendar result = Calendar.getInstance();
		result.setTimeInMillis(millis);
		return result;
	}
	
	public static long nowMillis() {
		return System.currentTimeMillis() + clockOffset;
	}


	public boolean matches(Timestamp timestamp) {
		// Unlike COMPARATOR, equality also needs equal flags, so the same instant with another
		// zone offset is not equal; hashCode uses the same fields.
		return timestamp != null && timestamp.millis == millis && timestamp.flags == flags;
	}

	
	public boolean isAfter(Timestamp duplicate) {
		return millis > duplicate.millis;
	}


	public int compareTo(Timestamp timestamp) {
		// Returns 1 when the argument is null or later, so a natural-order sort puts null and
		// later instants first. For non-null values this is the opposite of COMPARATOR.
		if (timestamp == null) {
			return 1;
		} else if (timestamp.millis > millis) {
			return 1;
		} else if (timestamp.millis < millis) {
			return -1;
		} else {
			return 0;
		}
	}
	
	public Timestamp copy() {
		return new Timestamp(millis, flags);
	}


	public Timestamp plusMillis(long millis) {
		long sum = this.millis + millis;
		// Only overflow from a positive addition is clamped, to Long.MAX_VALUE. Results below zero
		// become 0, and flags are kept. Example: MAX.plusMillis(1) stays at Long.MAX_VALUE.
		if (millis > 0 && sum < this.millis) sum = Long.MAX_VALUE;
		return new Timestamp(Math.max(sum, 0), flags);
	}
}
