package com.JalnoVo.Parole.Android.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.FileTestSupport;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Parole.Android.ParoleActivity;
import com.JalnoVo.Parole.Android.ParoleSettings;
import com.JalnoVo.Video.R;

/**
 * A new recovery token of a file goes to the master file (as the token screen hands it on), and
 * the recovery screen of the file lists it from there.
 */
@RunWith(RobolectricTestRunner.class)
public class RecoverTokenTest {

    @Before
    @After
    public void reset() {
        FileTestSupport.reset();
    }

    @Test
    public void masterKeepsTheRecoveryTokenForTheRecoveryScreen() throws Exception {
        File master = FileTestSupport.vault("master", null);
        File replica = FileTestSupport.vault("replica", null);
        SyncVault open = FileTestSupport.open(replica, null);
        ParoleSettings.instance.masterFile.setValue(master.getAbsolutePath());
        FileTestSupport.publish(open, "https://sync.example/");

        assertTrue(new ParoleActivity.MasterSync().addRecoverToken("recover-1"));
        assertFalse(new ParoleActivity.MasterSync().addRecoverToken("recover-1"));

        ActivityRecoverReplik screen = FileTestSupport.start(ActivityRecoverReplik.class, new Intent());
        assertFalse(screen.isFinishing());
        ViewGroup rows = screen.findViewById(R.id.arr_masterToken);
        assertEquals(1, rows.getChildCount());
        TextView token = rows.getChildAt(0).findViewById(R.id.mtl_token);
        assertEquals("recover-1", token.getText().toString());

        // the token screen lists it too
        ActivityUseReplToken use = FileTestSupport.start(ActivityUseReplToken.class, new Intent());
        assertEquals(1, ((ListView) use.findViewById(R.id.aurt_tokenList)).getAdapter().getCount());
    }
}
