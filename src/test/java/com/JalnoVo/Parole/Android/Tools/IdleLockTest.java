package com.JalnoVo.Parole.Android.Tools;

import static org.junit.Assert.assertFalse;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.Android.ExecutionMode;

/** While an IdleLock blocks, the open file's scheduler holds back idle work; it runs once the lock is released. */
@RunWith(RobolectricTestRunner.class)
public class IdleLockTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        ShellVault.close();
    }

    @Test
    public void idleWorkWaitsForTheLock() throws Exception {
        ShellVault.open(tmp.getRoot(), "idle");
        IdleLock lock = new IdleLock();
        lock.setBlocking(true);
        AtomicBoolean ran = new AtomicBoolean();
        new ScheduledTask(ExecutionMode.BackgroundIdle) {
            @Override
            protected void doWork() {
                ran.set(true);
            }
        }.attach();
        Thread.sleep(300);
        assertFalse("held back", ran.get());

        lock.setBlocking(false);
        ShellVault.waitFor("idle work ran", ran::get);
    }
}
