/*
 * Launches the app and checks that the bridge registered both Fenvivex plugins and answers a first
 * call: listFiles succeeds with an empty list on a fresh device.
 */
package top.fenvivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheBridgeWithBothPluginsAndAnswersACall() throws Exception {
        Start app = Start.launch();
        assertNotNull(app.activity.getBridge().getPlugin("Fenvivex"));
        assertNotNull(app.activity.getBridge().getPlugin("FenvivexUpdater"));
        JSONObject reply = app.call("Fenvivex", "listFiles", null);
        assertTrue(reply.getBoolean("success"));
        assertEquals(0, reply.getJSONObject("data").getJSONArray("files").length());
    }
}
