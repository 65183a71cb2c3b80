/*
 * Starts the stub server, points the application at its base URL, then builds the launcher
 * activity from the package manager's launch intent. Each activity that starts another and
 * finishes itself is replaced by the one it started, and the last screen's class and visible texts
 * are printed. The server is stopped in a finally block, so a failing launch still frees it.
 */
package com.pribenia.clc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribenia.clc.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * The README's start command (mvn -B test -Dtest=StartProgram): starts the server replacement,
 * points the app at it, launches the manifest's launcher activity from a fresh install as Android
 * would, follows the screens it opens and prints the screen it lands on with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        try {
            Context ctx = RuntimeEnvironment.getApplication();
            StubServer.App.point(ctx, server.baseUrl());
            System.out.println("Server replacement: " + server.baseUrl());
            // getLaunchIntentForPackage returns null when the manifest declares no launcher
            // activity, and launch would then fail on the null intent.
            Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
            Activity activity = launch(intent);
            System.out.println("Launched: " + activity.getClass().getSimpleName());
            Intent next;
            // getNextStartedActivity consumes the intent even when the activity is not finishing.
            // The loop therefore stops on the first screen that opens another without closing
            // itself, or that opens none.
            while ((next = Shadows.shadowOf(activity).getNextStartedActivity()) != null
                    && activity.isFinishing()) {
                activity = launch(next);
                System.out.println("Opened: " + activity.getClass().getSimpleName());
            }
            System.out.println("Landed on: " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded by the name of the intent's component, so an intent without an
        // explicit component fails here on a null getComponent.
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void printTexts(View view) {
        // Hidden or gone views are skipped with their whole subtree, so only what the user sees is
        // printed, depth first in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
