package com.JalnoVo.Android.Tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.JalnoVo.Android.Tools.analytics.AnalyticsLogger;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import util.core.AppLog;

@RunWith(RobolectricTestRunner.class)
public class ToolsServicesTest {
    @After
    public void tearDown() {
        MessagingService.tokenListener = null;
        AppLog.listener = null;
    }

    @Test
    public void pushDataGoesToTheHandlerOfItsKeyAndTokensToTheListener() {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        final List<String> got = new ArrayList<>();
        MessagingService.registerHandler("sync", (context, message) -> got.add("sync:" + message));
        MessagingService.registerHandler("failing", (context, message) -> {
            throw new IllegalStateException("broken handler");
        });
        Map<String, String> data = new HashMap<>();
        data.put("sync", "vault-7");
        data.put("failing", "x");
        data.put("other", "ignored");
        service.onMessageReceived(new RemoteMessage("server", data, "body"));
        assertEquals(List.of("sync:vault-7"), got);

        final List<String> tokens = new ArrayList<>();
        MessagingService.tokenListener = tokens::add;
        service.onNewToken("token-1");
        MessagingService.refreshToken(true);
        assertEquals(2, tokens.size());
        assertEquals("token-1", tokens.get(0));
        assertNotNull(tokens.get(1));
    }

    @Test
    public void analyticsEventsAndWarningsReachTheStandIns() {
        Context context = RuntimeEnvironment.getApplication();
        Bundle params = new Bundle();
        params.putString("screen", "main");
        AnalyticsLogger.logEvent(context, "opened", params);
        AnalyticsLogger.logEvent(context, "closed", null);
        List<ShadowLog.LogItem> events = ShadowLog.getLogsForTag("FirebaseAnalytics");
        assertEquals(2, events.size());
        assertEquals("opened screen=main", events.get(0).msg);
        assertEquals("closed", events.get(1).msg);

        AppLog.listener = new CrashlyticsLogListener();
        IllegalStateException error = new IllegalStateException("boom");
        AppLog.warnWithListener("Sync", "failed", error);
        AppLog.warnWithListener("Sync", "only a message");
        List<ShadowLog.LogItem> reports = ShadowLog.getLogsForTag("Crashlytics");
        assertEquals(2, reports.size());
        assertSame(error, reports.get(0).throwable);
        assertEquals(Log.INFO, reports.get(1).type);
        assertTrue(reports.get(1).msg.contains("only a message"));
    }
}
