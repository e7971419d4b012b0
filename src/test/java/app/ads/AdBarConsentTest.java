package app.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.JalnoVo.Android.Widget.InfoBar;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The info bar fills its slots with ad blocks; with consent still unknown the consent form opens,
 * and the choice made there releases the ad requests, which carry the non-personalized extra and
 * bring no ad (the in-house image stays).
 */
@RunWith(RobolectricTestRunner.class)
public class AdBarConsentTest {

    @Test
    public void consentChoiceReleasesAdRequests() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InfoBar bar = new InfoBar(activity, null, 0);
        activity.setContentView(bar);
        final boolean[] reset = new boolean[1];
        AdBannerController controller = new AdBannerController(activity, new InfoBar.InfoBarCallback() {
            public boolean isDone() { return false; }
            public boolean isBusy() { return true; }
            public void reset() { reset[0] = true; }
        });
        bar.setOnSlotsChangedListener(controller);
        bar.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 700, 50);
        assertEquals(2, bar.getChildCount());
        AdView adView = bar.getChildAt(0).findViewById(com.JalnoVo.Video.R.id.adView);

        // the consent status arrives, then the form opens shortly after the first block shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(form);
        assertNull(adView.getLastRequest());

        ListView choices = form.getListView();
        assertEquals(2, choices.getCount());
        shadowOf(choices).performItemClick(1); // non-personalized
        shadowOf(Looper.getMainLooper()).idle();

        AdRequest request = adView.getLastRequest();
        assertNotNull(request);
        assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
        assertNotNull(((AdView) bar.getChildAt(1).findViewById(com.JalnoVo.Video.R.id.adView)).getLastRequest());
        // no ad is served: the in-house image stays
        assertEquals(View.VISIBLE,
                bar.getChildAt(0).findViewById(com.JalnoVo.Video.R.id.adInhouse).getVisibility());
        assertFalse(reset[0]);
        assertTrue(request.getTestDevices().size() > 0);
    }
}
