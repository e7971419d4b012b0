package com.JalnoVo.Parole.Plugin.Trust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrustDtoTest {

    @Test
    public void statesTravelThroughABundle() {
        ErrorState error = new ErrorState();
        assertTrue(error.error.get());
        error.msg.set("choked");
        error.what.set(3);
        error.error.set(false);
        ErrorState back = new ErrorState();
        back.restoreFrom(error.toBundle());
        assertEquals("choked", back.msg.get());
        assertEquals(Integer.valueOf(3), back.what.get());
        assertFalse(back.error.get());

        SyncStatus status = new SyncStatus();
        status.syncing.set(true);
        status.next.set(42L);
        Bundle bundle = status.toBundle();
        SyncStatus read = new SyncStatus();
        read.restoreFrom(bundle);
        assertTrue(read.syncing.get());
        assertEquals(Long.valueOf(42L), read.next.get());
        assertEquals(Integer.valueOf(0), read.networkLevel.get());
    }
}
