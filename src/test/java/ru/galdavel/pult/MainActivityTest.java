/*
 * Checks that starting MainActivity through Device gives a bridge that has the NeboNet plugin and
 * whose WebView last loaded the bridge's app URL.
 */
package ru.galdavel.pult;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeWithNeboNetOnTheAppsPage() {
        Bridge bridge = Device.start().getBridge();
        assertNotNull(bridge.getPlugin("NeboNet"));
        // The Robolectric shadow records the last URL the WebView loaded, so equality shows that
        // the bridge loaded its own app page.
        assertEquals(bridge.getAppUrl(), shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }
}
