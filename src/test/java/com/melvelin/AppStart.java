/*
 * Walks the app from its splash screen through each screen it opens, printing every class it
 * reaches. Each round runs the main looper in 50 ms steps for up to 10 s, until the current screen
 * starts another activity. Meanwhile a login form, if one was asked for, is filled and submitted
 * once, and a showing dialog that holds tv_institution is confirmed. The next screen is then built
 * from the recorded intent. The walk stops at a screen that starts nothing.
 */
package com.melvelin;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import com.melvelin.activity.Activity_HorizontalSplash;
import com.melvelin.callcar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README, start.sh): MyApplication and the launcher activity in Robolectric, with the app's
 * settings pointing at the stand-in backend; follows the screens the app opens and prints each one.
 * With -Dlogin=licence/phone/password it accepts the privacy notice and logs in as a driver would.
 * Not part of the test run (pom.xml excludes it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        StubBackend.pointAppAtStub();
        Activity screen = Robolectric.buildActivity(Activity_HorizontalSplash.class).setup().get();
        String login = System.getProperty("login", "");
        while (true) {
            System.out.println("screen: " + screen.getClass().getName());
            final Activity current = screen;
            long end = System.currentTimeMillis() + 10000;
            while (shadowOf(current).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                // idleFor moves Robolectric's looper clock so delayed posts run, and the real
                // sleep gives background threads, such as network replies, time to finish.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            // Login is only tried when the wait found no next screen and the current one has
            // bt_login. login is cleared afterwards, so the form is filled once.
            if (shadowOf(current).peekNextStartedActivity() == null && !login.isEmpty()
                    && current.findViewById(R.id.bt_login) != null) {
                // Expects licence/phone/password; with fewer than three parts the array lookups
                // below throw.
                String[] parts = login.split("/");
                if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                    ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
                }
                ((EditText) current.findViewById(R.id.et_taxilicense)).setText(parts[0]);
                ((EditText) current.findViewById(R.id.et_username)).setText(parts[1]);
                ((EditText) current.findViewById(R.id.et_password)).setText(parts[2]);
                ((CheckBox) current.findViewById(R.id.cb_agree)).setChecked(true);
                current.findViewById(R.id.bt_login).performClick();
                login = "";
                continue;
            }
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                System.out.println("dialog showing on " + current.getClass().getSimpleName());
                if (ShadowDialog.getLatestDialog().findViewById(R.id.tv_institution) != null) {
                    ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
                    continue;
                }
            }
            // Unlike the peek above, this takes the intent off Robolectric's queue, so it is not
            // seen again.
            Intent next = shadowOf(current).getNextStartedActivity();
            if (next == null || next.getComponent() == null) {
                System.out.println("reached: " + current.getClass().getName());
                return;
            }
            // The screen is built with the intent itself, so its extras reach the next screen.
            screen = (Activity) Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }
}
