/*
 * Provides a Capacitor plugin that checks an update server for a newer Android build of the
 * running app, downloads the APK into the cache directory and hands it to the system installer.
 * Every request goes through connect, which rejects any reply other than 200, and the published
 * JSON is checked in release before any other code uses it. Network, hashing and install
 * preparation run on one single-thread executor, so check, download and install run in the order
 * they were called, one at a time. status answers on the caller's thread from the volatile phase
 * and progress fields. download must succeed before install, because download sets ready and
 * readyRelease, and install verifies that file again before opening the installer.
 */
package top.fenvivex.android;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.CookieManager;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "FenvivexUpdater")
public class FenvivexUpdater extends Plugin {
    /**
     * Every request URL is this value with a path that starts with a slash appended.
     */
    private static final String ORIGIN = "https://updates.example";

    /**
     * Only this thread writes ready and readyRelease, and only this thread reads them, inside
     * download and install.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Value reported by status: "idle" until the first download, then "downloading", "ready" or
     * "error". check never changes it.
     */
    private volatile String phase = "idle";

    /**
     * Percent of the published size received so far, from 0 to 100. Set to 100 once a verified
     * copy is ready.
     */
    private volatile int progress = 0;

    /**
     * Verified APK that install will open. It stays null until a download succeeds.
     */
    private File ready;

    /**
     * Release record that ready was checked against, kept so install can verify the same file
     * again.
     */
    private JSONObject readyRelease;

    /**
     * Chooses the signer flag for the SDK level: signingInfo on P and later, the older signatures
     * array before that. This matches what signatures reads.
     */
    @SuppressWarnings("deprecation")
    private int flags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
            ? PackageManager.GET_SIGNING_CERTIFICATES
            : PackageManager.GET_SIGNATURES;
    }

    private PackageInfo installed() throws Exception {
        return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), flags());
    }

    /**
     * Returns the version code as a long. Before P only the int versionCode field exists.
     */
    @SuppressWarnings("deprecation")
    private long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    /**
     * Calling getResponseCode sends the request, so the returned connection already has its body
     * ready to read. Redirects are not followed, so a 3xx reply also fails here.
     */
    private HttpURLConnection connect(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ORIGIN + path).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("Cache-Control", "no-cache");
        // Asks for an unencoded body, so the byte count in download can be compared directly with
        // the published size.
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("No se pudo descargar la actualización. Conectate e intentá de nuevo.");
        }
        return connection;
    }

    private JSONObject release() throws Exception {
        HttpURLConnection connection = connect("/api/app-update");
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[4096];
            int read;
            while ((read = input.read(chunk)) != -1) {
                // The cap is checked before writing. With 65,000 bytes buffered, a 4096-byte chunk
                // gives 69,096, which is over 65,536, so the read aborts.
                if (out.size() + read > 65536) {
                    throw new IOException("Respuesta inválida.");
                }
                out.write(chunk, 0, read);
            }
            JSONObject data = new JSONObject(out.toString(StandardCharsets.UTF_8.name())).getJSONObject("android");
            // Accepts only a record for this package, with the fixed download path, an x.y.z
            // version, a lowercase 64-hex SHA-256, a size from 1 byte to 512 MiB, and a positive
            // versionCode and revision. A missing key makes the getter throw, which also fails the
            // call.
            if (!data.getString("appId").equals(getContext().getPackageName())
                || !data.getString("url").equals("/descargar/android")
                || !data.getString("version").matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                || !data.getString("sha256").matches("[a-f0-9]{64}")
                || data.getLong("size") < 1
                || data.getLong("size") > 512L * 1024L * 1024L
                || data.getInt("versionCode") < 1
                || data.getInt("revision") < 1) {
                throw new IOException("La actualización publicada no es válida.");
            }
            return data;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Resolves with the installed and published versions. available is true only when the
     * published versionCode is strictly above the installed code.
     */
    @PluginMethod
    public void check(PluginCall call) {
        worker.execute(() -> {
            try {
                JSONObject data = release();
                PackageInfo current = installed();
                call.resolve(
                    new JSObject()
                        .put("platform", "Android")
                        .put("installed", current.versionName)
                        .put("version", data.getString("version"))
                        .put("revision", data.getInt("revision"))
                        .put("available", data.getLong("versionCode") > code(current))
                );
            } catch (Exception error) {
                call.reject(error.getMessage(), error);
            }
        });
    }

    /**
     * Answers at once without using the worker, so it can be polled while a download runs.
     */
    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(new JSObject().put("phase", phase).put("progress", progress));
    }

    private String digest(File file) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] chunk = new byte[65536];
            int read;
            while ((read = input.read(chunk)) != -1) {
                hash.update(chunk, 0, read);
            }
        }
        StringBuilder out = new StringBuilder();
        // value & 255 turns a signed byte such as -1 into 255, which prints as ff. This matches
        // the lowercase hex that release requires for sha256.
        for (byte value : hash.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    @SuppressWarnings("deprecation")
    private Set<String> signatures(PackageInfo info) throws Exception {
        Signature[] values;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            values = info.signingInfo == null ? null : info.signingInfo.getApkContentsSigners();
        } else {
            values = info.signatures;
        }
        // A null or empty signer list throws instead of returning an empty set, so two packages
        // with no signers never compare as equal.
        if (values == null || values.length == 0) throw new IOException("No se pudo comprobar la firma de Fenvivex.");
        Set<String> result = new HashSet<>();
        // The set comparison in verify ignores the order of signers and any duplicates.
        for (Signature value : values) result.add(value.toCharsString());
        return result;
    }

    private void verify(File file, JSONObject data) throws Exception {
        // Size is checked first, so a short or oversized file fails before it is hashed.
        if (!file.isFile() || file.length() != data.getLong("size") || !digest(file).equals(data.getString("sha256"))) {
            throw new IOException("La descarga está incompleta o no coincide. Intentá de nuevo.");
        }
        PackageInfo update = getContext().getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags());
        PackageInfo current = installed();
        // The archive must have this package name, the announced versionCode and versionName, a
        // code above the installed one, and exactly the installed signer set.
        if (update == null
            || !update.packageName.equals(current.packageName)
            || code(update) != data.getLong("versionCode")
            || code(update) <= code(current)
            || !data.getString("version").equals(update.versionName)
            || !signatures(update).equals(signatures(current))) {
            throw new IOException("El APK no corresponde a una actualización firmada de esta Fenvivex.");
        }
    }

    @PluginMethod
    public void download(PluginCall call) {
        worker.execute(() -> {
            JSONObject data;
            File target;
            try {
                data = release();
                // Fails before any file work when the installed code is already equal or higher.
                if (data.getLong("versionCode") <= code(installed())) throw new IOException("Fenvivex ya está actualizada.");
                File directory = new File(getContext().getCacheDir(), "fenvivex-updates");
                if (!directory.exists() && !directory.mkdirs()) throw new IOException("No hay espacio para descargar.");
                // The name joins the version and the first 12 hex digits of the digest, for
                // example 1.2.3 with abcdef012345, so a rebuilt APK under the same version gets
                // its own file.
                target = new File(directory,
                    "Fenvivex-" + data.getString("version") + "-" + data.getString("sha256").substring(0, 12) + ".apk");
                // A cached file that already passes verify is reused, and the call resolves
                // without downloading.
                try {
                    verify(target, data);
                    ready = target;
                    readyRelease = data;
                    phase = "ready";
                    progress = 100;
                    call.resolve();
                    return;
                } catch (Exception ignored) {
                    // No valid cached copy; download it below.
                }
            } catch (Exception error) {
                // Failures while fetching the release, comparing versions or creating the
                // directory end here.
                phase = "error";
                call.reject(error.getMessage(), error);
                return;
            }
            // Reached only when no valid cached copy exists. data and target are assigned, because
            // every earlier failure returned.
            phase = "downloading";
            progress = 0;
            // Bytes are written to a sibling .partial file, which is moved onto target only after
            // verify passes.
            File partial = new File(target.getAbsolutePath() + ".partial");
            try {
                HttpURLConnection connection = connect("/descargar/android");
                try (InputStream input = connection.getInputStream(); FileOutputStream out = new FileOutputStream(partial)) {
                    byte[] chunk = new byte[65536];
                    long transferred = 0;
                    int read;
                    while ((read = input.read(chunk)) != -1) {
                        transferred += read;
                        // Stops as soon as the stream goes past the published size. A short stream
                        // is caught by the length check in verify.
                        if (transferred > data.getLong("size")) throw new IOException("Tamaño de actualización inválido.");
                        out.write(chunk, 0, read);
                        // Integer percent of the published size, so 3,000,000 of 12,000,000 bytes
                        // gives 25.
                        progress = (int) (transferred * 100L / data.getLong("size"));
                    }
                    // Forces the written bytes to storage before the file is hashed and renamed.
                    out.getFD().sync();
                } finally {
                    connection.disconnect();
                }
                verify(partial, data);
                if (!partial.renameTo(target)) throw new IOException("No se pudo preparar la actualización.");
                ready = target;
                readyRelease = data;
                phase = "ready";
                progress = 100;
                call.resolve();
            } catch (Exception error) {
                phase = "error";
                call.reject(error.getMessage(), error);
            }
        });
    }

    @PluginMethod
    public void install(PluginCall call) {
        worker.execute(() -> {
            try {
                if (ready == null || readyRelease == null) throw new IOException("Descargá la actualización primero.");
                // Checks the file again, so a cached copy that was altered or removed, or an
                // installed version that has since caught up, is rejected.
                verify(ready, readyRelease);
                // From O onward the app needs the per-app unknown-sources grant. Without it, the
                // settings screen opens and the call resolves with permission, so the caller must
                // call install again afterwards.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && !getContext().getPackageManager().canRequestPackageInstalls()) {
                    // Activities are started on the UI thread, and the call is settled from inside
                    // that runnable.
                    getActivity().runOnUiThread(() -> {
                        try {
                            Intent settings = new Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + getContext().getPackageName())
                            );
                            getActivity().startActivity(settings);
                            call.resolve(new JSObject().put("permission", true));
                        } catch (Exception error) {
                            call.reject("Habilitá instalar aplicaciones desde Fenvivex en Ajustes.", error);
                        }
                    });
                    return;
                }
                // Saves pending WebView cookies to storage before the installer takes over.
                CookieManager.getInstance().flush();
                // getUriForFile throws when the file lies outside the provider's configured paths,
                // and the outer catch then rejects the call.
                Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", ready);
                getActivity().runOnUiThread(() -> {
                    try {
                        Intent install = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(install);
                        call.resolve(new JSObject().put("launched", true));
                    } catch (Exception error) {
                        call.reject("Android no pudo abrir el instalador.", error);
                    }
                });
            } catch (Exception error) {
                call.reject(error.getMessage(), error);
            }
        });
    }
}
