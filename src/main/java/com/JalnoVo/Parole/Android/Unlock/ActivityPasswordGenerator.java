/*
 * Builds random passwords from check-box options and a length slider, rates them on a 0 to 100
 * scale, and writes the result into an editable text field that is handed back to the caller.
 * onCreate wires the widgets, restores text and selection through GeneratorState, and applies the
 * saved option mask and length. It then either generates once and finishes, when the request sets
 * doIt, or sets up the menu. Generating uses PronounceGenerator when the pronounceable option and
 * a letter case are checked, otherwise CharsetGenerator; both draw characters from CharSet
 * instances through one shared SecureRandom. generateStrongest keeps the best-scoring of five
 * attempts, and onPause saves the options and length for the next start.
 */
package com.JalnoVo.Parole.Android.Unlock;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import lib.core.android.args.IntentArgs;
import com.JalnoVo.Android.Tools.MenuItemController;
import com.JalnoVo.Android.Widget.ValueSelector;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;
import util.core.StringUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class ActivityPasswordGenerator extends ParoleActivity {
    private EditText passwordText;
    private ValueSelector lengthSelector;
    private Button generateButton;
    private ValueSelector strengthSelector;
    private CheckOption specialOption;
    private CheckOption symbolsOption;
    /**
     * Filled by the CheckOption constructor in creation order; every mask lookup and the saved
     * mask go through this list.
     */
    private ArrayList<CheckOption> options = new ArrayList<CheckOption>();
    /**
     * Cache for getSpecialLetters; stays null until the first call.
     */
    private String specialChars;

    /**
     * One SecureRandom shared by both generators and by every CharSet draw.
     */
    private Random random = new SecureRandom();

    /**
     * Locale fixed at creation; strengthScore uses it to lower-case the password before counting
     * repeated characters.
     */
    private Locale locale = Locale.getDefault();

    /** Persists */
    private GeneratorState state;

    @Override
    protected boolean isDialogAllowed() {
        // The base activity may show its dialog only when the request's needB38 flag is set, which
        // defaults to true.
        return state.needB38Setting.get();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_passwordgenerator);

        lengthSelector = (ValueSelector) findViewById(R.id.pwg_length);
        // Selector values 0..16 stand for lengths 4..20; the hint, generateStrongest and onPause
        // all add 4, so a value of 6 means 10 characters.
        lengthSelector.setMaxValue(16);
        lengthSelector.setHintProvider(new ValueSelector.HintFormatter() {
            @Override
            public String format(float value) {
                return "" + (int) (value + 4);
            }
        });
        lengthSelector.setOnValueSelectorChangeListener(new ValueSelector.ValueListener() {
            @Override
            public void onValueChanged(ValueSelector valueSelector, float value, boolean imm, boolean fin) {
            }
        });

        strengthSelector = (ValueSelector) findViewById(R.id.pwg_strength);
        strengthSelector.setMaxValue(100);
        strengthSelector.setValue(0);
        // Display-only meter, disabled so it cannot be dragged; updateStrength sets its value.
        strengthSelector.setEnabled(false);

        passwordText = (EditText) findViewById(R.id.pwg_text);

        // Each CheckOption adds itself to options, so unassigned instances still count; masks are
        // single bits: 1 lower, 2 upper, 4 digits, 8 symbols, 16 special letters, 256
        // pronounceable.
        new CheckOption(R.id.pwg_chkLower, 0x01);
        new CheckOption(R.id.pwg_chkUpper, 0x02);
        new CheckOption(R.id.pwg_chkNumeric, 0x04);
        symbolsOption = new CheckOption(R.id.pwg_chkSymbols, 0x08);
        specialOption = new CheckOption(R.id.pwg_chkSpecial, 0x10);
        new CheckOption(R.id.pwg_chkPronounce, 0x100);

        // With no special letters in the resources the box is hidden, and a hidden box adds
        // nothing to getCheckedMask.
        if (StringUtils.isEmpty(getSpecialLetters())) {
            specialOption.hide();
        }

        generateButton = (Button) findViewById(R.id.pwg_btnGenerate);
        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insertPassword(true);
            }
        });

        // A saved bundle wins; the intent is read only on a fresh start.
        state = new GeneratorState();
        state.restoreState(savedInstanceState);

        if (!state.restored)
            state.readFrom(getIntent());

        // applyView fills text and selection only when the state was restored from a bundle, and
        // clears the field otherwise.
        state.applyView(passwordText);

        passwordText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including insertPassword's own replace, refreshes the meter.
                updateStrength(editable.toString());
            }
        });

        // The stored length is raised to at least 4 to match the selector offset, e.g. a stored 2
        // becomes 4 and selector value 0.
        int genLength=Math.max(4,ParoleSettings.instance.pwdGenLength.getValue());
        int allFlags=ParoleSettings.instance.pwdGenFlags.getValue();
        // A zero mask selects lower, upper, digits, special letters and pronounceable (0x117),
        // leaving symbols off.
        if(allFlags==0)
            allFlags=0x1|0x2|0x4|0x10|0x100;
        // setFromMask changes the boxes without triggering a refresh for each one, so the generate
        // state is refreshed once by the following updateGenerateEnabled call.
        for(CheckOption option:options)
            option.setFromMask(allFlags);
        // Needed because setFromMask suppresses the per-box refresh.
        updateGenerateEnabled();
        lengthSelector.setValue(genLength - 4);

        // The doIt request generates without the canGenerate check, hands the text back and closes
        // before any menu is built.
        if (state.doItSetting.get()) {
            insertPassword(false);
            returnResult();
            finish();
        } else {
            setupMenu();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skips the title and refresh when onCreate has already finished the activity for a doIt
        // request.
        if (isFinishing()) return;

        if (!StringUtils.isEmpty(state.titleSetting.get())) {
            setTitle(state.titleSetting.get());
        } else
            setTitle(R.string.apg_title);

        updateGenerateEnabled();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves only visible checked boxes, plus the length with the selector offset added back.
        ParoleSettings.instance.pwdGenFlags.setValue(getCheckedMask());
        ParoleSettings.instance.pwdGenLength.setValue(4+(int)lengthSelector.getValue());
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Captures the field first so the bundle carries the current text and selection rather
        // than the values read at start.
        state.captureView(passwordText);
        state.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    private void setupMenu() {
        menuHelper.setMenuResId(R.menu.activity_passwordgenerator);

        MenuBinder mb = new MenuBinder();
        mb.bind();

        // Generate entry: the icon level shows whether the options allow generating, but the item
        // stays enabled and insertPassword(true) rejects the click.
        menuHelper.addMenuListener(R.id.menuItem_generate, new MenuItemController() {
            @Override
            public boolean onItemSelected(final MenuItem item) {
                insertPassword(true);
                return true;
            }

            @Override
            public boolean isItemEnabled(MenuItem item) {
                final Drawable d = item.getIcon();
                if (d == null) return true;
                d.setLevel(canGenerate() ? 0 : 1);
                return true;
            }
        });

        menuHelper.addMenuListener(R.id.menuItem_undo, new MenuItemController() {
            @Override
            public boolean onItemSelected(final MenuItem item) {
                // Closes without calling returnResult, so this path does not hand the text back
                // through setResult here.
                finish();
                return true;
            }
        });
    }

    /**
     * Copies the field's text and selection into a new intent and sets it as the OK result.
     */
    protected void returnResult() {
        Intent rsp=new Intent();
        state.captureView(passwordText);
        state.writeTo(rsp);

        setResult(RESULT_OK,rsp);
    }



    @Override
    public void onBackPressed() {
        // The result must be set before super, because super finishes the activity.
        returnResult();
        super.onBackPressed();
    }

    /**
     * Replaces the current selection (or inserts at the cursor) with the best of five generated
     * keys; returns false only when doPaste is set and canGenerate refuses.
     */
    private boolean insertPassword(boolean doPaste) {
        if (doPaste && !canGenerate()) return false;

        String valueStr = generateStrongest();

        int selStart = passwordText.getSelectionStart();
        int selEnd = passwordText.getSelectionEnd();
        // A selection dragged backwards has start after end; swapping keeps the replace range
        // ordered.
        if (selStart > selEnd) {
            int t = selStart;
            selStart = selEnd;
            selEnd = t;
        }

        passwordText.getText().replace(selStart, selEnd, valueStr);
        selEnd = selStart + valueStr.length();
        // Selects the inserted key so the next generate replaces it, e.g. text "abXYcd" with 2..4
        // selected and an 8-character key gives selection 2..10.
        passwordText.setSelection(selStart, selEnd);

        updateStrength(passwordText.getText().toString());
        return true;
    }

    // liefert eine Bewertung 0 bis 100
    private int calcStrength(String password) {
        return strengthScore(password,locale);
    }

    /**
     * Matches the exact mask value and reads the box state even when the box is hidden; an unknown
     * mask gives false.
     */
    private boolean isOptionChecked(int mask) {
        for (CheckOption co : options) {
            if (co.mask == mask)
                return co.checkBox.isChecked();
        }
        return false;
    }

    /**
     * ORs the masks of boxes that are both visible and checked.
     */
    private int getCheckedMask()
        {
        int ret=0;
        for(CheckOption co:options)
            ret|=co.getMaskIfChecked();
        return ret;
        }

    // Of 5 attempts, returns the generated key with the highest strength
    private String generateStrongest() {
        // Starting at -1 lets the first non-empty key win even with a score of 0; a later key must
        // score strictly higher, and null comes back only if all five keys are empty.
        String masterKey = null;
        int keyStrength = -1;

        int length = 4+(int)lengthSelector.getValue();

        // The pronounceable generator needs at least one letter case; otherwise character sets are
        // used.
        Generator generator = isOptionChecked(256) & (isOptionChecked(1) | isOptionChecked(2))
                ? new PronounceGenerator()
                : new CharsetGenerator();

        for (int i = 0; i < 5; i++) {
            String nextKey = generator.generate(length);

            if (StringUtils.isEmpty(nextKey)) continue;
            int str = calcStrength(nextKey);
            if (str > keyStrength) {
                keyStrength = str;
                masterKey = nextKey;
            }
        }

        return masterKey;
    }


    /**
     * Scores 0 to 100: points for length, mixed cases, digits, symbols and inner digits or
     * symbols, minus points for letters-only or digits-only input, runs, neighbours differing by
     * one and repeats, with a bonus for three or more categories.
     */
    static int strengthScore(String pwd,Locale locale)
        {
        if (StringUtils.isEmpty(pwd)) return 0;
        int len = pwd.length();

        int rated = 0;
        final int[] cnt = new int[4];        // character categories
        int specialsInside = 0;
        int prevCat = -1;
        int sameConsecutive = 0;
        char previous = 0;
        int incrementing = 0;

        for (int i = 0; i < len; i++) {
            char c = pwd.charAt(i);          // category 0=klein,1=GROSS,2=nummeric,3=#!?&
            // Anything outside ASCII letters and digits, including the special letters, falls into
            // category 3.
            int cat = 3;
            if (c >= 'a' && c <= 'z') cat = 0;
            else if (c >= 'A' && c <= 'Z') cat = 1;
            else if (c >= '0' && c <= '9') cat = 2;

            cnt[cat]++;
            // Digits and symbols count here only between the first and last character.
            if (cat > 1 && i > 0 && i < len - 1)
                specialsInside++;    // digits and symbols inside, not at start or end
            // Runs of symbols are not counted as same-category repeats, but neighbours differing
            // by one are counted in every category, e.g. "ab" or "21".
            if (prevCat == cat) {
                if (cat != 3)
                    sameConsecutive++;
                if (i > 0 && (previous == c - 1 || previous == c + 1))
                    incrementing++;
            }
            prevCat = cat;
            previous = c;
        }

        // Counts each repeat after a character's first occurrence, ignoring case, so "aAa" gives
        // 2; found copies are zeroed so they are not counted again, and a NUL character is
        // skipped.
        char[] pts = pwd.toLowerCase(locale).toCharArray();
        int duplicates = 0;

        for (int i = 0; i < pts.length; i++) {
            char c = pts[i];
            if (c == 0) continue;
            pts[i] = 0;
            for (int j = i + 1; j < pts.length; j++) {
                if (pts[j] == c) {
                    duplicates++;
                    pts[j] = 0;
                }
            }
        }

        int charTypeCount = 0;
        for (int i = 0; i < 4; i++) {
            if (cnt[i] > 0)
                charTypeCount++;
        }

        // Example "aB3!": 16 for length, +6 and +6 for the two letter cases, +4 digit, +6 symbol,
        // +2 inner digit gives 40, then +8 for four categories gives 48.
        rated += len * 4;
        if (cnt[0] > 0) rated += (len - cnt[0]) * 2;
        if (cnt[1] > 0) rated += (len - cnt[1]) * 2;
        rated += cnt[2] * 4;
        rated += cnt[3] * 6;
        rated += specialsInside * 2;

        // Example "abcd": 16, minus 4 for letters only, minus 9 for three steps of one, minus 6
        // for three same-category pairs gives -3, clamped to 0.
        if (cnt[0] + cnt[1] == len) rated -= len;
        if (cnt[2] == len) rated -= len;
        rated -= incrementing * 3;
        rated -= sameConsecutive * 2;
        rated -= duplicates;
        if (charTypeCount > 2) rated += len * 2;

        rated = Math.max(0, rated);
        rated = Math.min(100, rated);

        return rated;
    }

    /**
     * Syncs the button and the generate icon level with canGenerate; the menu item view can be
     * absent before the menu is built, hence the null return.
     */
    private void updateGenerateEnabled() {
        boolean enable = canGenerate();
        generateButton.setEnabled(enable);

        com.JalnoVo.Android.Tools.MenuItemView miv = findItemById(R.id.menuItem_generate);
        if (miv == null) return;
        Drawable d = miv.iconView.getDrawable();
        if (d != null)
            d.setLevel(enable ? 0 : 1);
    }

    // All language-specific special letters from the resources
    private String loadSpecialLetters() {
        // Concatenates lower vowels, lower consonants, upper vowels and upper consonants from the
        // string resources.
        final Resources r = getResources();
        StringBuilder specials = new StringBuilder();

        specials.append(r.getString(R.string.pwg_special_Vokal_l))
                .append(r.getString(R.string.pwg_special_Konsonant_l))
                .append(r.getString(R.string.pwg_special_Vokal_u))
                .append(r.getString(R.string.pwg_special_Konsonant_u));

        return specials.toString();
    }

    /**
     * Besides deciding, it enables or disables boxes: symbols are off while pronounceable is
     * checked, and special letters need a letter case; pronounceable with no case returns false.
     */
    private boolean canGenerate() {
        boolean phonetic = isOptionChecked(256);
        symbolsOption.checkBox.setEnabled(!phonetic);

        boolean lc = isOptionChecked(1);
        boolean uc = isOptionChecked(2);
        boolean alpha = lc | uc;
        specialOption.checkBox.setEnabled(alpha);

        if (phonetic && !alpha)
            return false;

        boolean numbers = isOptionChecked(4);
        boolean symbols = isOptionChecked(8);
        boolean unicode = isOptionChecked(16);
        // Special letters alone still return true; CharsetGenerator then falls back to its default
        // sets.
        return alpha | numbers | symbols | unicode;
    }

    private interface CharFilter {
        boolean accept(char c);
    }

    /**
     * Binds one check box to one mask bit and adds itself to options on construction.
     */
    private class CheckOption {
        public final int mask;
        public final CompoundButton checkBox;
        private boolean updatingSilently=false;

        public CheckOption(int resId, int mask) {
            this.mask = mask;
            checkBox = findViewById(resId);

            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // setFromMask sets this flag so restoring many boxes does not refresh the
                    // generate state once per box.
                    if(!updatingSilently)
                        updateGenerateEnabled();
                }
            });
            options.add(this);
        }

        public void hide() {
            checkBox.setVisibility(View.GONE);
        }

        public int getMaskIfChecked() {
            return (checkBox.getVisibility()==View.VISIBLE && checkBox.isChecked())?mask:0;
        }

        public void setFromMask(int flags) {
            updatingSilently=true;
            // Every mask is a single bit, so the box is checked exactly when that bit is set in
            // flags.
            checkBox.setChecked((flags&mask)==mask);
            updatingSilently=false;
        }
    }

    /**
     * Plain A to Z unless special letters are checked, in which case the upper-case special
     * letters are appended.
     */
    private String upperCaseLetters() {
        if (!isOptionChecked(16))
            return "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        String uni = filterUpperCase(getSpecialLetters());
        if (StringUtils.isEmpty(uni))
            return "ABCDEFGHIJKLMNOPQRSTUVWXYZ";

        return "ABCDEFGHIJKLMNOPQRSTUVWXYZ" + uni;
    }

    private String lowerCaseLetters() {
        if (!isOptionChecked(16))
            return "abcdefghijklmnopqrstuvwxyz";

        String uni = filterLowerCase(getSpecialLetters());
        if (StringUtils.isEmpty(uni))
            return "abcdefghijklmnopqrstuvwxyz";

        return "abcdefghijklmnopqrstuvwxyz" + uni;
    }

    private String getSpecialLetters() {
        // Any non-null result, even an empty string, is cached, so the resources are read once.
        if (specialChars != null) return specialChars;
        specialChars = loadSpecialLetters();
        return specialChars;
    }

    /**
     * Removes capital O; used wherever upper-case letters are mixed with digits.
     */
    private String excludeLetterO(String str) {
        return filterChars(str, new CharFilter() {
            @Override
            public boolean accept(char c) {
                return c != 'O';
            }
        });
    }

    private String filterLowerCase(String str) {
        return filterChars(str, new CharFilter() {
            @Override
            public boolean accept(char c) {
                return Character.isLowerCase(c);
            }
        });
    }

    private String filterUpperCase(String str) {
        return filterChars(str, new CharFilter() {
            @Override
            public boolean accept(char c) {
                return Character.isUpperCase(c);
            }
        });
    }

    /**
     * Keeps characters the filter accepts in their order; null or empty input is returned
     * unchanged.
     */
    private String filterChars(String str, CharFilter filter) {
        if (StringUtils.isEmpty(str)) return str;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (filter.accept(c))
                sb.append(c);
        }

        return sb.toString();
    }

    private void updateStrength(String pass) {
        int keyStrength = calcStrength(pass);
        strengthSelector.setValue(keyStrength);
    }

    /**
     * Appends the resource string only when cond holds, otherwise returns src as it is.
     */
    private String appendResourceIf(String src, int rc, boolean cond) {
        if (!cond) return src;
        String s = getResources().getString(rc);
        return src + s;
    }

    @Override
    protected boolean usesB38Lock() {
        return false;
    }

    private abstract class Generator {
        public abstract String generate(int length);
    }

    /**
     * Builds passwords from consonant-vowel alternation with optional digit blocks; field
     * initializers run before the constructor body, so useSpecial and useDigits are already set
     * there.
     */
    private class PronounceGenerator extends Generator {
        private CharSet consonants, vowels, upperConsonants, digits, extraChars;
        private boolean useSpecial = isOptionChecked(16);
        private boolean useDigits = isOptionChecked(4);

        public PronounceGenerator() {
            boolean isUpper = isOptionChecked(2);
            // Lower case is also used when upper case is unchecked, so at least one case always
            // applies.
            boolean isLower = isOptionChecked(1) | !isUpper;

            if (isUpper && isLower) {
                consonants = new CharSet(appendResourceIf("bcdfghjklmnpqrstvwxyz",
                        R.string.pwg_special_Konsonant_l, useSpecial));
                vowels = new CharSet(appendResourceIf("aeiou", R.string.pwg_special_Vokal_l,
                        useSpecial));

                upperConsonants = new CharSet(appendResourceIf("BCDFGHJKLMNPQRSTVWXYZ",
                        R.string.pwg_special_Konsonant_u, useSpecial));
            } else if (isUpper) {
                upperConsonants = new CharSet(appendResourceIf("BCDFGHJKLMNPQRSTVWXYZ",
                        R.string.pwg_special_Konsonant_u, useSpecial));
                consonants = upperConsonants;
                // Upper-only: consonants and upperConsonants are the same set, and O leaves the
                // vowels when digits are on.
                String vs = useDigits ? excludeLetterO("AEIOU") : "AEIOU";
                vowels = new CharSet(appendResourceIf(vs, R.string.pwg_special_Vokal_u, useSpecial));
            } else {
                consonants = new CharSet(appendResourceIf("bcdfghjklmnpqrstvwxyz",
                        R.string.pwg_special_Konsonant_l, useSpecial));
                vowels = new CharSet(appendResourceIf("aeiou", R.string.pwg_special_Vokal_l,
                        useSpecial));
                // Lower-only: aliasing means segment starts that allow upper case still use
                // lower-case consonants.
                upperConsonants = consonants;
            }
            if (useDigits) {
                digits = new CharSet("0123456789");
            }

            // When special letters are on, extraChars holds them and generate prefers keys
            // containing at least one.
            String extra = buildSpecialAlphabet(isUpper, isLower);
            if (!StringUtils.isEmpty(extra)) {
                extraChars = new CharSet(extra);
            }
        }

        private String buildSpecialAlphabet(boolean isUpper, boolean isLower) {
            if (!useSpecial) return null;

            // Special vowels come in lower case when lower is active, otherwise upper; consonants
            // are added for each active case.
            int idRes = isLower ? R.string.pwg_special_Vokal_l : R.string.pwg_special_Vokal_u;
            String extra = getResources().getString(idRes);
            if (isLower)
                extra += getResources().getString(R.string.pwg_special_Konsonant_l);
            if (isUpper)
                extra += getResources().getString(R.string.pwg_special_Konsonant_u);
            return extra;
        }

        // Erzeugt einen (hoffentlich) aussprechbaren Part mit Digit-Anteil
        private String buildSegment(int len) {
            // Returns exactly len characters: a digit block of 1 (len up to 6), 2 (7 to 10) or 3
            // (over 10), then alternating letters.
            if (len <= 0) return "";

            if (!useDigits || len < 2) {
                return alternatingChars(len, true);
            }

            int digitLen = 2;
            if (len <= 6) digitLen = 1;
            if (len > 10) digitLen = 3;

            String s = randomChars(digitLen);
            s += alternatingChars(len - digitLen, true);
            return s;
        }

        // Builds the pronounceable base: syllables, digits, syllables
        private String buildSyllables(int minLength) {
            // Fixed layouts for lengths 4 and 5; longer lengths get a lower-case start, a syllable
            // run, a digit block and a final run.
            if (minLength < 4) return "";

            if (useDigits) {
                if (minLength == 4) {
                    String s = alternatingChars(2, false);
                    s += alternatingChars(1, true);
                    s += randomChars(1);
                    return s;
                }
                if (minLength == 5) {
                    String s = alternatingChars(2, false);
                    s += alternatingChars(2, true);
                    s += randomChars(1);
                    return s;
                }
            } else {
                if (minLength == 4) {
                    String s = alternatingChars(2, false);
                    s += alternatingChars(2, true);
                    return s;
                }
                if (minLength == 5) {
                    String s = alternatingChars(2, false);
                    s += alternatingChars(3, true);
                    return s;
                }
            }

            int minDigits = 1;
            int maxDigits = minLength >= 6 ? 2 : 1;
            if (minLength >= 9) {
                minDigits = 2;
                maxDigits = 3;
            }

            int maxSlen = 0;
            if (minLength > 5) maxSlen = 1;
            if (minLength > 8) maxSlen = 2;

            // Trace for 10 with digits: firstLen 2..4, digitLen 2..3; with 3 and 2, afterBreak is
            // 5, firstPart may be 2 and lastPart 3, totalling 10.
            int firstLen = 2 + random.nextInt(maxSlen + 1);

            int digitLen = 0;
            if (useDigits) {
                digitLen = minDigits + random.nextInt(maxDigits - minDigits + 1);
            }

            int afterBreak = minLength - firstLen - digitLen;
            // Both runs are capped at 7, so long lengths can come out short, and buildPassword
            // pads them.
            int slen = Math.max(0, Math.min(7, afterBreak));

            int firstPart = random.nextInt(slen + 1);
            int lastPart = Math.max(0, Math.min(7, afterBreak - firstPart));

            String finalPart = alternatingChars(firstLen, false);
            finalPart += alternatingChars(firstPart, true);
            finalPart += randomChars(digitLen);
            finalPart += alternatingChars(lastPart, true);

            return finalPart;
        }

        private String buildPassword(int minLength) {
            String key = buildSyllables(minLength);
            // buildSegment returns exactly the missing count, so one pass reaches minLength.
            while (key.length() < minLength) {
                key += buildSegment(minLength - key.length());
            }
            if (key.length() > minLength)
                key = key.substring(minLength);

            return key;
        }

        /**
         * digits exists only when useDigits is set, and every call with a positive len happens
         * only then.
         */
        private String randomChars(int len) {
            if (len <= 0) return "";
            char[] chars = new char[len];
            for (int i = 0; i < len; i++)
                chars[i] = digits.nextChar();
            return new String(chars);
        }

        @Override
        public String generate(int minLength) {
            String key = null;
            int tries = 5;
            // Up to five builds looking for one that contains a special letter; if none does, the
            // last build is returned.
            while (tries-- > 0) {
                key = buildPassword(minLength);
                if (extraChars != null) {
                    if (!extraChars.matches(key))
                        continue;
                }
                break;
            }
            return key;
        }

        /**
         * The first character comes from startSet, then vowels at odd and consonants at even
         * positions, e.g. length 5 gives consonant, vowel, consonant, vowel, consonant.
         */
        private String alternatingChars(int len, boolean allowUpperCase) {
            if (len <= 0) return "";
            char[] chars = new char[len];
            final CharSet startSet = allowUpperCase ? upperConsonants : consonants;
            chars[0] = startSet.nextChar();

            for (int i = 1; i < len; i++)
                chars[i] = (i % 2 == 1 ? vowels : consonants).nextChar();

            return new String(chars);
        }
    }

    /**
     * Picks each character from a randomly drawn set, weighting sets by how often they appear in
     * charSets.
     */
    private class CharsetGenerator extends Generator {
        private ArrayList<CharSet> charSets = new ArrayList<CharSet>();

        public CharsetGenerator() {
            final boolean lc = isOptionChecked(1);
            // Lower case is added six times, so with lower, upper and digits checked eight entries
            // give lower 6/8, upper 1/8 and digits 1/8 per position.
            if (lc) new CharSet(lowerCaseLetters(), 6).addTo(charSets);

            boolean numeric = isOptionChecked(4);

            if (isOptionChecked(2)) {
                String cS=numeric ? excludeLetterO(upperCaseLetters()) : upperCaseLetters();
                // Upper case takes the heavy weight of 6 only when lower case is absent; with
                // digits on, capital O is left out.
                int occ=lc?1:6;

                new CharSet(cS, occ).addTo(charSets);
            }

            if (numeric) new CharSet("0123456789").addTo(charSets);

            if (isOptionChecked(8)) new CharSet("$%*()+-=%?/").addTo(charSets);

            // Minimum ists generierbar
            if (charSets.size() < 1) {
                new CharSet(lowerCaseLetters(), 6).addTo(charSets);
                new CharSet(excludeLetterO(upperCaseLetters()), 1).addTo(charSets);
                new CharSet("0123456789").addTo(charSets);
            }
        }

        @Override
        public String generate(int keyLen) {
            if (charSets.size() < 1) return "";
            char[] keyChars = new char[keyLen];

            for (int i = 0; i < keyLen; i++) {
                int n = random.nextInt(charSets.size());
                keyChars[i] = charSets.get(n).nextChar();
            }

            int cnt = 5;
            boolean allGood = false;
            // Up to five rounds: each set missing from the key overwrites one random position, and
            // repeats occur because an overwrite can remove another set's only character.
            while (!allGood && cnt-- > 0) {
                allGood = true;
                for (CharSet cs : charSets) {
                    if (cs.injectChar(keyChars)) allGood = false;
                }
            }

            return new String(keyChars);
        }
    }

    /**
     * Character pool plus a weight; count says how many list entries addTo creates.
     */
    private class CharSet {
        public final char[] chars;
        public int count;

        public CharSet(String code, int count) {
            this.chars = code.toCharArray();
            this.count = count;
        }

        public CharSet(String code) {
            this(code, 1);
        }

        public char nextChar() {
            return chars[random.nextInt(chars.length)];
        }

        /**
         * Adds this same instance count times, which is how the weights take effect.
         */
        public void addTo(ArrayList<CharSet> target) {
            for (int i = 0; i < count; i++)
                target.add(this);
        }

        /**
         * True if any character of text is in this set; runs in time proportional to text length
         * times set size.
         */
        private boolean containsAny(char[] text) {
            for (int i = 0; i < text.length; i++) {
                for (int j = 0; j < chars.length; j++) {
                    if (chars[j] == text[i])
                        return true;
                }
            }
            return false;
        }

        public boolean matches(String text) {
            if (StringUtils.isEmpty(text)) return false;
            return containsAny(text.toCharArray());
        }

        // puts a random char of this set into the text if none is there yet; true if it did
        public boolean injectChar(char[] charSet) {
            if (containsAny(charSet)) return false;

            // The position and the replacement character are both random, so an injection can
            // overwrite any character.
            int idx = random.nextInt(charSet.length);
            int jdx = random.nextInt(chars.length);
            charSet[idx] = this.chars[jdx];
            return true;
        }
    }

    /** The generator's request and result under the name some callers use: the same fields. */
    public static class GeneratorResult extends GeneratorState {
    }

    /**
     * Request and result fields keyed by name, with defaults: selection -1, doIt false, needB38
     * true.
     */
    public static class GeneratorState extends IntentArgs {
        public final StringField textSetting = new StringField("text");
        public final BooleanField singleLineSetting = new BooleanField("singleLine", false);
        public final IntField selectionStartSetting = new IntField("selectionStart", -1);
        public final IntField selectionEndSetting = new IntField("selectionEnd", -1);
        public final BooleanField doItSetting = new BooleanField("doIt", false);
        public final BooleanField needB38Setting = new BooleanField("needB38", true);

        public final StringField titleSetting = new StringField("title");

        /**
         * Stores the view's text and both selection ends.
         */
        public void captureView(TextView target) {
            if (target == null) return;
            textSetting.set(target.getText().toString());
            selectionStartSetting.set(target.getSelectionStart());
            selectionEndSetting.set(target.getSelectionEnd());
        }

        public void applyView(TextView target) {
            if (target == null) return;
            // Fresh starts get an empty field; restored ones get the saved text and selection.
            if (!restored) target.setText("");
            else {
                target.setText(textSetting.get());
                CharSequence txt = target.getText();

                int selStart = selectionStartSetting.get();
                int selEnd = selectionEndSetting.get();
                // Reversed ends are swapped and clamped to the text, e.g. saved 8..3 on 5
                // characters selects 3..5.
                if (txt instanceof Spannable && selStart >= 0 && selEnd >= 0) {
                    if (selStart > selEnd) {
                        int t = selStart;
                        selStart = selEnd;
                        selEnd = t;
                    }

                    selEnd = Math.min(selEnd, txt.length());
                    selStart = Math.min(selStart, selEnd);

                    Selection.setSelection((Spannable) txt, selStart, selEnd);
                }
            }
        }
    }
}
