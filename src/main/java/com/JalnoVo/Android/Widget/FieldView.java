/*
 * Wraps one EditTextSIP that is inflated from one of four layouts, chosen by the multi-line and
 * read-only flag bits, and swaps in a new editor when those bits change, carrying text, selection
 * and focus across. Each flag setter updates the flag bits, then either rebuilds the editor
 * (layout or wrap bits) or adjusts the header spans and auto-link mask in place. In read-only mode
 * the kept text field holds the content, and the text watcher writes it back after every change.
 * In edit mode, text changes reach onTextChangedInternal and the edited listener. Most setters and
 * getText use the current editor, so they need onFinishInflate to have run first.
 */
package com.JalnoVo.Android.Widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.style.LineBackgroundSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.ui.ViewUtil;
import util.core.StringUtils;

public class FieldView extends LinearLayout {

	public interface OnEditedListener {
        void onEdited();
    }

	/**
	 * Indexed by FlagState.getState(), which is multi-line bit 1 plus read-only bit 2: edit
	 * layouts sit at 0 and 1, read-only layouts at 2 and 3.
	 */
	private static final int[] layoutIds = new int[]{
			LayoutIds.feldtext_single_edit, LayoutIds.feldtext_multi_edit,
			LayoutIds.feldtext_single_read, LayoutIds.feldtext_multi_read,
	};

	/**
	 * Bit set: 1 multi-line, 2 read-only, 4 wrap, 8 header, 16 parse.
	 */
	private int flags;
	/**
	 * Auto-link mask taken from the first inflated editor; it is applied only while the parse bit
	 * is set, otherwise 0 is used.
	 */
	private int autoLinkMask;
	private TextAppearanceSpan headerAppearance;
	private HeaderBackgroundSpan headerSpan;

	/**
	 * Current editor; null until onFinishInflate, and replaced by rebuildEditor when the layout
	 * index changes.
	 */
	protected EditTextSIP edit;
	private EditTextSIP[] editTexts = new EditTextSIP[layoutIds.length];
	private EditTextSIP.OnLinkClickListener linkClickedListener;
	/**
	 * Mapped flags the current editor was built for; rebuildEditor compares against it to choose
	 * between doing nothing, a wrap update or a new editor.
	 */
	private FlagState displayState = new FlagState();
	/**
	 * True while this class writes into the editor itself, so the watcher neither re-pushes the
	 * text nor reports the change as an edit.
	 */
	private boolean updatingText;

    private KeyListener readOnlyKeyListener;
    private LayoutInflater inflater;
    private View.OnClickListener readClickListener;
    private String hint;

	/// <summary>
	/// Text kept in read-only mode. Any change of the editor content is reverted to it.
	/// </summary>
	private String text;
	private OnEditedListener editedInformer;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable editable) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // In read-only mode this restores the kept text and returns true, so a user change is
            // undone and not reported; in edit mode it returns false.
            boolean pushed = pushTextToEditor();
            // Header spans are set again on each change because their end is the text length.
            updateHeaderSpan();

            if (pushed) {
                return;
            }
            onTextChangedInternal(s);

            if (editedInformer != null) {
                editedInformer.onEdited();
            }
        }
    };

    private EditTextSIP.OnLinkClickListener linkListener = new EditTextSIP
            .OnLinkClickListener() {

        @Override
        public boolean onLinkClick(Uri uri) {

            // In edit mode the click is reported as handled, so links are not followed while
            // typing; in read-only mode the caller's listener decides, and without one false is
            // returned.
            if (!isReadOnly()) {
                return true;
            }

            if (linkClickedListener != null) {
                return linkClickedListener.onLinkClick(uri);
            }

            return false;
        }
    };

    public FieldView(Context context) {
		super(context);
	}

	public FieldView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private LayoutInflater getLayoutInflater() {

        if (inflater == null) {
            inflater = (LayoutInflater)getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
        }
        return inflater;
    }

    /**
     * Lazily built once; reports TYPE_NULL input and handles no keys, and is given to read-only
     * editors.
     */
    private KeyListener getReadOnlyKeyListener() {

        if (readOnlyKeyListener == null) {
            readOnlyKeyListener = new KeyListener() {
                @Override
                public void clearMetaKeyState(View view, Editable content, int
                        states) {
                }

                @Override
                public int getInputType() {
                    return EditorInfo.TYPE_NULL;
                }

                @Override
                public boolean onKeyDown(View view, Editable text, int keyCode,
                        KeyEvent event) {
                    return false;
                }

                @Override
                public boolean onKeyOther(View view, Editable text, KeyEvent
                        event) {
                    return false;
                }

                @Override
                public boolean onKeyUp(View view, Editable text, int keyCode,
                        KeyEvent event) {
                    return false;
                }
            };
        }

        return readOnlyKeyListener;
    }

    /**
     * True when any bit in subject differs, e.g. old 2, new 3, subject 3 compares 2 with 3.
     */
    private boolean flagChanged(int oldFlags, int newFlags, int subject) {
		return (oldFlags & subject) != (newFlags & subject);
	}

	/**
	 * Hook run by the editor's check-selection callback in edit mode; empty here.
	 */
	protected void onContentChanged() {
	}

	/**
	 * Hook for text changes in edit mode; never reached for text restored in read-only mode.
	 */
	protected void onTextChangedInternal(CharSequence text) {
	}

	/**
	 * Hook run on each click of a read-only editor, before the read-click listener.
	 */
	protected void onReadClick() {
	}

	/**
	 * Answers the editor's SipCondition in edit mode; the base answer is false.
	 */
	protected boolean canEdit() {
		return false;
	}

	private void updateHeader() {

		if (!isHeader())
		{
			Spannable text = edit.getText();
			text.removeSpan(headerSpan);
			text.removeSpan(headerAppearance);
			return;
		}
		updateHeaderSpan();
	}

	private void updateHeaderSpan()	{

		if (!isHeader()) {
            return;
        }
		Spannable text = edit.getText();
		// Spans cover the whole text, e.g. "ab" gives 0..2; an empty text gives an empty span with
		// a dimmed background.
		int length = StringUtils.length(getText());
		text.removeSpan(headerSpan);
		text.removeSpan(headerAppearance);
		headerSpan.setDimmed(length <= 0);
		// Inclusive at both ends, so characters typed at the start or end fall inside the spans.
		text.setSpan(headerSpan, 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		text.setSpan(headerAppearance, 0, length, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
	}

	private void updateAutoLink() {
		// With parse off the mask is 0, so no links are built.
		edit.setAutoLinkMask(isParse() ? autoLinkMask : 0);
	}

	private void updateWrap() {
		boolean wrapped = displayState.isWrapped();
		// Unwrapped text scrolls horizontally and is ellipsized at the end; wrapped text does
		// neither.
		edit.setHorizontallyScrolling(!wrapped);
		edit.setEllipsize(wrapped ? null : TextUtils.TruncateAt.END);
	}

	private boolean pushTextToEditor() {
		String text = this.text;

		if (text == null) {
            return false;
        }

		// The nested onTextChanged caused by edit.setText below lands here and returns true
		// without setting the text again, which ends the recursion.
		if (updatingText) {
            return true;
        }
		try {
            updatingText = true;
            edit.setText(text);
        } finally {
            updatingText = false;
        }
		return true;
	}

	private void rebuildEditor() {
		// The flags pass through the FlagState table, so two flag values can map to the same state
		// and cause no rebuild.
		FlagState newState = new FlagState(flags);

		if ( (edit != null) ) {

			if (newState.sameAs(displayState)) {
                return;
            }

			// Same layout index means only the wrap bit differs, so the current editor is kept.
			if (displayState.getState() == newState.getState()) {
				displayState = newState;
				updateWrap();
                return;
			}
		}

        int viewIndex;
        EditTextSIP view;
        boolean      created;

        // Built before edit is reassigned, so it captures the old editor's text, selection and
        // focus.
        SavedSelection saved = new SavedSelection();
		displayState = newState;
		viewIndex = displayState.getState();
		created = editTexts[viewIndex] == null;

		if (created) {
			LayoutInflater i = getLayoutInflater();
			view = (EditTextSIP) i.inflate(layoutIds[viewIndex],
                    this, false);
		} else {
			view = editTexts[viewIndex];
		}

		// Only on the first build is the auto-link mask read from the inflated layout.
		if (edit == null) {
            autoLinkMask = view.getAutoLinkMask();
        }

		saved.attachEditor(view, created);
		// Added after attachEditor has copied the text, so the copy is not reported as an edit.
		edit.addTextChangedListener(textWatcher);
		edit.setOnLinkClickListener(linkListener);

		updateAutoLink();
		boolean readOnly = isReadOnly();

		if (readOnly) {
			edit.setKeyListener(getReadOnlyKeyListener());
			// The old editor's text becomes the kept text; with no previous editor it is empty.
			text = saved.savedText;
			if (text == null) {
                text = "";
            }
            ViewUtil.setReadOnly(edit, true);

			edit.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    onReadClick();

                    if (readClickListener != null) {
                        readClickListener.onClick(FieldView.this);
                    }
                }
            });
		} else {
			// Edit mode keeps no text, so pushTextToEditor lets changes through.
			text = null;

			edit.setCondition(new EditTextSIP.SipCondition() {
                @Override
                public boolean isMet() {
                    return canEdit();
                }
            });
			edit.setCheckSelection(new Runnable() {

                @Override
                public void run() {
                    onContentChanged();
                }
            });
		}

		// Links are followed only in read-only mode, matching linkListener.
		edit.setFollowLinks(readOnly);
		edit.setHint(hint);

		updateWrap();
		updateHeaderSpan();
		updateAutoLink();
	}

	public EditTextSIP getEditText() {
		return edit;
	}

	public int getFlags() {
		return flags;
	}

	public String getHint() {
		return hint;
	}

	public OnEditedListener getOnEditedInformer() {
		return editedInformer;
	}

	public EditTextSIP.OnLinkClickListener getOnLinkClickedListener() {
		return linkClickedListener;
	}

	public OnClickListener getOnReadClickListener() {
		return readClickListener;
	}

	/**
	 * Dereferences edit, which is null before onFinishInflate.
	 */
	public String getText() {
		return edit.getText().toString();
	}

	public boolean hasFlag(int bit) {
		// All bits of the mask must be set; e.g. hasFlag(3) is false when only 1 is set.
		return (flags & bit) == bit;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

        // Children declared in XML are dropped; the field supplies its own editor.
        removeAllViews();

        // In the layout editor preview a plain EditTextSIP is shown, and no header spans are
        // created and no rebuild runs.
        if (isInEditMode()) {
            edit = new EditTextSIP(getContext());
            edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup
                    .LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                    .WRAP_CONTENT));
            edit.setOnLinkClickListener(linkListener);
            addView(edit);

        } else {
            headerSpan = new HeaderBackgroundSpan(getResources().getColor
                    (ColorIds.headerBackground), getResources().getColor
                    (ColorIds.headerLineBackground));

            headerAppearance = new TextAppearanceSpan(getContext(), StyleIds
                    .FeldHeaderText);
            rebuildEditor();
        }
	}

	public boolean flagEquals(int field, boolean valid) {
		return hasFlag(field) == valid;
	}

	public boolean isHeader() {
		return hasFlag(8);
	}

	public boolean isMultiLine() {
		return hasFlag(1);
	}

	public boolean isParse() {
		return hasFlag(16);
	}

	public boolean isReadOnly() {
		return hasFlag(2);
	}

	private void setFlag(int bit, boolean on) {

		if (on) {
            flags |= bit;
        } else {
            flags &= ~bit;
        }
	}

	public void setFlags(int value) {
		int oldFlags;

		if (value == (oldFlags = this.flags)) {
            return;
        }

		this.flags = value;

		// Multi line and read only select the editor layout.
		if (flagChanged(oldFlags, value, 3)) {
            // The rebuild also re-applies wrap, header spans and auto link, so the other bits need
            // no separate handling here.
            rebuildEditor();
        } else {

            if (flagChanged(oldFlags, value, 8)) {
                updateHeader();
            }

            if (flagChanged(oldFlags, value, 4)) {
                rebuildEditor();
            }

            if (flagChanged(oldFlags, value, 16)) {
                updateAutoLink();
            }
        }
	}

	public void setHeader(boolean header) {

		if (flagEquals(8, header)) {
            return;
        }

		setFlag(8, header);
		updateHeader();
	}

	public void setHint(String hint) {

		if (StringUtils.equal(hint, this.hint)) {
            return;
        }

		this.hint = hint;
		edit.setHint(hint);
	}

	public void setMulitLine(boolean multiLine) {

		if (flagEquals(1, multiLine)) {
            return;
        }

		setFlag(1, multiLine);
		rebuildEditor();
	}

	public void setOnEditedInformer(OnEditedListener value) {
		editedInformer = value;
	}

	public void setOnLinkClickedListener(EditTextSIP.OnLinkClickListener value)
	{
		linkClickedListener = value;
	}

	public void setOnReadClickListener(OnClickListener lisenter) {
		readClickListener = lisenter;
	}

	public void setParse(boolean parse) {

		if (flagEquals(16, parse)) {
            return;
        }

		setFlag(16, parse);
		updateAutoLink();
	}

	public void setReadOnly(boolean value)
	{
		if ( flagEquals(2, value) ) {
            return;
        }

		setFlag(2, value);

		// dismissSip is called on the editor that rebuildEditor is about to replace.
		if ( value ) {
            edit.dismissSip(true);
        }
		rebuildEditor();
	}

	public void setText(String text)
	{
		// Compared with the editor's current text before null becomes empty.
		if ( StringUtils.equal(text, getText())) {
            return;
        }

		if (text == null) {
            text = "";
        }

		try {
			updatingText = true;
			// With updatingText set, the watcher reports no edit; in read-only mode the text is
			// also kept for reverting.
			this.text = isReadOnly() ? text : null;
			edit.setText(text);
		} finally {
            updatingText = false;
        }
		updateHeaderSpan();
	}

	public void setWrap(boolean shouldWrap) {

		if (flagEquals(4, shouldWrap)) {
            return;
        }

		setFlag(4, shouldWrap);
		rebuildEditor();
	}

	/**
	 * Holds the raw flags in state and their table-mapped form in flags; getState gives the layout
	 * index, isWrapped the wrap bit.
	 */
	private static class FlagState {

		/// Maps flags (multi line 1, read only 2, wrap 4) to the layout index (bits 0-1)
		/// plus the wrap bit 4.
		private static final int[] wrapCode = new int[]{
			0, 1, 2, 3, 0, 5, 7, 7,
		};

		int state;
		int flags;

		public FlagState() {
		}

		public FlagState(int flags) {
			setState(flags);
		}

		public int getState() {
			return (flags & 3);
		}

		public boolean isWrapped() {
			return (flags & 4) == 4;
		}

		public boolean sameAs(FlagState aState) {
			// Compares mapped flags only, so raw values that map alike count as the same.
			return (aState != null) && (flags == aState.flags);
		}

		public void setState(int value)
		{
			state = value;
			// Only the low three bits index the table, so the header and parse bits never affect
			// the state.
			flags = wrapCode[state & 7];
		}
	}

	/**
	 * Line background for header mode; fills each line from left to right in color.
	 */
	private class HeaderBackgroundSpan implements LineBackgroundSpan {
		
		public int color;
		private boolean dimmed;

		/// <param name="color">Background color.</param>
		/// <param name="lineColor">Not used.</param>
		public HeaderBackgroundSpan(int color, int lineColor) {
			this.color = color;
		}

		public void setDimmed(boolean dimmed) {
			this.dimmed = dimmed;
		}

		@Override
		public void drawBackground(Canvas c, Paint p, int left, int right,
                int top, int baseline, int bottom, CharSequence text, int
                start, int end, int lnum) {

			// When dimmed, which happens for an empty text, only a line whose top is 0 is painted.
			if (dimmed && (top > 0)) {
                return;
            }
            final int color = p.getColor();

            p.setColor(this.color);
            c.drawRect(left, top, right, bottom, p);
            // Restores the paint color so the text drawn afterwards keeps its own color.
            p.setColor(color);
		}
	}

	/**
	 * Snapshot of the current editor taken at construction, then applied to the next editor by
	 * attachEditor.
	 */
	private class SavedSelection {
		
		public final TextView editor;
		public String savedText;
		public int selEnd;
		public int selStart;
		public boolean hadFocus;

		public SavedSelection()
		{
			editor = edit;

			if (editor == null) {
                return;
            }
			selStart = editor.getSelectionStart();
			selEnd = editor.getSelectionEnd();
			savedText = editor.getText().toString();
			hadFocus = editor.hasFocus();

			// A backwards selection is normalized so start is at most end, e.g. 5,2 becomes 2,5.
			if (selStart > selEnd)
			{
				int swap = selStart;
				selStart = selEnd;
				selEnd = swap;
			}
		}

		public void attachEditor(EditTextSIP view, boolean created)
		{
			edit = view;

			// New views are added to this layout; reused ones are only made visible again.
			if (created) {
                addView(view);
            } else {
                view.setVisibility(View.VISIBLE);
            }

			if (editor != null) {
				edit.setText(savedText);

				// Negative ends mean no selection, so none is restored; exceptions from
				// setSelection are swallowed.
				if ((selStart >= 0) && (selEnd >= 0)) {
					try {
						Selection.setSelection(edit.getText(), selStart, selEnd);
					}
                    catch (Exception exp) {
					}
				}

				if (hadFocus) {
                    edit.requestFocus();
                }
				// The previous editor stays a child but is hidden.
				editor.setVisibility(View.GONE);

				// Focus is requested again after hiding the old editor, since hiding a focused
				// view can move focus away.
				if (hadFocus) {
                    edit.requestFocus();
                }
			}
		}
	}

}
