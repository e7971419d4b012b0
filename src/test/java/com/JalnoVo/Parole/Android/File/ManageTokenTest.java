package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.hydrate.Timestamp;
import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.RecordStore;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** The token screen lists the file's tokens; pruning drops those that expired. */
@RunWith(RobolectricTestRunner.class)
public class ManageTokenTest {

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    @Test
    public void expiredTokensArePruned() throws Exception {
        SyncVault vault = FileTestSupport.open(FileTestSupport.vault("tokens", null), null);
        FileTestSupport.publish(vault, "https://sync.example/");
        RecordStore records = vault.getRecordStore();
        assertTrue(records.addRecord((byte) 1, "valid-token", Timestamp.MAX, 3));
        assertTrue(records.addRecord((byte) 1, "old-token", Timestamp.fromMillis(System.currentTimeMillis() - 60000), 3));

        ActivityManageToken screen = FileTestSupport.start(ActivityManageToken.class, new Intent());
        ListView list = screen.findViewById(R.id.amt_tokenList);
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(shadowOf(screen).clickMenuItem(R.id.menuItem_token_clearExpired));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("valid-token", records.getEntries().get(0).syncRecord().getName());
    }
}
