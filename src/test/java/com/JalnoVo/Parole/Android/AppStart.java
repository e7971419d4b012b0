package com.JalnoVo.Parole.Android;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import syncserver.SyncServer;

/**
 * The start command (README), not a test: starts the sync server's stand-in, points the app's sync
 * server setting at it (after the settings were loaded, and saved, so later loads keep it), then starts the app under Robolectric as a phone's launcher does and
 * follows the screens that the app starts from there. Each screen reached is written to
 * target/start/: a PNG of its window and the texts of its views (also printed).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        out.mkdirs();
        SyncServer server = FromStart.server(new File(out, "server")); // settings loaded first, then set and saved
        try {
            Application app = RuntimeEnvironment.getApplication();
            System.out.println("sync server stand-in: " + server.getAddress());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int screen = 1; (intent != null) && (screen <= 6); screen++) {
                Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                Activity activity = Robolectric.buildActivity(type, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                write(out, screen, activity);
                shadowOf(Looper.getMainLooper()).idle(); // what the drawing posted (ActivityMain's next screen)
                intent = shadowOf(activity).getNextStartedActivity();
                while ((intent != null) && (intent.getComponent() == null))
                    intent = shadowOf(activity).getNextStartedActivity();
            }
            System.out.println("sync server setting at the end: " + ParoleSettings.instance.syncServer.getValue());
        } finally {
            server.stop();
        }
    }

    private static void write(File out, int screen, Activity activity) throws Exception {
        String name = screen + "-" + activity.getClass().getSimpleName();
        View root = activity.getWindow().getDecorView();
        int width = 1080, height = 1920;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("screen " + name + (activity.isFinishing() ? " (finishing)" : "") + ":\n" + texts);
        try (PrintWriter txt = new PrintWriter(new File(out, name + ".txt"), StandardCharsets.UTF_8)) {
            txt.print(texts);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0))
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
