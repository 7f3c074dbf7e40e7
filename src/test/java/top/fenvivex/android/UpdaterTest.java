/*
 * Exercises the FenvivexUpdater plugin's check, status, download and install against StandIn's
 * updates.example. Each test serves and publishes a temporary copy of target/update.apk, so tamper
 * and edits to StandIn.release change only what that test sees. A download is accepted only when
 * the bytes match the published size and SHA-256 and the APK's signer matches the one Start.sign
 * gives the installed app.
 */
package top.fenvivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import top.fenvivex.android.stubs.StandIn;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Start app;
    /** A copy of the published APK, so a test can change the bytes the server serves. */
    private File apk;

    @Before
    public void launch() throws Exception {
        app = Start.launch();
        apk = folder.newFile("update.apk");
        Files.copy(new File("target/update.apk").toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // publish records this copy's size and hash, so the release describes these bytes until a
        // test changes them.
        StandIn.publish(apk);
    }

    private JSONObject call(String method) throws Exception {
        return app.call("FenvivexUpdater", method, null);
    }

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }

    /** Changes one byte of the served APK, keeping its size. */
    private void tamper() throws Exception {
        byte[] data = Files.readAllBytes(apk.toPath());
        // Flips the lowest bit of the middle byte, so the size still matches and only the hash can
        // tell; in a 1000-byte file that is byte 500.
        data[data.length / 2] ^= 1;
        Files.write(apk.toPath(), data);
    }

    @Test
    public void checkFindsThePublishedUpdate() throws Exception {
        JSONObject data = call("check").getJSONObject("data");
        // Installed 1.0.0 against published 1.0.1 makes available true; the exact text also
        // expects this key order.
        assertEquals("{\"platform\":\"Android\",\"installed\":\"1.0.0\",\"version\":\"1.0.1\",\"revision\":1,\"available\":true}", data.toString());
    }

    @Test
    public void downloadVerifiesTheApkAndReusesAValidCopy() throws Exception {
        assertEquals("idle", call("status").getJSONObject("data").getString("phase"));
        assertTrue(call("download").getBoolean("success"));
        assertEquals("{\"phase\":\"ready\",\"progress\":100}", call("status").getJSONObject("data").toString());
        // The cached name is the version plus the first 12 hex digits of the published SHA-256.
        File cached = new File(app.activity.getCacheDir(), "fenvivex-updates/Fenvivex-1.0.1-" + StandIn.release.getString("sha256").substring(0, 12) + ".apk");
        assertEquals(apk.length(), cached.length());
        tamper();
        // The served bytes no longer match the release, so this success shows that the valid
        // cached copy is reused, not downloaded again.
        assertTrue(call("download").getBoolean("success"));
    }

    @Test
    public void installWithoutPermissionOpensTheUnknownSourcesSettings() throws Exception {
        call("download");
        // Robolectric keeps this setting from one test to the next.
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("{\"permission\":true}", call("install").getJSONObject("data").toString());
        Intent settings = app.started.get(0);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:top.fenvivex.android", settings.getDataString());
    }

    @Test
    public void installWithPermissionOpensTheInstaller() throws Exception {
        call("download");
        shadowOf(app.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("{\"launched\":true}", call("install").getJSONObject("data").toString());
        Intent installer = app.started.get(0);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertTrue(installer.getDataString().startsWith("content://top.fenvivex.android.fileprovider/"));
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Masking keeps only the read-grant bit, so other flags on the intent don't matter.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void anInvalidReleaseIsRefused() throws Exception {
        // A download url on another host makes the whole release invalid at check time.
        StandIn.release.put("url", "https://otro.example/fenvivex.apk");
        assertEquals("La actualización publicada no es válida.", error(call("check")));
    }

    @Test
    public void aChangedApkOrAnotherSignerIsRefused() throws Exception {
        tamper();
        assertEquals("La descarga está incompleta o no coincide. Intentá de nuevo.", error(call("download")));
        assertEquals("error", call("status").getJSONObject("data").getString("phase"));
        // Republishing the tampered copy makes size and hash match again, so after sign sets
        // another signer the refusal comes from the signer check.
        StandIn.publish(apk);
        app.sign(new Signature("308201"));
        assertEquals("El APK no corresponde a una actualización firmada de esta Fenvivex.", error(call("download")));
    }

    @Test
    public void installNeedsADownloadAndANewerRelease() throws Exception {
        assertEquals("Descargá la actualización primero.", error(call("install")));
        // Published versionCode 1 counts as not newer than the installed app, so check finds
        // nothing and download refuses.
        StandIn.release.put("versionCode", 1);
        assertFalse(call("check").getJSONObject("data").getBoolean("available"));
        assertEquals("Fenvivex ya está actualizada.", error(call("download")));
    }
}
