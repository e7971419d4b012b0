package com.JalnoVo.Android.Widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class WidgetPanelsTest {

    private Activity activity;
    private Context context;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        context = new ContextThemeWrapper(activity, StyleIds.TerraTheme);
    }

    /** A child whose content is as large as its layout params say (like a wrapped text). */
    private static View child(Context c, ViewGroup parent, ViewGroup.LayoutParams lp) {
        View v = new View(c) {
            @Override
            protected void onMeasure(int w, int h) {
                setMeasuredDimension(resolveSize(Math.max(0, lp.width), w), resolveSize(Math.max(0, lp.height), h));
            }
        };
        parent.addView(v, lp);
        return v;
    }

    private static void layout(View v, int wSpec, int hSpec) {
        v.measure(wSpec, hSpec);
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }

    private static int exactly(int px) {
        return View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY);
    }

    private static int atMost(int px) {
        return View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.AT_MOST);
    }

    @Test
    public void maxSizePanelCentersItsChildWithinTheMaximum() {
        MaxSizePanel panel = new MaxSizePanel(context);
        View c = child(context, panel, new ViewGroup.MarginLayoutParams(-1, -1));
        panel.setMaxWidth(400);
        panel.measure(exactly(1000), exactly(300));
        assertEquals(400, panel.getMeasuredWidth());
        panel.layout(0, 0, 1000, 300);
        assertEquals(300, c.getLeft());
        assertEquals(400, c.getWidth());
        assertEquals(300, c.getHeight());
    }

    @Test
    public void shrinkPanelShrinksTheShrinkableChild() {
        ShrinkPanel panel = new ShrinkPanel(context);
        View fixed = child(context, panel, new ShrinkPanel.ShrinkLayoutParams(300, 50));
        View shrinking = child(context, panel, new ShrinkPanel.ShrinkLayoutParams(400, 50, 0f, true, 100));
        layout(panel, exactly(500), exactly(50));
        assertEquals(300, fixed.getWidth());
        assertEquals(300, shrinking.getLeft());
        assertEquals(200, shrinking.getWidth());
    }

    @Test
    public void wrapPanelWrapsChildrenOntoTheNextLine() {
        WrapPanel panel = new WrapPanel(context);
        View a = child(context, panel, new ViewGroup.MarginLayoutParams(120, 40));
        View b = child(context, panel, new ViewGroup.MarginLayoutParams(120, 40));
        View c = child(context, panel, new ViewGroup.MarginLayoutParams(120, 40));
        layout(panel, exactly(300), atMost(1000));
        assertEquals(0, a.getTop());
        assertEquals(120, b.getLeft());
        assertEquals(0, b.getTop());
        assertEquals(0, c.getLeft());
        assertEquals(40, c.getTop());
        assertEquals(80, panel.getMeasuredHeight());
    }

    @Test
    public void wrapPanelKeepsTheMarginsOfTheChildThatWraps() {
        WrapPanel panel = new WrapPanel(context);
        View[] views = new View[3];
        for (int i = 0; i < views.length; i++) {
            WrapPanel.WrapLayoutParams lp = new WrapPanel.WrapLayoutParams(120, 40);
            lp.setMargins(10, 10, 10, 10);
            views[i] = child(context, panel, lp);
        }
        layout(panel, exactly(300), atMost(1000));
        assertEquals(10, views[2].getLeft());
        assertEquals(70, views[2].getTop());
        // two lines of 60 px: each child with its margins
        assertEquals(120, panel.getMeasuredHeight());
    }

    @Test
    public void shrinkPanelPlacesItsChildrenInsideItsPadding() {
        ShrinkPanel panel = new ShrinkPanel(context);
        panel.setPadding(20, 5, 20, 5);
        View first = child(context, panel, new ShrinkPanel.ShrinkLayoutParams(300, 40));
        View second = child(context, panel, new ShrinkPanel.ShrinkLayoutParams(100, 40));
        layout(panel, exactly(500), exactly(50));
        assertEquals(20, first.getLeft());
        assertEquals(5, first.getTop());
        assertEquals(320, second.getLeft());
    }

    @Test
    public void scrollIndicatorDrawsItsBandAtTheTopEdge() {
        // the default edge (top), never set, with a positive value draws its gradient band
        ScrollIndicator indicator = new ScrollIndicator(context, null);
        indicator.setSize(20);
        indicator.setValue(10);
        layout(indicator, exactly(200), exactly(100));
        indicator.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrollIndicatorDrawsItsEdgeDrawableForANegativeValue() {
        // a negative value draws the edge drawable given in the view's attributes, over half its amount
        ScrollIndicator indicator = new ScrollIndicator(context, Robolectric.buildAttributeSet()
                .addAttribute(AttrIds.magneticGlowTop, "@android:color/white").build());
        indicator.setSize(20);
        indicator.setValue(-20);
        layout(indicator, exactly(200), exactly(100));
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        indicator.draw(new Canvas(bitmap));
        assertEquals(0xffffffff, bitmap.getPixel(100, 5));
        assertEquals(0, bitmap.getPixel(100, 15));
    }

    @Test
    public void cropPanelShowsTheUncroppedFraction() {
        CropPanel panel = new CropPanel(context);
        View c = child(context, panel, new ViewGroup.LayoutParams(200, 100));
        panel.setCropLeft(0.5f, false);
        layout(panel, atMost(1000), atMost(1000));
        assertEquals(0.5f, panel.getCropLeft(), 0f);
        assertEquals(100, panel.getMeasuredWidth());
        assertEquals(-100, c.getLeft());
        assertEquals(200, c.getWidth());

        // an animated crop reports its target at once and reaches it over time
        panel.setCropBottom(0.5f, true);
        assertEquals(0.5f, panel.getCropBottom(), 0f);
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(1));
        layout(panel, atMost(1000), atMost(1000));
        assertEquals(50, panel.getMeasuredHeight());
    }

    @Test
    public void marketLinkOpensTheStorePage() {
        MarketLink link = new MarketLink(activity);
        link.setPackage("org.example.app");
        int[] launched = new int[1];
        link.setResultListener(new MarketLink.ResultListener() {
            @Override public void onIconUnavailable() { }
            @Override public void onLaunch() { launched[0]++; }
            @Override public void onLaunchFailed() { }
        });
        link.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(Uri.parse("market://details?id=org.example.app"), started.intent.getData());
        assertEquals(1, launched[0]);
        assertTrue(link.getDetails().endsWith("org.example.app"));
    }
}
