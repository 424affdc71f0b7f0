package com.lantezo.app;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as its launcher does, in Robolectric, against the backend stand-in (started by
 * TestSupport on lantezo.port): RouterActivity shows the splash, routes on, and the screen it
 * opens is started and named. Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test public void launch() {
        System.out.println("Backend stand-in on " + Net.BASE);
        Activity router = TestSupport.start(RouterActivity.class);
        TestSupport.idleMs(1500);
        Class<?> next = TestSupport.nextScreen(router);
        @SuppressWarnings("unchecked")
        Activity screen = TestSupport.start((Class<? extends Activity>) next);
        System.out.println("Screen opened: " + screen.getClass().getSimpleName());
    }
}
