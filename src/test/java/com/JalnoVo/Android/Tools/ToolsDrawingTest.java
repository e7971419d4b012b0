package com.JalnoVo.Android.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class ToolsDrawingTest {
    private static int colorOf(LayerDrawable layers, int i) {
        return ((ShapeDrawable) layers.getDrawable(i)).getPaint().getColor();
    }

    @Test
    public void avatarIsARingInTheStyleColourAroundAPaletteDiscWithTheInitial() {
        AvatarDrawable anna = new AvatarDrawable(100);
        anna.setName("anna", AvatarDrawable.AvatarStyle.EmailDirekt);
        LayerDrawable layers = (LayerDrawable) anna.buildAvatar();
        assertEquals(3, layers.getNumberOfLayers());
        assertEquals(0xffff5252, colorOf(layers, 0));
        int disc = colorOf(layers, 1);
        assertEquals(255, Color.alpha(disc));
        assertNotEquals(0xffff5252, disc);

        // the verified style takes the disc's palette colour for its ring
        AvatarDrawable verified = new AvatarDrawable(100);
        verified.setName("ANNA ", AvatarDrawable.AvatarStyle.KeypaVerified);
        LayerDrawable v = (LayerDrawable) verified.buildAvatar();
        assertEquals(disc, colorOf(v, 1));
        assertEquals(disc, colorOf(v, 0));

        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        layers.getDrawable(2).draw(canvas);
        ShadowCanvas.TextHistoryEvent letter = shadowOf(canvas).getDrawnTextEvent(0);
        assertEquals("A", letter.text.toString());
        assertEquals(Color.WHITE, letter.paint.getColor());
        assertEquals(50f, letter.x, 0.01f);

        AvatarDrawable blank = new AvatarDrawable(100);
        blank.setName("   ", AvatarDrawable.AvatarStyle.Keypa);
        assertEquals(2, ((LayerDrawable) blank.buildAvatar()).getNumberOfLayers());
        assertEquals(AvatarDrawable.STATE_COLORS[0], ((ShapeDrawable) blank.buildRingDrawable()).getPaint().getColor());
    }
}
