package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ContextThemeWrapper;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetAutoSizeTextTest {

    private static String drawAt(AutoSizeText text, int width) {
        String[] overflow = new String[1];
        text.setOverflow(rest -> overflow[0] = rest.toString());
        text.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        text.layout(0, 0, width, 40);
        text.draw(new Canvas(Bitmap.createBitmap(Math.max(1, width), 40, Bitmap.Config.ARGB_8888)));
        text.setOverflow(null);
        return overflow[0];
    }

    @Test
    public void textThatDoesNotFitOverflows() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoSizeText wide = new AutoSizeText(new ContextThemeWrapper(activity, StyleIds.TerraTheme), null);
        wide.setText("hello world again");
        assertEquals("", drawAt(wide, 5000));

        AutoSizeText narrow = new AutoSizeText(new ContextThemeWrapper(activity, StyleIds.TerraTheme), null);
        narrow.setText("hello world again");
        // not even one letter fits: the first is shown, the rest overflows
        assertEquals("ello world again", drawAt(narrow, 1));
    }

    @Test
    public void wrappedTextStaysWithinTheWidthOffered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AutoSizeText text = new AutoSizeText(new ContextThemeWrapper(activity, StyleIds.TerraTheme), null);
        text.setText("hello world again");
        text.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        assertEquals(20, text.getMeasuredWidth());
    }
}
