/*
 * Drives the Fenvivex plugin's file methods through Start, as the page would, and checks their
 * effects in Robolectric's MediaStore Downloads table. storeImport gives an id, and listFiles
 * shows the import under that id. readFile gives the body with a ticket, and processed takes that
 * ticket to move the file out of the import folder. The row helper reads the table directly, so
 * each test checks the folder (RELATIVE_PATH) and the bytes a user would see, not only the
 * replies.
 */
package top.fenvivex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * Two lines of semicolon-separated text used as a small valid import; readFile must give back
     * exactly these bytes.
     */
    private static final byte[] CSV = "caravana;peso\nAR001;420\n".getBytes(StandardCharsets.UTF_8);
    private Start app;

    @Before
    public void launch() throws Exception {
        app = Start.launch();
    }

    private JSONObject call(String method, JSONObject options) throws Exception {
        return app.call("Fenvivex", method, options);
    }

    /**
     * Base64-encodes the body, as the bridge carries binary data, and returns the new import's id;
     * a refused import has no data object, so getJSONObject throws and the test fails here.
     */
    private String store(String name, byte[] body) throws Exception {
        JSONObject reply = call("storeImport", new JSONObject().put("name", name).put("body", Base64.getEncoder().encodeToString(body)));
        return reply.getJSONObject("data").getString("id");
    }

    /**
     * Gives the files array as JSON text, so tests find an id or a whole entry with contains; the
     * entry checks hold only while each entry's text is exactly id, then name.
     */
    private String listed() throws Exception {
        return call("listFiles", null).getJSONObject("data").getJSONArray("files").toString();
    }

    /** The MediaStore row whose name starts with name: its uri and folder. */
    private String[] row(String name) {
        // Queries every Downloads row with no selection and scans them in cursor order; the first
        // row whose display name starts with name wins.
        try (Cursor rows = app.activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            while (rows.moveToNext()) {
                if (rows.getString(rows.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)).startsWith(name)) {
                    Uri uri = MediaStore.Downloads.EXTERNAL_CONTENT_URI.buildUpon().appendPath(rows.getString(rows.getColumnIndexOrThrow(MediaStore.Downloads._ID))).build();
                    return new String[] {uri.toString(), rows.getString(rows.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH))};
                }
            }
        }
        return null;
    }

    @Test
    public void saveDownloadWritesASafeNameInTheFenvivexFolder() throws Exception {
        byte[] pdf = "%PDF-1.4 informe".getBytes(StandardCharsets.UTF_8);
        JSONObject reply = call("saveDownload", new JSONObject().put("name", "../informes/mayo.pdf").put("mime", "application/pdf").put("body", Base64.getEncoder().encodeToString(pdf)));
        // The path in the requested name must not survive: "../informes/mayo.pdf" is expected as
        // "__informes_mayo.pdf" directly in Download/Fenvivex/, not in a parent or sub folder.
        String[] row = row("__informes_mayo.pdf");
        assertEquals(row[0], reply.getJSONObject("data").getString("uri"));
        assertEquals("Download/Fenvivex/", row[1]);
        assertArrayEquals(pdf, app.activity.getContentResolver().openInputStream(Uri.parse(row[0])).readAllBytes());
    }

    @Test
    public void storedImportsAreListed() throws Exception {
        String csv = store("lote.csv", CSV);
        String xlsx = store("rodeo.XLSX", new byte[] {'P', 'K', 3, 4});
        assertEquals("Download/Fenvivex/Importar animales/", row("rodeo.XLSX")[1]);
        String files = listed();
        assertTrue(files, files.contains("{\"id\":\"" + csv + "\",\"name\":\"lote.csv\"}"));
        assertTrue(files, files.contains("{\"id\":\"" + xlsx + "\",\"name\":\"rodeo.XLSX\"}"));
    }

    @Test
    public void aReadImportMarkedProcessedMovesAndLeavesTheList() throws Exception {
        String id = store("lote.csv", CSV);
        String other = store("otro.csv", CSV);
        JSONObject data = call("readFile", new JSONObject().put("id", id)).getJSONObject("data");
        assertArrayEquals(CSV, Base64.getDecoder().decode(data.getString("body")));
        assertEquals("lote.csv", data.getString("name"));
        assertTrue(call("processed", new JSONObject().put("ticket", data.getString("ticket"))).getBoolean("success"));
        assertEquals("Download/Fenvivex/Importar animales/Procesados/", row("lote.csv")[1]);
        assertFalse(listed().contains(id));
        assertTrue(listed().contains(other));
        assertFalse(call("readFile", new JSONObject().put("id", id)).getBoolean("success"));
    }

    @Test
    public void openFolderOpensDownloads() throws Exception {
        assertTrue(call("openFolder", null).getBoolean("success"));
        assertEquals("android.intent.action.VIEW_DOWNLOADS", app.started.get(0).getAction());
    }

    @Test
    public void storeImportRefusesOtherNamesAndFilesOver5MB() throws Exception {
        assertEquals("Elegí un Excel o CSV.", error(call("storeImport", new JSONObject().put("name", "lote.csv.pdf").put("body", ""))));
        // One byte over the limit: 5 * 1024 * 1024 + 1 = 5,242,881 bytes.
        byte[] over = new byte[5 * 1024 * 1024 + 1];
        JSONObject reply = call("storeImport", new JSONObject().put("name", "grande.csv").put("body", Base64.getEncoder().encodeToString(over)));
        assertEquals("El archivo supera 5 MB.", error(reply));
        // Exactly 5,242,880 bytes is accepted, so the limit is inclusive; store would throw if
        // this were refused.
        store("justo.csv", new byte[5 * 1024 * 1024]);
        assertTrue(listed().contains("justo.csv"));
        assertFalse(listed().contains("grande.csv"));
    }

    @Test
    public void readFileAndProcessedRefuseUnknownUnreadAndChangedFiles() throws Exception {
        assertFalse(call("readFile", new JSONObject().put("id", "desconocido")).getBoolean("success"));
        String id = store("lote.csv", CSV);
        // The bare id is not a ticket from readFile, so processed refuses it with the same message
        // as a changed file.
        assertEquals("El archivo cambió. Volvé a revisarlo.", error(call("processed", new JSONObject().put("ticket", id))));
        String ticket = call("readFile", new JSONObject().put("id", id)).getJSONObject("data").getString("ticket");
        // Mode "wt" truncates and rewrites the file; the new text has the same length as CSV (only
        // 420 becomes 999), so the refusal below can't come from a size check alone.
        try (OutputStream output = app.activity.getContentResolver().openOutputStream(Uri.parse(row("lote.csv")[0]), "wt")) {
            output.write("caravana;peso\nAR001;999\n".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("El archivo cambió. Volvé a revisarlo.", error(call("processed", new JSONObject().put("ticket", ticket))));
        assertTrue(listed().contains(id));
        assertEquals("Download/Fenvivex/Importar animales/", row("lote.csv")[1]);
    }

    @Test
    public void openFolderGivesDirectionsWhenNothingShowsDownloads() throws Exception {
        // With checkActivities on, Robolectric throws ActivityNotFoundException when no activity
        // resolves an intent, so the Downloads view can't open and openFolder must answer with
        // directions instead.
        shadowOf(app.activity.getApplication()).checkActivities(true);
        assertEquals("Abrí Archivos, Descargas, Fenvivex, Importar animales.", error(call("openFolder", null)));
    }

    private static String error(JSONObject reply) throws Exception {
        assertFalse(reply.getBoolean("success"));
        return reply.getJSONObject("error").getString("message");
    }
}
