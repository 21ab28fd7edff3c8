package com.lornevan.table;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start under Robolectric (not a test; the plain test command leaves it out): one page
 * call from -Dcall="SERVICE ACTION JSON-ARGS" through Cordova's bridge, printing every message
 * that the bridge sends back to the page and the app's log, for two seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Page page = new Page();
        page.grant = !"deny".equals(System.getProperty("permission"));
        String[] call = System.getProperty("call").split(" ", 3);
        for (String message : page.call(call[0], call[1], call[2]))
            System.out.println("to the page: " + message);
        for (int i = 0; i < 40; i++) {
            Thread.sleep(50);
            for (String message : page.poll())
                System.out.println("to the page: " + message);
        }
    }
}
