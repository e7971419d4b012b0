package com.JalnoVo.Parole.Android.Unlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

/** The password generator as the edit screens start it (request 1212 with a GeneratorState). */
@RunWith(RobolectricTestRunner.class)
public class PasswordGeneratorTest {

    @Before
    public void loadSettings() {
        ParoleSettings.instance.attach(RuntimeEnvironment.getApplication());
        ParoleSettings.instance.load();
    }

    private static Intent request(boolean doIt) {
        ParoleSettings.instance.save();
        ActivityPasswordGenerator.GeneratorState state = new ActivityPasswordGenerator.GeneratorResult();
        state.doItSetting.set(doIt);
        state.needB38Setting.set(false);
        Intent intent = new Intent();
        state.writeTo(intent);
        return intent;
    }

    private static String result(Activity activity) {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        ActivityPasswordGenerator.GeneratorState answer = new ActivityPasswordGenerator.GeneratorResult();
        answer.readFrom(shadowOf(activity).getResultIntent());
        return answer.textSetting.get();
    }

    @Test
    public void doItReturnsOnePasswordOfTheStoredLengthAndClasses() {
        ParoleSettings.instance.pwdGenLength.setValue(9);
        ParoleSettings.instance.pwdGenFlags.setValue(0x04);    // digits only
        ActivityPasswordGenerator generator = Robolectric.buildActivity(ActivityPasswordGenerator.class, request(true)).setup().get();
        assertTrue(generator.isFinishing());
        String password = result(generator);
        assertTrue(password, password.matches("[0-9]{9}"));
    }

    @Test
    public void generateHonoursLengthBoundsAndClassesAndIsReturnedOnBack() {
        ParoleSettings.instance.pwdGenLength.setValue(2);      // below the least length 4
        ParoleSettings.instance.pwdGenFlags.setValue(0x02);    // upper case only
        ActivityPasswordGenerator generator = Robolectric.buildActivity(ActivityPasswordGenerator.class, request(false)).setup().get();
        EditText text = generator.findViewById(R.id.pwg_text);
        generator.findViewById(R.id.pwg_btnGenerate).performClick();
        assertTrue(text.getText().toString(), text.getText().toString().matches("[A-Z]{4}"));

        // no class checked: nothing can be generated
        ((android.widget.CompoundButton) generator.findViewById(R.id.pwg_chkUpper)).setChecked(false);
        assertFalse(generator.findViewById(R.id.pwg_btnGenerate).isEnabled());

        // pronounceable lower case words of the longest length
        ((android.widget.CompoundButton) generator.findViewById(R.id.pwg_chkLower)).setChecked(true);
        ((android.widget.CompoundButton) generator.findViewById(R.id.pwg_chkPronounce)).setChecked(true);
        ((com.JalnoVo.Android.Widget.ValueSelector) generator.findViewById(R.id.pwg_length)).setValue(16);
        text.setText("");
        generator.findViewById(R.id.pwg_btnGenerate).performClick();
        String word = text.getText().toString();
        assertTrue(word, word.matches("[a-z]{20}"));

        generator.onBackPressed();
        assertEquals(word, result(generator));
    }
}
