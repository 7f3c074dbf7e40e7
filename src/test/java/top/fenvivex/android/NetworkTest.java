/*
 * Tests the plugin's request proxy and Google login against StandIn's backend.example, whose echo
 * route shows what actually arrived. Login is two-sided: the plugin call stays pending while the
 * app opens a loopback page at localhost:42831 in the browser. The test plays the browser with
 * browse, and a POST to /callback carrying the page's state and a credential completes the pending
 * call and brings the app forward. Cookies live in the shared CookieManager, which is how the
 * backend's session reaches later requests.
 */
package top.fenvivex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.webkit.CookieManager;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    /**
     * The cookie origin used with CookieManager; cookies under it travel with proxied requests.
     */
    private static final String BACKEND = "https://backend.example";
    private Start app;

    @Before
    public void launch() throws Exception {
        app = Start.launch();
    }

    private JSONObject request(String path, String method, JSONObject headers, String body) throws Exception {
        JSONObject options = new JSONObject().put("path", path).put("method", method).put("headers", headers);
        // A null body leaves the body key out, and a null headers value makes put drop that key,
        // so neither is sent as null.
        return app.call("Fenvivex", "request", body == null ? options : options.put("body", Base64.getEncoder().encodeToString(body.getBytes(StandardCharsets.UTF_8))));
    }

    private static String body(JSONObject reply) throws Exception {
        return new String(Base64.getDecoder().decode(reply.getJSONObject("data").getString("body")), StandardCharsets.UTF_8);
    }

    /** The browser's part: a request to the loopback page; gives the status and the body. */
    private static String[] browse(String method, String path, String host, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:42831" + path).openConnection();
        connection.setRequestMethod(method);
        // Host is set by hand so a test can present a foreign host on the same socket and expect
        // 403.
        connection.setRequestProperty("Host", host);
        connection.setRequestProperty("Origin", "http://localhost:42831");
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream on a status of 400 or more, so error bodies
        // come from getErrorStream.
        try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return new String[] {String.valueOf(status), new String(input.readAllBytes(), StandardCharsets.UTF_8)};
        }
    }

    private String openLogin() throws Exception {
        // The browser intent may appear only after looper tasks run, so idle pumps until the first
        // started activity is there.
        Intent view = app.idle(() -> app.started.isEmpty() ? null : app.started.get(0));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("http://localhost:42831/login?state="));
        // This state is the value the callback must send back; any other is refused with 403.
        return view.getData().getQueryParameter("state");
    }

    private static String callback(String state, String credential) {
        // Values are pasted into the JSON text as they are, so they must not hold quotes or
        // backslashes.
        return "{\"state\":\"" + state + "\",\"credential\":\"" + credential + "\"}";
    }

    @Test
    public void requestSendsOnlyAllowedHeadersAndSharesCookies() throws Exception {
        CookieManager.getInstance().setCookie(BACKEND, "campo=norte");
        JSONObject headers = new JSONObject().put("Content-Type", "application/json").put("X-Fenvivex-Lote", "7").put("Authorization", "Bearer robado");
        JSONObject reply = request("/api/animales", "POST", headers, "{\"lote\":7}");
        assertEquals(200, reply.getJSONObject("data").getInt("status"));
        JSONObject echo = new JSONObject(body(reply));
        assertEquals("POST", echo.getString("method"));
        assertEquals("{\"lote\":7}", echo.getString("body"));
        JSONObject received = echo.getJSONObject("headers");
        // No Origin was passed, yet the backend sees BACKEND as origin; header names come back
        // lower-cased by the echo.
        assertEquals(BACKEND, received.getString("origin"));
        assertEquals("7", received.getString("x-fenvivex-lote"));
        assertEquals("application/json", received.getString("content-type"));
        assertTrue(received.getString("cookie").contains("campo=norte"));
        assertFalse(received.has("authorization"));

        JSONObject refused = request("/api/auth/google", "POST", headers, "{\"credential\":\"\"}");
        // A 401 from the backend still comes back as data with that status and body, and sets no
        // session cookie.
        assertEquals(401, refused.getJSONObject("data").getInt("status"));
        assertEquals("Google no aceptó la cuenta.", new JSONObject(body(refused)).getString("error"));
        assertFalse(CookieManager.getInstance().getCookie(BACKEND).contains("session="));
        request("/api/auth/google", "POST", headers, "{\"credential\":\"eyJ.token\"}");
        assertTrue(CookieManager.getInstance().getCookie(BACKEND).contains("session="));
    }

    @Test
    public void loginExchangesTheCredentialAndBringsTheAppBack() throws Exception {
        // post, not call: call would wait in idle for a reply that needs the callback this test
        // has not yet sent.
        String id = app.post("Fenvivex", "login", null);
        String state = openLogin();
        String[] page = browse("GET", "/login?state=" + state, "localhost:42831", null);
        assertEquals("200", page[0]);
        assertTrue(page[1].contains("\"fenvivex-stand-in.apps.googleusercontent.com\"") && page[1].contains("\"" + state + "\""));
        assertEquals("{\"ok\":true}", browse("POST", "/callback", "localhost:42831", callback(state, "eyJ.token"))[1]);
        assertTrue(app.reply(id).getBoolean("success"));
        assertTrue(CookieManager.getInstance().getCookie(BACKEND).contains("session="));
        // A second started activity, aimed at the app's own component, brings it back in front of
        // the browser.
        Intent back = app.idle(() -> app.started.size() > 1 ? app.started.get(1) : null);
        assertEquals(app.activity.getComponentName(), back.getComponent());
        assertTrue(back.hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void requestRefusesOtherPaths() throws Exception {
        // A path outside those the proxy allows fails with the same message as a lost connection.
        JSONObject reply = request("/admin", "GET", null, null);
        assertFalse(reply.getBoolean("success"));
        assertEquals("No se pudo conectar con Fenvivex. Tus cambios locales se conservan.", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void loginKeepsWaitingPastRefusedCallbacksAndAllowsOneAtATime() throws Exception {
        String id = app.post("Fenvivex", "login", null);
        String state = openLogin();
        // While one login is open, a second is refused at once, so call returns without any
        // callback.
        assertEquals("Ya hay un inicio de sesión abierto.", app.call("Fenvivex", "login", null).getJSONObject("error").getString("message"));
        // A browser's spare connections: one closed unused, one left idle past the ten seconds.
        new Socket("localhost", 42831).close();
        try (Socket idle = new Socket("localhost", 42831)) {
            // The idle socket stays open around this request, so the server must answer others
            // meanwhile; a foreign Host gets 403.
            assertEquals("403", browse("GET", "/login?state=" + state, "evil.example:42831", null)[0]);
        }
        assertEquals("403", browse("POST", "/callback", "localhost:42831", callback("otro", "eyJ.token"))[0]);
        String[] refused = browse("POST", "/callback", "localhost:42831", callback(state, ""));
        assertEquals("401", refused[0]);
        assertEquals("Google no aceptó la cuenta.", new JSONObject(refused[1]).getString("error"));
        // The refused credential set no cookie at all, so getCookie gives null.
        assertNull(CookieManager.getInstance().getCookie(BACKEND));
        // After three refusals the same pending login still accepts the right callback and
        // completes.
        assertEquals("{\"ok\":true}", browse("POST", "/callback", "localhost:42831", callback(state, "eyJ.token"))[1]);
        assertTrue(app.reply(id).getBoolean("success"));
    }
}
