/*
 * Runs the app's start under Robolectric. It opens Loading with the launcher intent for the
 * package and prints its visible texts, waits 3.5 s of real time, then asks the application's
 * shadow for the next started activity, opens that class and prints it too. The print helpers walk
 * the view tree depth first, skip anything not visible, and print each non-empty text.
 */
package com.nortatra.mandalascan;

import static com.nortatra.mandalascan.Screens.*;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start in its host, Robolectric (run by name: mvn -q test -Dtest=AppStart): the
 * launcher opens Loading, the splash runs out, and the screen it opens is printed with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity splash = open(Loading.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        print(splash);
        // The wait is wall-clock time; the next started activity is read only afterwards, so the
        // splash has to start its successor within these 3.5 s.
        Thread.sleep(3500);
        android.content.Intent next = org.robolectric.Shadows.shadowOf(
                org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The target class is resolved by name from the intent's component and then opened with
        // that same intent, so its extras reach it.
        print(open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next));
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View v) {
        // An invisible or gone view is skipped with all of its children.
        if (v.getVisibility() != View.VISIBLE) return;
        // Buttons and edit fields count as well, because they are TextViews; an empty text prints
        // nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("   " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
