package com.JalnoVo.Parole.Android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import com.JalnoVo.Parole.Knoten;
import com.JalnoVo.Parole.Placement;
import com.JalnoVo.Parole.ShellVault;
import com.JalnoVo.Parole.SyncVault;
import com.JalnoVo.Video.R;

/** A node's icon: its own picture, else the icon of its icon type; a picture that does not decode falls back to that too. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NodeIconTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void close() {
        ShellVault.close();
    }

    @Test
    public void pictureOrTypeIconIsShown() {
        SyncVault vault = ShellVault.open(tmp.getRoot(), "icons");
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());

        Knoten pictured = new Knoten(vault.getRoot(), Placement.Hinten);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        pictured.setIcon(png.toByteArray());
        assertTrue(IconCache.bind(pictured, view));
        assertEquals(6, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

        Knoten broken = new Knoten(vault.getRoot(), Placement.Hinten);
        broken.setIconType((byte) 1);
        broken.setIcon(new byte[] { 1, 2, 3 });
        assertTrue(IconCache.bind(broken, view));
        assertEquals(R.drawable.transparent_thumb, shadowOf(view.getDrawable()).getCreatedFromResId());

        Knoten plain = new Knoten(vault.getRoot(), Placement.Hinten);
        assertFalse(IconCache.bind(plain, view));
        assertTrue(IconCache.bindIcon(plain, view));
        assertEquals(R.drawable.unknown_folder, shadowOf(view.getDrawable()).getCreatedFromResId());
    }
}
