package ru.galdavel.pult;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Android (Robolectric) starts MainActivity, then each NeboNet call in the
 * property "calls" (a method and its options as JSON, one after another) goes to the bridge as
 * the page posts it, and the bridge's reply is printed. Left out of the plain test run:
 * mvn -q test -Dtest=Start -Dcalls='wifiInfo {} request {"url":"http://127.0.0.1:8000/"}'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        MainActivity activity = Device.start();
        JSONTokener calls = new JSONTokener(System.getProperty("calls", "").trim());
        while (calls.more()) {
            String method = calls.nextTo('{').trim();
            System.out.println(Device.call(activity, method, calls.nextValue().toString()));
        }
    }
}
