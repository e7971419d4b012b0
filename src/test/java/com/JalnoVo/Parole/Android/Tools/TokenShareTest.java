package com.JalnoVo.Parole.Android.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.Timestamp;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.ShellVault;

/** A token is shared as text through the chooser: a sync token with its validity and the current file in the subject. */
@RunWith(RobolectricTestRunner.class)
public class TokenShareTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        ShellVault.close();
    }

    private static Intent shared(Activity screen) {
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void tokensAreSharedByType() {
        ShellVault.open(tmp.getRoot(), "Family");
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        TokenShareHelper helper = new TokenShareHelper(screen);

        assertTrue(helper.shareTransaction(new RecordStore.StoredRecord((byte) 1, "ABCD-EFGH", Timestamp.MAX, Integer.MAX_VALUE)));
        Intent send = shared(screen);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Sync token: ABCD-EFGH\nValid without limit", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Replica token for Family", send.getStringExtra(Intent.EXTRA_SUBJECT));

        assertTrue("type 0: the bare token", helper.share("WXYZ", (byte) 0, Timestamp.MAX));
        send = shared(screen);
        assertEquals("WXYZ", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(send.getStringExtra(Intent.EXTRA_SUBJECT));

        assertFalse("unknown type", helper.share("WXYZ", (byte) 7, Timestamp.MAX));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
