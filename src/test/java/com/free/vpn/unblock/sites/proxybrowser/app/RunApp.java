package com.free.vpn.unblock.sites.proxybrowser.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's host here (README, "Start"): sets the preferences as a user does, launches the
 * launcher activity and serves for -Dseconds, printing the status text each time it changes.
 * Not a test: run it alone with -Dtest=RunApp.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void serve() throws InterruptedException {
        // Without -Dport, Integer.getInteger gives null and unboxing it throws, so -Dport is
        // required.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("host", System.getProperty("host"))
                .putInt("port", Integer.getInteger("port"))
                .putString("username", System.getProperty("username", ""))
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        String shown = "";
        // Serves for 60 seconds when -Dseconds is not given.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
        while (System.currentTimeMillis() < end) {
            // Posted status messages reach the view only when the main looper is idled here.
            shadowOf(Looper.getMainLooper()).idle();
            // Prints only on a change, so a repeated status prints once.
            if (!shown.contentEquals(status.getText())) {
                shown = status.getText().toString();
                System.out.println("Status: " + shown);
            }
            Thread.sleep(100);
        }
    }
}
