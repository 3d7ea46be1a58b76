package com.rennono.CockatielSoundsOffline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on the Robolectric host and prints what the screen shows, before and after a
 * tap on the first sound.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() {
        AppHost host = new AppHost();
        host.start();
        System.out.println(host.describe());
        host.tapRow(0);
        System.out.println(host.describe());
    }
}
