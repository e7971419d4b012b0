/*
 * Keeps HTTP header lines as name/value pairs in insertion order and holds a static registry of
 * known header names, each mapped to a HeaderInfo that carries a splitter for its value. Duplicate
 * names are allowed: add appends, set replaces the first match in place and drops later ones, and
 * getValue joins all values for a name with commas. Reading goes through FilteredIterator, which
 * walks the live entries list and turns each accepted entry into a string, either "name: value" or
 * just the name. toString renders the wire form, and the registry is filled once when the class
 * loads.
 */
package com.JalnoVo.MiniWeb;

import android.text.TextUtils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class HeaderList extends AbstractCollection<String> {


	/**
	 * Filled by the static initializer through initHeaders. Keys are exact header names, so lookup
	 * is case-sensitive: "content-type" does not find "Content-Type".
	 */
	private static HashMap<String, HeaderInfo> HEADERS = new HashMap<>();

	/**
	 * Returns null for a null or empty name and for any name not in the registry.
	 */
	public static HeaderInfo getHeader(String name) {
		if(TextUtils.isEmpty(name)) {
			return null;
		}
		return HEADERS.get(name);
	}

	/**
	 * Immutable pair. Its toString form is what iterator() yields.
	 */
	private static class HeaderEntry {
		public final String name;
		public final String value;

		public HeaderEntry(String name, String value) {
			this.name = name;
			this.value = value;
		}
		@Override
		public String toString() {
			return name + ": " + value;
		}

	}

	private boolean readOnly = false;
	/**
	 * Kept in insertion order, and the same name may occur several times.
	 */
	private ArrayList<HeaderEntry> entries;
	/**
	 * Each iterator takes a snapshot of this value when it is created and throws
	 * ConcurrentModificationException from hasNext or next if the two differ.
	 */
	private int modCount;

	public HeaderList() {
		super();
		entries = new ArrayList<>();

	}

	/**
	 * Iterate headers.
	 *
	 * @see java.util.Collection#iterator()
	 */
	@Override
	public Iterator<String> iterator() {
		// Accepts every entry, so it yields one "name: value" string per entry, duplicates
		// included.
		return new FilteredIterator() {

			@Override
			protected String convert(HeaderEntry entry) {
				return entry.toString();
			}

			@Override
			protected boolean accept(HeaderEntry entry) {
				return true;
			}
		};
	}

	/**
	 * @see java.util.Collection#size()
	 */
	@Override
	public int size() {
		// Counts entries, not distinct names.
		return entries.size();
	}

	/**
	 * Renders headers into a string ending with a blank line.
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// With entries Host: a and Accept: b, the result is "Host: a\r\nAccept: b\r\n\r\n". The
		// extra CRLF ends the header block, so an empty list gives just "\r\n".
		StringBuilder result = new StringBuilder();

		for (HeaderEntry h : entries) {
			result.append(h.name);
			result.append(": ");
			result.append(h.value);
			result.append("\r\n");
		}
		result.append("\r\n");
		return result.toString();
	}

	/**
	 * A name appears once per occurrence, and each iterator() call starts again at the first
	 * entry.
	 */
	public Iterable<String> names() {
		return new FilteredIterable() {

			@Override
			protected String convert(HeaderEntry entry) {
				return entry.name;
			}

			@Override
			protected boolean accept(HeaderEntry entry) {
				return true;
			}
		};
	}

	/**
	 * Matching is exact and case-sensitive. No match returns null, one match returns its value,
	 * and values "a" and "b" return "a,b" with no space.
	 */
	public String getValue(String field) {
		ArrayList<String> matches = new ArrayList<>();
		for (HeaderEntry h : entries) {
			if (TextUtils.equals(h.name, field)) {
				matches.add(h.value);
			}
		}
		if (matches.size() < 1)
			return null;
		if (matches.size() > 1)
			return TextUtils.join(",", matches);
		return matches.get(0);
	}


	/**
	 * Rejects a null or empty name and a null value, but an empty value is accepted. Both parts
	 * are trimmed before storing.
	 */
	public void add(String name, String value) {
		if (TextUtils.isEmpty(name)) {
			throw new IllegalArgumentException("name");
		}
		if (value == null) {
			throw new IllegalArgumentException("value");
		}
		entries.add(new HeaderEntry(name.trim(), value.trim()));
	}


	/**
	 * This overloads the String version. A call whose argument has static type Object goes to
	 * AbstractCollection.contains, which compares against the "name: value" strings instead.
	 */
	public boolean contains(String name) {
		for (HeaderEntry h : entries) {
			if (TextUtils.equals(h.name, name)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * A null value removes every entry with that name. Otherwise the first match is replaced at
	 * its position, later matches are removed, and the pair is appended only if no match existed.
	 * For example, [A:1, B:2, A:3] with set("A","9") becomes [A:9, B:2]. Unlike add, nothing is
	 * trimmed or checked.
	 */
	public void set(String name, String value) {
		if(readOnly) {
			throw new UnsupportedOperationException();
		}
		int i = 0;
		// Once true, this flag means every further match is removed, either because this is a
		// delete or because the new value is already placed.
		boolean deleted = value == null;
		while(i < entries.size()) {
			if(TextUtils.equals(entries.get(i).name, name)) {
				if(deleted) {
					// i is not advanced here because the removal shifts the next entry down into
					// slot i.
					entries.remove(i);
				} else {
					entries.set(i, new HeaderEntry(name, value));
					deleted = true;
					i++;
				}
			} else {
				i++;
			}
		}
		if(!deleted) {
			entries.add(new HeaderEntry(name, value));
		}
	}

	/**
	 * A registry record. Only the name and the splitter are stored on it.
	 */
	public static class HeaderInfo {
		/**
		 * Splits at commas outside double quotes and trims each piece, keeping the quotes. 'a,
		 * "b,c", d' gives [a, "b,c", d], "a," gives [a, ""], an empty string gives [""] and null
		 * gives nothing.
		 */
		private static HeaderInfo.Splitter commaSplitter = new HeaderInfo.Splitter() {

			@Override
			protected void collect(ArrayList<String> results, String raw) {
				if(raw == null) {
					return;
				}
				int s = 0, quote = 0, len = raw.length();
				for(int i = 0; i < len; ++i) {
					if(raw.charAt(i) == '"') {
						// A backslash before a quote does not stop the toggle, so each '"' flips
						// the inside/outside state.
						quote ^= 1;
					} else if(raw.charAt(i) == ',' && quote == 0) {
						String item = raw.substring(s, i).trim();
						results.add(item);
						s = i + 1;
					}

				}
				// The text after the last comma is always added, even when it is empty.
				results.add(raw.substring(s, len).trim());
			}
		};
		public final String name;
		/**
		 * Returns the whole value untrimmed as one item, or nothing for null.
		 */
		private static HeaderInfo.Splitter plainSplitter = new HeaderInfo.Splitter() {

			@Override
			protected void collect(ArrayList<String> results, String raw) {
				if(raw == null) {
					return;
				}
				results.add(raw);
			}
		};

		public static abstract class Splitter  {
			/**
			 * Each call fills a fresh list and hands it back as a read-only view.
			 */
			public final Iterable<String> apply(String raw) {
				ArrayList<String> results = new ArrayList<>();
				collect(results, raw);
				return Collections.unmodifiableCollection(results);
			}
			protected abstract void collect(ArrayList<String> results, String raw);
		}
		public static abstract class ParseRule {

		}
		/**
		 * Plain text.
		 */
		public static final HeaderInfo.Splitter plain = plainSplitter;
		/**
		 * Plain text, split by comma if unquoted,
		 */
		public static final HeaderInfo.Splitter split = commaSplitter;
		private static HeaderInfo.ParseRule emptyRule = new HeaderInfo.ParseRule() {
		};
		/**
		 * Splits on commas like commaSplitter, then cuts any quality suffix, so "en;q=0.8, fr"
		 * gives [en, fr].
		 */
		private static HeaderInfo.Splitter qualityList = new HeaderInfo.Splitter() {

			@Override
			protected void collect(ArrayList<String> results, String raw) {
				for(String token : commaSplitter.apply(raw)) {
					results.add(stripQuality(token));
				}
			}
		};
		public final HeaderInfo.Splitter splitter;

		/**
		 * Cuts from the last ";q=" onward, so "gzip;q=1.0" gives "gzip". The match is
		 * case-sensitive, so ";Q=" is left in place.
		 */
		private static String stripQuality(String raw) {
			if(raw == null) {
				return null;
			}
			int x = raw.lastIndexOf(";q=");
			return x < 0 ? raw : raw.substring(0, x);
		}
		private static HeaderInfo.ParseRule rule1 = new HeaderInfo.ParseRule() {
		};
		private static HeaderInfo.ParseRule rule2 = new HeaderInfo.ParseRule() {
		};

		HeaderInfo(String name, boolean comment, boolean once, boolean invertable, HeaderInfo.Splitter splitter) {
			this(name, comment, once, invertable, splitter, false);
		}
		HeaderInfo(String name, boolean comment, boolean once, boolean invertable, HeaderInfo.Splitter splitter, boolean ignoreQuality) {
			this.name = name;
			this.splitter = splitter;
		}
	}

	/**
	 * c[0] is the plain splitter, which keeps the whole value, and c[1] splits at unquoted commas.
	 * If a name were listed twice, put would keep the later record.
	 */
	static void initHeaders() {
		HeaderInfo.Splitter c[] = {
				HeaderInfo.plain, HeaderInfo.split
		};
		HeaderInfo headers[] = {
				/** Plain **/
				new HeaderInfo("Age", false, false, false, c[0]),
				/** Split **/
				new HeaderInfo("Allow", false, false, true, c[1]),
				new HeaderInfo("Accept", true, false, true, c[1], true),
				new HeaderInfo("Authorization", false, false, true, c[1]),
				new HeaderInfo("Accept-Ranges", false, false, true, c[1]),
				new HeaderInfo("Accept-Charset", false, false, true, c[1], true),
				new HeaderInfo("Accept-Encoding", false, false, true, c[1], true),
				new HeaderInfo("Accept-Language", false, false, true, c[1], true),
				new HeaderInfo("Cookie", false, false, true, c[1]),
				new HeaderInfo("Connection", true, false, true, c[1]),
				/** Plain **/
				new HeaderInfo("Content-MD5", false, false, false, c[0]),
				new HeaderInfo("Content-Type", true, false, false, c[0]),
				/** Split **/
				new HeaderInfo("Cache-Control", false, false, true, c[1]),
				/** Plain **/
				new HeaderInfo("Content-Range", false, false, false, c[0]),
				new HeaderInfo("Content-Length", true, true, false, c[0]),
				/** Split **/
				new HeaderInfo("Content-Encoding", false, false, true, c[1]),
				new HeaderInfo("Content-Language", false, false, true, c[1]),
				/** Plain **/
				new HeaderInfo("Content-Location", false, false, false, c[0]),
				new HeaderInfo("Date", true, false, false, c[0]),
				new HeaderInfo("ETag", false, false, false, c[0]),
				/** Split **/
				new HeaderInfo("Expect", true, false, true, c[1]),
				/** Plain **/
				new HeaderInfo("Expires", false, false, false, c[0]),
				new HeaderInfo("From", false, false, false, c[0]),
				new HeaderInfo("Host", true, false, false, c[0]),
				/** Split **/
				new HeaderInfo("If-Match", false, false, true, c[1]),
				/** Plain **/
				new HeaderInfo("If-Range", false, false, false, c[0]),
				/** Split **/
				new HeaderInfo("If-None-Match", false, false, true, c[1]),
				/** Plain **/
				new HeaderInfo("If-Modified-Since", true, false, false, c[0]),
				new HeaderInfo("If-Unmodified-Since", false, false, false, c[0]),
				new HeaderInfo("Keep-Alive", false, true, false, c[0]),
				new HeaderInfo("Location", false, false, false, c[0]),
				new HeaderInfo("Last-Modified", false, false, false, c[0]),
				new HeaderInfo("Max-Forwards", false, false, false, c[0]),

				/** Split **/
				new HeaderInfo("Pragma", false, false, true, c[1]),
				new HeaderInfo("Proxy-Authenticate", false, false, true, c[1]),
				new HeaderInfo("Proxy-Authorization", false, false, true, c[1]),
				new HeaderInfo("Proxy-Connection", true, false, true, c[1]),
				new HeaderInfo("Range", true, false, true, c[1]),
				/** Plain **/
				new HeaderInfo("Referer", true, false, false, c[0]),
				new HeaderInfo("Retry-After", false, false, false, c[0]),
				new HeaderInfo("Server", false, false, false, c[0]),
				/** Split **/
				new HeaderInfo("Set-Cookie", false, false, true, c[1]),
				new HeaderInfo("Set-Cookie2", false, false, true, c[1]),
				new HeaderInfo("TE", false, false, true, c[1], true),
				new HeaderInfo("Trailer", false, false, true, c[1]),
				new HeaderInfo("Transfer-Encoding", true, true, true, c[1]),
				new HeaderInfo("Upgrade", false, false, true, c[1]),
				/** Plain **/
				new HeaderInfo("User-Agent", true, false, false, c[0]),
				/** Split **/
				new HeaderInfo("Via", false, false, true, c[1]),
				new HeaderInfo("Vary", false, false, true, c[1]),
				new HeaderInfo("Warning", false, false, true, c[1]),
				/** Plain **/
				new HeaderInfo("WWW-Authenticate", false, true, true, c[0]),
		};
		for(HeaderInfo h : headers) {
			HEADERS.put(h.name, h);
		}
	}
	static {
		// Runs once when the class loads, so getHeader works before any HeaderList is created.
		initHeaders();
	}

	/**
	 * An inner class that reads the enclosing list's entries directly. index points at the next
	 * candidate entry, and peeked means entries[index] has already been accepted and not yet
	 * returned.
	 */
	private abstract class FilteredIterator implements Iterator<String> {

		private int index = 0, expectedModCount = modCount;
		private boolean peeked;

		protected abstract String convert(HeaderEntry entry);
		protected abstract boolean accept(HeaderEntry entry);

		@Override
		public boolean hasNext() {
			if (expectedModCount != modCount) {
				throw new ConcurrentModificationException();
			}
			// Calling hasNext again before next does not move past the entry that was already
			// found.
			if(peeked) {
				return true;
			}
			// Rejected entries are skipped by advancing index. Accepted ones are left at index for
			// next to return.
			while(index < entries.size()) {
				if(accept(entries.get(index))) {
					peeked = true;
					return true;
				}
				++index;

			}
			return false;
		}

		@Override
		public void remove() {
			// Iteration is read-only.
			throw new UnsupportedOperationException();
		}

		@Override
		public String next() {
			if (expectedModCount != modCount) {
				throw new ConcurrentModificationException();
			}
			// When peeked is false, this searches for the next element first, so callers need not
			// call hasNext before each next.
			if(!peeked) {
				hasNext();
			}
			if(!peeked) {
				throw new NoSuchElementException();
			}
			peeked = false;
			// The post-increment moves index past the returned entry, so the next search starts
			// after it.
			String result = convert(entries.get(index++));
			return result;
		}

	}
	/**
	 * Each iterator() call builds a new FilteredIterator that forwards accept and convert to this
	 * object, so repeated for-each loops each start at the first entry.
	 */
	private abstract class FilteredIterable implements Iterable<String> {

		/**
		 * @see java.lang.Iterable#iterator()
		 */
		@Override
		public java.util.Iterator<String> iterator() {
			return new FilteredIterator() {

				@Override
				protected boolean accept(HeaderEntry entry) {
					return FilteredIterable.this.accept(entry);
				}

				@Override
				protected String convert(HeaderEntry entry) {
					return FilteredIterable.this.convert(entry);
				}
			};
		}

		protected abstract String convert(HeaderEntry entry);
		protected abstract boolean accept(HeaderEntry entry);




	}

}
