package com.JalnoVo.Android.Widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import util.core.StringUtils;

/**
 * Fragment for entering a secret, optionally with a confirmation field, a toggle for clear-text
 * display and a timed lock during which input is discarded.
 */
public class GeheimEingabe extends Fragment {

    private int imeOptions;
    private BarButton showPlainButton;
    private boolean suppressTextEvents = false;
    private EditTextSIP passwordField;
    private EditText confirmField;
    private String text = "";
    private CharSequence hint;
    private CharSequence confirmHint;
    private boolean showConfirm = true;
    private long lockUntil;
    private boolean enabled = true;
    private boolean locked = false;
    private boolean canPersist = false;
    private int ems;
    private boolean plainText = false;
    private int layoutId;
    private TextView lockCountDown;
    private ProgressBar lockIndicator;
    private View lockBackground;
    private Runnable countDownTask;
    private TextListener textListener;
    private SubmitListener submitListener;
    private DestroyListener destroyListener;

    // -------------------------------------------------------------------------
    // text management
    // -------------------------------------------------------------------------

    /**
     * Re-reads the currently visible input fields and publishes the result as
     * the new {@link #text}, notifying the {@link TextListener} if it changed.
     * While locked, or while the confirmation doesn't match, the field text is
     * not propagated.
     */
    private void syncText() {
        // setText sets this flag while it writes the confirm field, so the still-stale password
        // field is not compared against the new confirm text halfway through.
        if (suppressTextEvents) {
            return;
        }

        String newText = null;   // means: no text set
        // While locked the published text becomes null regardless of what the fields contain.
        boolean doSet = locked;
        if (!doSet) {
            newText = passwordField.getText().toString();
            if (isConfirmRequired()) {
                String confirm = confirmField.getText().toString();
                // A mismatch publishes null rather than the password, so listeners never see an
                // unconfirmed secret; an empty password with an empty confirm still counts as a
                // match.
                if (!confirm.equals(newText)) {
                    newText = null;
                }
            }
        }

        final String oldText = this.text;

        // Null-aware comparison, because text may be null while locked or unconfirmed; the
        // listener fires only on a real change, including a change to or from null.
        if (!(oldText == null ? newText == null : oldText.equals(newText))) {
            this.text = newText;
            TextListener l = this.textListener;
            if (l != null) {
                l.onTextChange(this.text);
            }
        }
    }

    // -------------------------------------------------------------------------
    // functions
    // -------------------------------------------------------------------------

    /**
     * Ticks the lock countdown; schedules itself again while the period lasts and
     * clears the widget afterwards.
     */
    private void updateLockCountdown() {

        // The previous state is kept so that entering and leaving the lock each trigger their
        // one-time action exactly once.
        final boolean oldLocked = this.locked;

        long msLeft = 0;

        // noch im lock ?
        if (lockUntil > 0) {
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so
            // changing the clock cannot shorten the lock.
            msLeft = lockUntil - SystemClock.elapsedRealtime();
            if (msLeft <= 0) {
                lockUntil = 0;
            }
        }

        if (lockUntil <= 0) {   // hat nie oder seit längerem einen Lock

            lockCountDown.setVisibility(View.GONE);
            lockIndicator.setVisibility(View.GONE);
            lockBackground.setVisibility(View.GONE);
            this.locked = false;
            if (oldLocked) {
                // Leaving the lock clears both fields, so nothing typed during the lock survives.
                this.clear();
            }
            return;
        }

        this.locked = true;
        if (!oldLocked) {
            // On entering the lock the text is republished, which turns it into null for
            // listeners.
            this.syncText();
        }
        lockCountDown.setVisibility(View.VISIBLE);
        lockIndicator.setVisibility(View.VISIBLE);
        lockBackground.setVisibility(View.VISIBLE);
        // Rounds to whole seconds and never shows 0 while still locked, e.g. 1400 ms shows 1 and
        // 300 ms shows 1.
        msLeft = Math.max(1, Math.round(msLeft / (float)1000));
        lockCountDown.setText(Integer.toString((int)msLeft));

        if (countDownTask == null) {
            countDownTask = new Runnable() {
                @Override
                public void run() {
                    updateLockCountdown();
                }
            };
        }

        // while locked always update at least once a second
        passwordField.postDelayed(countDownTask, 500);
    }

    /** whether the input is in "show in clear text" mode. */
    public boolean isPlainText() {
        return plainText;
    }

    protected void submit() {

        // With confirmation required and the two fields differing, text is null and the submit is
        // dropped.
        if (!isAcceptable()) return;    // keine Bestätigung eingetragen

        SubmitListener l = this.submitListener;
        if (l != null) {
            l.onSubmit();
        }
    }

    /**
     * Requests focus on the main password field unless some field already
     * has it.
     */
    public void focusPasswordIfNoneFocused() {

        if (passwordField.hasFocus()) return;
        if (confirmField != null && confirmField.hasFocus()) return;

        if (passwordField.isFocusable() && passwordField.isEnabled()) {
            passwordField.requestFocus();
        }
    }

    /**
     * Requests focus on the main password field unless it already has it.
     */
    public void focusPasswordField() {
        if (passwordField.hasFocus()) {
            return;
        }

        if (passwordField.isFocusable() && passwordField.isEnabled()) {
            passwordField.requestFocus();
        }
    }

    /**
     * Blocks keys while locked and turns Enter into a submit; forceSubmit is true for the confirm
     * field, which may submit even when confirmation is required.
     */
    private class KeyHandler implements View.OnKeyListener {

        boolean keyDown;
        boolean forceSubmit;

        public KeyHandler(boolean forceSubmit) {
            this.forceSubmit = forceSubmit;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {

            // back key unterbricht den lockdown
            boolean isBackKey = keyCode == KeyEvent.KEYCODE_BACK
                    || keyCode == KeyEvent.KEYCODE_MENU;

            // Back and Menu stay usable during the lock so the user can still leave the screen.
            if (lockUntil > 0 && !isBackKey) {      // hat lock

                if (SystemClock.elapsedRealtime() < lockUntil) {
                    return true;                    // blockade
                }

                // lockout vorbei
                lockUntil = 0;
                updateLockCountdown();
            }

            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                switch (event.getAction()) {
                    case KeyEvent.ACTION_DOWN:
                        if (forceSubmit || !isConfirmRequired()) {
                            submit();           // submit on Enter
                            // Remembers the consumed DOWN so the matching UP is consumed too and
                            // does not reach other handlers.
                            keyDown = true;
                            return true;
                        }
                        break;

                    case KeyEvent.ACTION_UP:
                        if (keyDown) {
                            keyDown = false;
                            return true;
                        }
                }
                // ignore anything else
            }
            keyDown = false;
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Covers fragments created in code, where onInflate never runs and layoutId stays 0.
        if (this.layoutId == 0) {
            this.layoutId = LayoutIds.geheimeingabe;
        }

        View geheimeingabe = inflater.inflate(this.layoutId, container, false);

        this.passwordField = (EditTextSIP) geheimeingabe.findViewById(IdRes.pe_parole);
        this.confirmField = (EditText) geheimeingabe.findViewById(IdRes.pe_paroleConfirm);
        this.showPlainButton = (BarButton) geheimeingabe.findViewById(IdRes.pe_klartext);
        this.lockCountDown = (TextView) geheimeingabe.findViewById(IdRes.pe_lockedCountDown);
        this.lockIndicator = (ProgressBar) geheimeingabe.findViewById(IdRes.pe_lockedIndicator);
        this.lockBackground = geheimeingabe.findViewById(IdRes.pe_lockedBackground);

        // ems of 0 means not set, and the layout's own widths are kept.
        if (this.ems > 0) {
            passwordField.setEms(this.ems);
            if (confirmField != null) {
                confirmField.setEms(this.ems);
            }
        }

        this.showPlainButton.setOnCheckedChangeListener(new BarButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(BarButton button, boolean isChecked) {
                applyPlainMode(isChecked);
            }
        });

        this.showPlainButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (showPlainButton.isChecked()) {
                    // long presses toggle the mode as well
                    setPlainText(!plainText);
                } else {
                    setPlainText(true);
                    showPlainButton.setChecked(true);
                }
                return true;
            }
        });

        TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    submit();
                    return true;
                }

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (v == passwordField
                            && !isConfirmRequired()
                            && (imeOptions & EditorInfo.IME_MASK_ACTION) != EditorInfo.IME_ACTION_NEXT
                            ) {

                        submit();
                        return true;
                    }
                }
                return false;
            }
        };

        passwordField.setHint(hint);
        // Both fields start with the same text so a restored value is already confirmed.
        passwordField.setText(this.text);
        passwordField.addTextChangedListener(new LockedTextWatcher(passwordField));
        passwordField.setOnKeyListener(new KeyHandler(false));
        passwordField.setOnEditorActionListener(actionListener);

        if (confirmField != null) {
            confirmField.setHint(confirmHint);
            confirmField.setText(this.text);
            confirmField.addTextChangedListener(new LockedTextWatcher(confirmField));
            confirmField.setImeOptions(imeOptions);
            confirmField.setOnKeyListener(new KeyHandler(true));
            confirmField.setOnEditorActionListener(actionListener);
        }

        // setEnabled returns early when the value is unchanged, so enabled is first reset to true
        // to force the views into the disabled state.
        if (!enabled) {
            enabled = true;
            setEnabled(false);
        }

        lockCountDown.setVisibility(View.GONE);
        lockIndicator.setVisibility(View.GONE);
        lockBackground.setVisibility(View.GONE);
        applyPlainMode(showPlainButton.isChecked());

        return geheimeingabe;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        DestroyListener l = this.destroyListener;
        if (l != null) {
            l.onDestroy();
        }
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(activity, attrs, savedInstanceState);

        final TypedArray xmlFields = activity
                .obtainStyledAttributes(attrs, StyleableAttributes.GeheimEingabe);

        hint = xmlFields.getText(StyleableAttributes.GeheimEingabe_android_hint);
        confirmHint = xmlFields.getText(StyleableAttributes.GeheimEingabe_confirmHint);
        layoutId = xmlFields.getResourceId(StyleableAttributes.GeheimEingabe_layout, LayoutIds.geheimeingabe);
        showConfirm = xmlFields.getBoolean(StyleableAttributes.GeheimEingabe_showConfirm, true);
        enabled = xmlFields.getBoolean(StyleableAttributes.GeheimEingabe_enabled, true);
        canPersist = xmlFields.getBoolean(StyleableAttributes.GeheimEingabe_canPersist, true);
        ems = xmlFields.getInteger(StyleableAttributes.GeheimEingabe_android_ems, 0);

        // NO_EXTRACT_UI is OR-ed in even when the XML gives its own options, keeping the
        // fullscreen extract editor, which would show the secret, turned off.
        this.setImeOptions(xmlFields.getInteger(
                StyleableAttributes.GeheimEingabe_android_imeOptions,
                EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE)
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);

        xmlFields.recycle();
    }

    /** clears the secret input. */
    public void clear() {
        setText("");
    }

    /**
     * toggles between the visible/not visible input mode.
     * @param plain true, if we want to toggle to visible input.
     */
    public void setPlainText(boolean plain) {

        if (this.plainText == plain) return;
        this.plainText = plain;
        // Only the button's look follows this flag; the input type changes only through the
        // checked-change listener.
        this.showPlainButton.setActiv(this.plainText);
    }

    /**
     * Changes whether the separate confirmation field should be displayed.
     * @param showConfirm True: show the confirm field.
     */
    public void setShowConfirm(boolean showConfirm) {
        if (this.showConfirm == showConfirm)
            return;

        this.showConfirm = showConfirm;

        // reflect the new confirm-field setting immediately
        applyPlainMode(showPlainButton.isChecked());
    }

    /** true, if the confirm field is displayed at the moment. */
    public boolean isConfirmRequired() {
        // In plain mode the confirm field is hidden, so confirmation is not required then.
        return showConfirm && confirmField != null && !showPlainButton.isChecked();
    }

    /** true, if an acceptable key input has been made, which can be returned as string. */
    public boolean isAcceptable() {
        return !locked && (!isConfirmRequired() || text != null);
    }

    /** true, if this (sub) view has focus. */
    public boolean hasAnyFocus() {
        return passwordField.isFocused()
                || showPlainButton.isFocused()
                || (confirmField != null && confirmField.isFocused());
    }

    /** true, if the checkButton for input visibility is checked. */
    public boolean isPlainChecked() {
        return this.showPlainButton.isChecked();
    }

    // -------------------------------------------------------------------------
    // privates
    // -------------------------------------------------------------------------

    private class LockedTextWatcher implements TextWatcher {

        private EditText editText;

        public LockedTextWatcher(EditText editText) {
            this.editText = editText;
        }

        public void afterTextChanged(Editable s) {
            if (!locked) {
                syncText();
                return;
            }

            // Typing during the lock is wiped; setText("") triggers this watcher again, and that
            // second pass reaches syncText.
            if (editText.getText().length() > 0) {
                editText.setText("");
                return;
            }
            syncText();
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    }

    /**
     * based on:
     * <ul>
     * <li>the selected/not selected of plainButton and </li>
     * <li>the visibility of the confirmField </li>
     * </ul>
     * the input mode is adjusted to one of four states.
     *
     * @param plain true, if the input should be displayed in it's original form
     */
    private void applyPlainMode(boolean plain) {

        if (plain) {

            // Focus and selection are saved first because setInputType can reset the cursor
            // position.
            final boolean hasFocus = passwordField.hasFocus();
            final int selectStart = passwordField.getSelectionStart();
            final int selectEnd = passwordField.getSelectionEnd();

            if (confirmField != null) {
                if (confirmField.hasFocus()) {
                    // Focus moves off the confirm field before it is hidden so it does not vanish
                    // from a hidden view.
                    passwordField.requestFocus();
                }
                confirmField.setVisibility(View.GONE);
            }

            // Input: all and view
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

            if (hasFocus) {
                passwordField.setSelection(selectStart, selectEnd);
            }

        } else {

            // Input: secret, view: secret
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_PASSWORD);

            if (confirmField != null) {
                confirmField.setVisibility(showConfirm ? View.VISIBLE : View.GONE);
            }
        }

        // with a confirm field the keyboard moves on to it, otherwise the configured options apply
        if (isConfirmRequired()) {
            // With confirmation the password field's action is NEXT, moving to the confirm field;
            // only the last field gets the configured options.
            passwordField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI
                    | EditorInfo.IME_ACTION_NEXT);
        } else {
            passwordField.setImeOptions(imeOptions);
        }

        // Republishes the text, since switching modes changes whether confirmation applies and so
        // whether null or the password is reported.
        syncText();
    }

    // -------------------------------------------------------------------------
    // publics
    // -------------------------------------------------------------------------

    /** sets the button checked or not; in both cases this will enable/disable the input mode. */
    public void setPlainChecked(boolean plain) {
        showPlainButton.setChecked(plain);
    }

    /** value of the canPersist attribute. */
    public boolean canPersist() {
        return canPersist;
    }

    /** sets the IME options used for the last input field. */
    public void setImeOptions(int imeOptions) {
        this.imeOptions = imeOptions;
    }

    public void setText(String text) {

        // null is stored as "" so the fields never receive null.
        if (text == null)  {
            text = "";
        }

        if (StringUtils.equal(this.text, text)) {
            return;
        }

        // Only the confirm write is suppressed; the password write afterwards triggers syncText
        // once, with both fields already equal.
        this.suppressTextEvents = true;
        if (confirmField != null) {
            confirmField.setText(text);
        }
        this.suppressTextEvents = false;
        passwordField.setText(text);
    }

    public String getText() { return text; }

    public EditTextSIP getPasswordField() {
        return passwordField;
    }

    public void setSubmitListener(SubmitListener sl) {
        this.submitListener = sl;
    }

    public void setTextListener(TextListener textListener) {
        this.textListener = textListener;
    }

    public void setEnabled(boolean enabled) {
        if (enabled == this.enabled) {
            return;
        }

        this.enabled = enabled;
        if (confirmField != null) {
            confirmField.setEnabled(this.enabled);
        }
        passwordField.setEnabled(this.enabled);
        showPlainButton.setEnabled(this.enabled);
    }

    /**
     * locks the password fields for a certain time. They will be cleared, and no longer display
     * their content. The input wont be processed, until unlocked again.
     * @param sec Duration in seconds, If 0 or less, the lock will be removed immediately.
     */
    public void lockFor(int sec) {
        // A value of 0 or less cancels the lock, and when none is active nothing happens at all.
        if (sec <= 0) { // cancel old counter
            if (lockUntil <= 0) return;
            lockUntil = 0;
        } else {
            // sec * 1000 is computed in int and overflows for values above about 2147483 seconds.
            lockUntil = SystemClock.elapsedRealtime() + sec * 1000;
        }
        updateLockCountdown();
    }

    /** Notified when the fragment is destroyed. */
    public interface DestroyListener {
        public void onDestroy();
    }

    /**
     * Callback invoked whenever the combined text from the primary and confirmation fields
     * changes; see {@link #syncText()} for when the text is reported.
     */
    public interface TextListener {
        /** Called with the current text, or null while locked or not confirmed. */
        public void onTextChange(String text);
    }

    /**
     * Callback invoked on a submission through the ENTER (or IME) key, as long as
     * {@link #isAcceptable()} holds.
     */
    public interface SubmitListener {
        /** Called when the input could be accepted. */
        public void onSubmit();
    }
}
