/*
 * Exports the records under a node as delimited text files, one per child when the node has flag
 * 1, else one for the node. Each CsvWriter takes the type of its section's first child, walks the
 * whole subtree and collects every record of that type, building columns by matching each record's
 * tags to free, compatible columns. writeFile then drops empty columns if asked, reads delimiter,
 * line end, encoding and escaping from exportSettings, and writes an optional header of column
 * type names and one line per record, escaping each value. The dialog's choices reach
 * exportSettings in transferToFolder.
 */
package com.JalnoVo.Parole.Android.ImEx;

import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import app.hydrate.ObjectDomain;
import app.hydrate.WrappedList;
import app.threads.TaskManager;

import com.JalnoVo.Parole.AttributedItem;
import com.JalnoVo.Parole.CardField;
import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.TagList;
import com.JalnoVo.Video.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import util.core.StringUtils;

public class ActivityExportCSV extends ActivityTransfer {

	public ActivityExportCSV() {
		super(false);
	}

	/**
	 * The order fixes the saved escape index: 0 is C, 1 is Java, 2 is XML, as createEscaper maps
	 * them back.
	 */
	private static final int[] escapeIds = {R.id.aec_escapeC, R.id.aec_escapeJava, R.id.aec_escapeXml};
	private OptionGroup encodingGroup;
	private CompoundButton labelLineCheck;
	private CompoundButton emptyColumnsCheck;
	private RadioButton tabDelimiterButton;
	private RadioButton charDelimiterButton;
	private EditText delimiterText;
	private OptionGroup escapeGroup;
	private OptionGroup eolGroup;
	private OptionGroup delimiterGroup;

	@Override
	protected void onTransferDone() {
		Toast.makeText(this, R.string.aie_msg_export_completed, Toast.LENGTH_SHORT).show();
		this.finish();
	}

	/**
	 * A custom delimiter must be exactly one char, not above 0xd800, and plain ASCII when the
	 * first (ASCII) encoding is chosen; for example ';' (0x3b) passes, while 'é' (0xe9) fails in
	 * ASCII mode.
	 */
	@Override
	protected boolean canStart() {
		// Check export settings before call to handlers
		if (charDelimiterButton.isChecked() && delimiterText.getText().length() != 1)
			return false;
		if (charDelimiterButton.isChecked()) {
			final char delim = delimiterText.getText().charAt(0);
			if (delim > 0xd800)
				return false;
			if (encodingGroup.isFirstChecked() && (delim > 0x7f))
				return false;
		}

		return true;
	}

	@Override
	protected void transferToFolder() {
		exportSettings.csvLabelLine.setValue(labelLineCheck.isChecked());
		exportSettings.csvEmptyColumns.setValue(emptyColumnsCheck.isChecked());
		exportSettings.csvDelimiterTab.setValue(tabDelimiterButton.isChecked());
		exportSettings.csvEolUnix.setValue(eolGroup.isFirstChecked());
		exportSettings.encodingAscii.setValue(encodingGroup.isFirstChecked());
		exportSettings.csvEscape.setValue(escapeGroup.getSelectedIndex());
		exportSettings.csvDelimiterChar.setValue(delimiterText.getText().toString());

		super.transferToFolder();
	}

	@Override
	protected void runTransfer() throws IOException {
		if (node == null)
			return;
		// Each child then gets its own CsvWriter and its own file.
		if (this.node.hasFlag(1)) {
			for (Knoten item : this.node.getChildren())
				new CsvWriter(item).export();
		} else
			new CsvWriter(this.node).export();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (node == null)
			// Node not found
			return;

		setContentView(R.layout.activity_export_csv);

		labelLineCheck = (CompoundButton) findViewById(R.id.aec_labelLine);
		emptyColumnsCheck = (CompoundButton) findViewById(R.id.aec_emptyColumns);
		tabDelimiterButton = (RadioButton) findViewById(R.id.aec_delimiterTab);
		charDelimiterButton = (RadioButton) findViewById(R.id.aec_delimiterUseChar);
		delimiterText = (EditText) findViewById(R.id.aec_delimiterChar);
		escapeGroup = new OptionGroup(R.id.aec_groupEscaping, escapeIds);
		eolGroup = new OptionGroup(R.id.aec_groupEndOfLine, R.id.aec_eolUnix, R.id.aec_eolWindows);
		encodingGroup = new OptionGroup(R.id.aie_groupEncoding, R.id.aie_encodingAscii, R.id.aie_encodingUtf16);
		delimiterGroup = new OptionGroup(0, R.id.aec_delimiterTab, R.id.aec_delimiterUseChar);

		// The two delimiter buttons exclude each other
		tabDelimiterButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// The start button is refreshed because canStart depends on which delimiter option
				// is checked.
				ActivityExportCSV.this.updateStartButton();
				if (isChecked)
					ActivityExportCSV.this.charDelimiterButton.setChecked(false);
			}
		});
		charDelimiterButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				ActivityExportCSV.this.updateStartButton();
				if (isChecked)
					ActivityExportCSV.this.tabDelimiterButton.setChecked(false);
			}
		});
		watchPath(delimiterText);

		labelLineCheck.setChecked(exportSettings.csvLabelLine.getValue());
		emptyColumnsCheck.setChecked(exportSettings.csvEmptyColumns.getValue());
		delimiterGroup.setSelected(exportSettings.csvDelimiterTab.getValue());
		delimiterText.setText(exportSettings.csvDelimiterChar.getValue());
		eolGroup.setSelected(exportSettings.csvEolUnix.getValue());
		encodingGroup.setSelected(exportSettings.encodingAscii.getValue());
		escapeGroup.setSelectedIndex(exportSettings.csvEscape.getValue());
	}

	@Override
	protected int getDialogTitle() {
		return R.string.aec_dialogTitle;
	}

	/**
	 * One output column: the type and filter of the tag that created it, the tag of the current
	 * record placed in it (null when none), and whether any tag placed in it had a value.
	 */
	private class Row {
		private CardField type;
		public TagList.TagEntry entry;
		public boolean hasLinks;
		private AttributedItem table;

		public Row(TagList.TagEntry init) {
			entry = init;
			if (null == entry)
				return;
			this.type = init.getTag();
			table = init.getFilter();
			hasLinks = init.hasValue();
		}

		public String typeName() {
			return null == type ? null : type.getName();
		}

		public String recordName() {
			return null == entry ? null : entry.getName();
		}

		public void unlink() {
			entry = null;
		}

		/**
		 * Accepts a tag only into an empty column. A tag with a filter needs the very same filter
		 * object as the column; a tag without one needs a type that matches the column's type.
		 */
		public boolean attach(TagList.TagEntry tag) {
			if (null == tag)
				return false;
			if (null != entry)
				return false;
			final AttributedItem parent = tag.getFilter();
			if (null != parent) {
				if (table != parent)
					return false;
			} else {
				final CardField matchType = tag.getTag();
				if (null == matchType)
					return false;
				if (!matchType.matches(type))
					return false;
			}

			entry = tag;
			hasLinks |= tag.hasValue();
			return true;
		}
	}

	private class RowList implements Iterable<Row> {
		private ArrayList<Row> rows;

		public RowList() {
			rows = new ArrayList<Row>();
		}

		/**
		 * The index moves on only when a row is kept, since a removal shifts the next row into the
		 * same index.
		 */
		public void removeUnmatched() {
			int index = 0;
			while (index < rows.size()) {
				if (rows.get(index).hasLinks)
					++index;
				else
					rows.remove(index);
			}
		}

		/**
		 * Copies the list but shares the Row objects, so unlinking through one list empties the
		 * rows seen by the other.
		 */
		public RowList(RowList source) {
			rows = new ArrayList<Row>(source.rows);
		}

		public void unlinkAll() {
			for (Row row : rows) {
				row.unlink();
			}
		}

		@Override
		public Iterator<Row> iterator() {
			// Callers can iterate but not remove through the iterator.
			return Collections.unmodifiableCollection(rows).iterator();
		}

		public int size() {
			return rows.size();
		}

		public void add(Row row) {
			rows.add(row);
		}

		/**
		 * Gives the tag to the first free column that accepts it; once attached, that column is no
		 * longer free, so a second tag of the same type goes to the next matching column.
		 */
		public Row findMatch(TagList.TagEntry entry) {
			if (entry == null)
				return null;
			for (Row row : rows) {
				if (row.entry == null) {
					if (row.attach(entry))
						return row;
				}
			}

			return null;
		}
	}

	private abstract class Escaper {

		public abstract String escapeNumeric(char input);

		public abstract String escapeNamed(char input);

		/**
		 * The named form wins; the numeric form is used only when there is none.
		 */
		public String escape(char ch) {
			final String named = escapeNamed(ch);
			return null == named ? escapeNumeric(ch) : named;
		}

		/**
		 * Pads with leading zeros, for example ("7", 3) gives "007"; null gives all zeros and
		 * longer values are kept whole.
		 */
		protected String padLeft(String value, int len) {
			if (null == value)
				return zeros(len);

			if (value.length() >= len)
				return value;
			return zeros(len - value.length()) + value;
		}

		protected String zeros(int len) {
			final char[] buff = new char[len];
			for (int i = 0; i < len; i++)
				buff[i] = '0';
			return new String(buff);
		}
	}

	private class CEscaper extends Escaper {

		@Override
		public String escapeNumeric(char input) {
			// Below 0x100 this gives three octal digits, e.g. 0x01 becomes \001; above, four hex
			// digits, e.g. 0x263a becomes \x263a.
			if (input < 0x100)
				return "\\" + padLeft(Integer.toOctalString(input), 3);
			else
				return "\\x" + padLeft(Integer.toHexString(input), 4);
		}

		@Override
		public String escapeNamed(char input) {
			switch (input) {
				case 0x07:
					return "\\a";
				case 0x08:
					return "\\b";
				case 0x09:
					return "\\t";
				case 0x0a:
					return "\\n";
				case 0x0c:
					return "\\f";
				case 0x0d:
					return "\\r";
				case '\\':
					return "\\\\";
				default:
					return null;
			}
		}
	}

	private class JavaEscaper extends Escaper {

		@Override
		public String escapeNumeric(char input) {
			if (input < 0x100)
				return "\\" + padLeft(Integer.toOctalString(input), 3);
			else
				return "\\u" + padLeft(Integer.toHexString(input).toUpperCase(Locale.US), 4);
		}

		@Override
		public String escapeNamed(char input) {
			switch (input) {
				case '\n':
					return "\\n";
				case '\r':
					return "\\r";
				case '\t':
					return "\\t";
				case '\b':
					return "\\b";
				case '\f':
					return "\\f";
				case '\\':
					return "\\\\";
				default:
					return null;
			}
		}
	}

	private class XmlEscaper extends Escaper {

		@Override
		public String escapeNumeric(char input) {
			// The decimal code, e.g. a tab (9) becomes &#9;.
			return "&#" + (int) input + ";";
		}

		@Override
		public String escapeNamed(char input) {
			switch (input) {
				case '<':
					return "&lt;";
				case '"':
					return "&quot;";
				case '>':
					return "&gt;";
				case '&':
					return "&amp;";
				case '\'':
					return "&apos;";
				default:
					return null;
			}
		}
	}

	private class CsvWriter {
		private WrappedList<Knoten> records;
		private OutputStreamWriter writer;
		private boolean asciiOnly;
		private char delimiter;
		private Knoten rootType;
		private RowList rows;
		private TaskManager.Span progress;
		private Knoten source;
		private String escapedDelimiter;
		private boolean unixEol;
		private boolean includeLabels;
		private File outputFile;
		private Escaper escaper;

		public CsvWriter(Knoten source) {
			progress = new TaskManager.Span();
			records = new WrappedList<Knoten>();
			this.source = source;
		}

		/**
		 * Records with no tags are skipped. Each tag is matched against a copy of the columns, all
		 * unlinked first, and a tag with no free compatible column adds a new one; for example, if
		 * the first record has Name and Phone, a later record with Name, Phone and Phone adds a
		 * third column for the second Phone.
		 */
		private void collect(Knoten item) {
			if (item == null)
				return;
			final TagList tags = item.getTagList();
			if (tags.size() < 1)
				return;

			progress.addProgress(1L);

			// Add record
			records.add(item);
			final RowList base = new RowList(rows);
			rows.unlinkAll();
			for (int i = 0; i < tags.size(); i++) {
				if (null == base.findMatch(tags.get(i)))
					rows.add(new Row(tags.get(i)));
			}
		}

		/**
		 * Depth first over every descendant; only items whose type equals the first child's type
		 * are collected, and cancellation is checked on entering each level.
		 */
		private void collectTree(Knoten rootNode) {
			if (rootNode == null)
				return;

			if (TaskManager.isThreadCanceled())
				return;
			for (Knoten item : rootNode.getChildren()) {
				// Collect matching items
				if (item.getType() == rootType.getType())
					collect(item);

				// Recurse over subfolders
				collectTree(item);
			}
		}

		/**
		 * The delimiter stays a tab unless the tab option is off and a non-empty char is saved.
		 */
		private void configure() {
			unixEol = exportSettings.csvEolUnix.getValue();
			asciiOnly = exportSettings.encodingAscii.getValue();
			includeLabels = exportSettings.csvLabelLine.getValue();
			delimiter = '\t';
			if (!exportSettings.csvDelimiterTab.getValue()) {
				final String text = exportSettings.csvDelimiterChar.getValue();
				if (!StringUtils.isEmpty(text))
					delimiter = text.charAt(0);
			}
			escaper = createEscaper();
			escapedDelimiter = escaper.escapeNamed(delimiter);
			if (null == escapedDelimiter) {
				escapedDelimiter = new String(new char[]{delimiter});
			}
		}

		private void openWriter() throws FileNotFoundException, UnsupportedEncodingException {
			outputFile = exportJob.createFile(source.getTitle(), ".txt");
			final FileOutputStream target = new FileOutputStream(outputFile, false);
			// The whole file uses the one encoding chosen in the dialog.
			final String encoding = asciiOnly ? "US-ASCII" : "UTF-16";
			writer = new OutputStreamWriter(target, encoding);
		}

		/**
		 * Without records or columns it returns before openWriter, so no file is created.
		 */
		private void writeFile() throws IOException {
			if (records.size() < 1)
				return;

			if (!exportSettings.csvEmptyColumns.getValue())
				// Remove columns without content
				rows.removeUnmatched();

			if (rows.size() < 1)
				// No columns
				return;

			progress.startRun(records.size(), (byte) 0);
			configure();
			try {
				openWriter();
				if (includeLabels)
					writeHeader();

				for (Knoten item : records)
					writeRecord(item);
			} finally {
				// The writer is null when openWriter failed before creating it.
				if (writer != null) {
					writer.close();
				}
			}

			// Remove the file of a cancelled export
			if (TaskManager.isThreadCanceled()) {
				if (outputFile != null)
					outputFile.delete();
			}
		}

		private void endLine() throws IOException {
			if (!unixEol)
				writer.append('\r');
			writer.append('\n');
		}

		/**
		 * Column type names, separated by the delimiter and escaped like values.
		 */
		private void writeHeader() throws IOException {
			int index = 0;
			for (Row row : rows) {
				if (index > 0)
					writer.append(delimiter);
				writeEscaped(row.typeName());
				++index;
			}
			endLine();
		}

		// Factory
		private Escaper createEscaper() {
			switch (exportSettings.csvEscape.getValue()) {
				case 2:
					return new XmlEscaper();
				case 1:
					return new JavaEscaper();
				default:
					return new CEscaper();
			}
		}

		/**
		 * The section's first child sets the record type; with no children nothing is written.
		 */
		public void export() throws IOException {
			if (source == null)
				return;
			// Any folder is a section (the vault's role folders are plain nodes, only mail lists
			// make groups); its first record stands for the type of the records exported.
			final Knoten section = source;
			final Knoten type = section.getFirstChild();
			if (type == null)
				return;

			this.rootType = type;
			if (rootType == null)
				return;

			this.rows = new RowList();
			collectTree(this.source);
			writeFile();
		}

		/**
		 * Repeats collect's matching so each tag lands in the same column it got while collecting;
		 * a column with no matching tag writes an empty field, since writeEscaped skips null and
		 * empty text.
		 */
		private void writeRecord(Knoten item) throws IOException {
			if (item == null)
				return;
			final TagList tags = item.getTagList();
			if (tags.size() < 1)
				return;
			// Attach the record's values to the matching columns
			final RowList base = new RowList(rows);
			rows.unlinkAll();
			for (int i = 0; i < tags.size(); i++) {
				base.findMatch(tags.get(i));
			}

			int index = 0;
			for (Row row : rows) {
				if (index > 0)
					writer.append(delimiter);
				writeEscaped(row.recordName());
				++index;
			}
			endLine();
		}

		/**
		 * Returns true for chars that must be escaped: controls below 32
		 * and from 128 to 159, non-ASCII in ASCII mode, and above 0xd800 otherwise.
		 */
		private boolean needsEscape(int code) {
			// CONTROL CHARACTER RANGES
			if (code < 32)
				return true;
			if (code > 127 && code < 160)
				return true;

			if (asciiOnly)
				return code > 127;
			else
				// Surrogate pairs fall out here
				return code > 0xd800;
		}

		/**
		 * With a ';' delimiter and C escaping, a ';' inside a value becomes \073, as it has no
		 * named form.
		 */
		private void writeEscaped(String escapeText) throws IOException {
			if (null == escaper)
				return;

			if (StringUtils.isEmpty(escapeText))
				return;

			final char[] chars = escapeText.toCharArray();

			for (int i = 0; i < chars.length; i++) {
				final char ch = chars[i];

				// Always put escapes around delimiters
				if (ch == delimiter) {
					writer.write(escaper.escape(ch));
					continue;
				}

				// Autofix line ends
				if (ch == '\n') {
					// In Windows mode a bare LF gets an escaped CR added before it; with C
					// escaping, "a\nb" is written as a\r\nb in escaped text.
					if (!unixEol && (i == 0 || chars[i - 1] != '\r'))
						// Add the CR of a Windows line end
						writer.write(escaper.escape('\r'));
					// Then the newline itself
					writer.write(escaper.escape(ch));
					continue;
				}

				if (needsEscape(ch))
					writer.write(escaper.escape(ch));
				else {
					// Chars that need no escape still take a named form if there is one, such as a
					// backslash in C or Java, or '<' in XML.
					final String named = escaper.escapeNamed(ch);
					if (null != named) {
						writer.write(named);
					} else {
						writer.write(ch);
					}
				}
			}
		}
	}

}
