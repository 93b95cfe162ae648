/*
 * Drives the app from a plain JUnit run under Robolectric. The steps run in a fixed order. The
 * server comes up first. The network is then set to Wi-Fi and the app's metered state refreshed.
 * After that, one intent is chosen from system properties and its activity is built and set up.
 * The results are read only after the main looper has been idled: any follow-on activity and the
 * shown texts are printed, and the decor view is drawn to a PNG.
 */
package com.alrotra.in;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrotra.in.g.NetworkUtils;
import com.alrotra.stub.server.StoreServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The launcher: starts the server stand-in, lets Robolectric create the application from the manifest,
 * resolves -Dstart.uri or -Dstart.action through the app's own intent filters (default: the launcher),
 * runs the main looper for -Dstart.seconds, prints the visible texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StoreServer.ensureStarted();
        // The device is on Wi-Fi, as the app's start would have found it (images load off metered networks).
        HomeScreens.useWifi();
        // Runs after useWifi so the state it reads is the Wi-Fi one, and before the activity is
        // built so the app starts with it.
        NetworkUtils.updateMeteredState(RuntimeEnvironment.getApplication());
        // Each property is empty when not given, and the checks below treat empty as unset.
        String uri = System.getProperty("start.uri", "");
        String action = System.getProperty("start.action", "");
        String seconds = System.getProperty("start.seconds", "");
        Intent intent;
        // A URI wins over an action: when both start.uri and start.action are given, only the URI
        // is used, as an ACTION_VIEW intent.
        if (!uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        } else if (!action.isEmpty()) {
            intent = new Intent(action);
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        Activity activity = HomeScreens.build(intent).setup().get();
        System.out.println("started " + activity.getClass().getName() + " for " + intent);
        // Seconds become milliseconds as a long: unset gives 5000 and "12" gives 12000. A value
        // that is not a whole number throws NumberFormatException and ends the run.
        HomeScreens.idleFor(1000L * (seconds.isEmpty() ? 5 : Integer.parseInt(seconds)));
        // Only the first activity that the started one launched is reported.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            System.out.println("started next: " + next);
        }
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // A window that was never laid out has zero size. It is then drawn at 480 by 800, since
        // createBitmap rejects a zero width or height.
        int w = root.getWidth() > 0 ? root.getWidth() : 480;
        int h = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        // Creates the target folder when it is missing, so the stream can open.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("screen written to " + out.getAbsolutePath());
    }

    /**
     * Walks the tree depth first in child order. A view that is not shown returns at once, so none
     * of its descendants are printed either.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println("text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
