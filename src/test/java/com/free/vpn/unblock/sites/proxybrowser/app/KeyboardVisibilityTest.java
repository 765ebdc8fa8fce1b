/*
 * Checks on Robolectric that MainActivity hides its status view when the window's height shrinks
 * at a steady width, and shows it again when the height grows. Changing qualifiers resizes the
 * window, and each dispatchOnGlobalLayout call runs the registered listener.
 */
package com.free.vpn.unblock.sites.proxybrowser.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h470dp")
public class KeyboardVisibilityTest {
    @Test
    public void hidesTheStatusWhileTheKeyboardIsUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        View status = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        ViewTreeObserver observer = root.getViewTreeObserver();
        // The first layout only records the 320dp by 470dp frame, so the status stays visible.
        observer.dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, status.getVisibility());

        // A height drop from 470dp to 300dp at the same 320dp width reads as the keyboard opening.
        RuntimeEnvironment.setQualifiers("w320dp-h300dp");
        observer.dispatchOnGlobalLayout();
        assertEquals(View.GONE, status.getVisibility());

        // a new width: no call, though the frame got taller
        RuntimeEnvironment.setQualifiers("w400dp-h470dp");
        observer.dispatchOnGlobalLayout();
        assertEquals(View.GONE, status.getVisibility());

        // With the width now steady at 400dp, a height rise from 470dp to 600dp counts as the
        // keyboard closing.
        RuntimeEnvironment.setQualifiers("w400dp-h600dp");
        observer.dispatchOnGlobalLayout();
        assertEquals(View.VISIBLE, status.getVisibility());
    }
}
