/*
 * Bridges the web layer to native Android for four jobs: saving base64 payloads into public
 * Downloads through MediaStore, tracking imported spreadsheets, proxying HTTP calls to one fixed
 * backend origin, and a browser-based Google sign-in. An import moves through storeImport,
 * listFiles, readFile and processed, sharing a SharedPreferences store whose JSON entries carry
 * the name, the MediaStore URI, a processed flag and the hash recorded at review. Blocking work
 * runs on a shared four-thread pool, while listFiles and openFolder run on the calling thread.
 * Sign-in runs a loopback HTTP server and exchanges the credential through the same proxy, so
 * backend session cookies land in the WebView cookie jar.
 */
package top.fenvivex.android;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

@CapacitorPlugin(name = "Fenvivex")
public class FenvivexPlugin extends Plugin {
	private static final String ORIGIN = "https://backend.example";
	private static final String INBOX = "Download/Fenvivex/Importar animales/";
	/**
	 * Shared by every background call; a running login occupies one of the four threads for up to
	 * five minutes.
	 */
	private final ExecutorService workers = Executors.newFixedThreadPool(4);
	/**
	 * Blocks a second concurrent login; set inside the synchronized block in login and cleared in
	 * that task's finally.
	 */
	private volatile boolean loggingIn = false;

	/**
	 * Replaces each character that is not a letter, digit, space, dot, underscore, parenthesis or
	 * hyphen with an underscore, then turns a leading run of dots into one underscore: "../a
	 * b?.csv" becomes ".._a b_.csv", then "__a b_.csv".
	 */
	private static String safeName(String value) {
		return value.replaceAll("[^\\p{L}\\p{N} ._()-]", "_").replaceAll("^\\.+", "_");
	}

	/**
	 * Inserts the row with IS_PENDING set to 1, writes the bytes, then clears the flag; any
	 * failure after the insert deletes the row and rethrows the original error, so no half-written
	 * entry is left. RELATIVE_PATH and MediaStore.Downloads need API 29, hence the version check.
	 */
	private Uri saveFile(String name, String type, byte[] data, String relative) throws Exception {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
			throw new IOException("Para guardar archivos en Descargas se necesita Android 10 o posterior.");
		ContentValues values = new ContentValues();
		values.put(MediaStore.Downloads.DISPLAY_NAME, safeName(name));
		values.put(MediaStore.Downloads.MIME_TYPE, type);
		values.put(MediaStore.Downloads.RELATIVE_PATH, relative);
		values.put(MediaStore.Downloads.IS_PENDING, 1);
		Uri uri = getContext().getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
		if (uri == null) throw new IOException("No se pudo crear el archivo.");
		try {
			try (OutputStream output = getContext().getContentResolver().openOutputStream(uri)) {
				if (output == null) throw new IOException("No se pudo escribir el archivo.");
				output.write(data);
			}
			// Cleared so the update carries only the pending flag and does not resend the name or
			// path.
			values.clear();
			values.put(MediaStore.Downloads.IS_PENDING, 0);
			getContext().getContentResolver().update(uri, values, null, null);
			return uri;
		} catch (Exception error) {
			getContext().getContentResolver().delete(uri, null, null);
			throw error;
		}
	}

	@PluginMethod
	public void saveDownload(PluginCall call) {
		workers.execute(() -> {
			try {
				// A missing body decodes to an empty array and saves a zero-length file; malformed
				// base64 throws and becomes a rejection.
				Uri uri = saveFile(call.getString("name", "Fenvivex"), call.getString("mime", "application/octet-stream"), Base64.decode(call.getString("body", ""), Base64.DEFAULT), "Download/Fenvivex/");
				call.resolve(new JSObject().put("uri", uri.toString()));
			} catch (Exception error) { call.reject(error.getMessage(), error); }
		});
	}

	/**
	 * Keys are random UUIDs and values are JSON strings; entries are never removed, and processed
	 * ones stay with the flag set to true.
	 */
	private SharedPreferences files() { return getContext().getSharedPreferences("fenvivex-import-files", Context.MODE_PRIVATE); }

	@PluginMethod
	public void storeImport(PluginCall call) {
		workers.execute(() -> {
			try {
				String name = safeName(call.getString("name", ""));
				// Checked on the sanitized name, ignoring case: "Datos.XLSX" passes, "datos.xls"
				// is refused.
				if (!name.toLowerCase(Locale.ROOT).matches(".*\\.(xlsx|csv)$")) throw new IOException("Elegí un Excel o CSV.");
				byte[] data = Base64.decode(call.getString("body", ""), Base64.DEFAULT);
				// 5 MiB is 5,242,880 bytes, checked after decoding; read applies the same cap when
				// the file is read back.
				if (data.length > 5 * 1024 * 1024) throw new IOException("El archivo supera 5 MB.");
				String id = UUID.randomUUID().toString();
				Uri uri = saveFile(name, "application/octet-stream", data, INBOX);
				JSONObject meta = new JSONObject().put("name", name).put("uri", uri.toString()).put("processed", false);
				// commit writes synchronously, so the entry is stored before the id reaches the
				// caller.
				files().edit().putString(id, meta.toString()).commit();
				call.resolve(new JSObject().put("id", id));
			} catch (Exception error) { call.reject(error.getMessage(), error); }
		});
	}

	@PluginMethod
	public void listFiles(PluginCall call) {
		try {
			JSArray out = new JSArray();
			// Each value is cast to String, which holds because this class only ever writes
			// strings into this store.
			for (Map.Entry<String, ?> entry : files().getAll().entrySet()) {
				JSONObject meta = new JSONObject((String) entry.getValue());
				// optBoolean defaults to false, so only entries not yet marked processed are
				// listed.
				if (!meta.optBoolean("processed")) out.put(new JSONObject().put("id", entry.getKey()).put("name", meta.getString("name")));
			}
			call.resolve(new JSObject().put("files", out));
		} catch (Exception error) { call.reject(error.getMessage(), error); }
	}

	@PluginMethod
	public void readFile(PluginCall call) {
		workers.execute(() -> {
			try {
				String id = call.getString("id", "");
				// An unknown id yields "{}", whose missing "uri" makes getString throw and the
				// call reject.
				JSONObject meta = new JSONObject(files().getString(id, "{}"));
				if (meta.optBoolean("processed")) throw new IOException("Archivo ya procesado.");
				Uri uri = Uri.parse(meta.getString("uri"));
				byte[] data = read(getContext().getContentResolver().openInputStream(uri), 5 * 1024 * 1024);
				// The hash covers exactly the bytes returned to the caller; each readFile
				// overwrites it, and processed later requires the file to still match it.
				String hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(data), Base64.NO_WRAP);
				files().edit().putString(id, meta.put("reviewHash", hash).toString()).commit();
				// The entry id is returned again under "ticket", the key processed reads.
				call.resolve(new JSObject().put("body", Base64.encodeToString(data, Base64.NO_WRAP)).put("name", meta.getString("name")).put("ticket", id));
			} catch (Exception error) { call.reject(error.getMessage(), error); }
		});
	}

	@PluginMethod
	public void processed(PluginCall call) {
		workers.execute(() -> {
			try {
				String id = call.getString("ticket", "");
				JSONObject meta = new JSONObject(files().getString(id, "{}"));
				Uri uri = Uri.parse(meta.getString("uri"));
				byte[] current = read(getContext().getContentResolver().openInputStream(uri), 5 * 1024 * 1024);
				String hash = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(current), Base64.NO_WRAP);
				// Without a prior readFile, optString gives an empty string, which never equals a
				// base64 SHA-256, so a file can only be confirmed after it has been read.
				if (!hash.equals(meta.optString("reviewHash"))) throw new IOException("El archivo cambió. Volvé a revisarlo.");
				ContentValues values = new ContentValues();
				// Moving is done by changing RELATIVE_PATH, and the update must report exactly one
				// row.
				values.put(MediaStore.Downloads.RELATIVE_PATH, INBOX + "Procesados/");
				if (getContext().getContentResolver().update(uri, values, null, null) != 1) throw new IOException("No se pudo mover a Procesados.");
				// Marked only after the move succeeds, so on a failed move the entry stays listed
				// for another attempt.
				files().edit().putString(id, meta.put("processed", true).toString()).commit();
				call.resolve();
			} catch (Exception error) { call.reject(error.getMessage(), error); }
		});
	}

	@PluginMethod
	public void openFolder(PluginCall call) {
		try {
			// If no activity handles this action, startActivity throws and the rejection tells the
			// user the folder path to open by hand.
			getActivity().startActivity(new Intent("android.intent.action.VIEW_DOWNLOADS"));
			call.resolve();
		} catch (Exception error) { call.reject("Abrí Archivos, Descargas, Fenvivex, Importar animales."); }
	}

	/**
	 * A null stream yields an empty array. The size check runs before each write, so a body of
	 * exactly limit bytes is accepted and one byte more is rejected. The input is closed by
	 * try-with-resources.
	 */
	private static byte[] read(InputStream input, int limit) throws IOException {
		if (input == null) return new byte[0];
		try (InputStream source = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = source.read(buffer)) != -1) {
				if (out.size() + read > limit) throw new IOException("La respuesta es demasiado grande.");
				out.write(buffer, 0, read);
			}
			return out.toByteArray();
		}
	}

	/**
	 * Sends one request to the fixed origin and returns status, filtered headers and a base64
	 * body. Paths must start with "/api/" or equal "/app", and backslashes, CR and LF are refused.
	 */
	private JSObject remote(String path, String method, JSONObject headers, byte[] body) throws Exception {
		if ((!path.startsWith("/api/") && !path.equals("/app")) || path.contains("\\") || path.contains("\r") || path.contains("\n")) throw new IOException("Ruta no permitida.");
		URL url = new URL(ORIGIN + path);
		// Rejects any path whose concatenation parses to another host or to a non-https scheme.
		if (!url.getHost().equals("backend.example") || !url.getProtocol().equals("https")) throw new IOException("Origen no permitido.");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Redirects are not followed; a 3xx comes back to the caller as its status and headers.
		connection.setInstanceFollowRedirects(false);
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(30000);
		connection.setRequestMethod(method);
		connection.setRequestProperty("Origin", ORIGIN);
		// Identity encoding keeps the body bytes raw, matching the removal of content-encoding and
		// content-length below.
		connection.setRequestProperty("Accept-Encoding", "identity");
		// Attaches the WebView's cookies for the origin, so native requests carry the same session
		// as the web layer.
		String cookie = CookieManager.getInstance().getCookie(ORIGIN);
		if (cookie != null) connection.setRequestProperty("Cookie", cookie);
		if (headers != null) {
			Iterator<String> keys = headers.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				String lower = key.toLowerCase(Locale.ROOT);
				// Only X-Fenvivex-* headers plus content-type, if-none-match and accept are taken
				// from the caller; other headers are dropped.
				if (lower.startsWith("x-fenvivex-") || Arrays.asList("content-type", "if-none-match", "accept").contains(lower)) connection.setRequestProperty(key, headers.getString(key));
			}
		}
		// A body is sent only for methods other than GET and HEAD, and it is written before
		// getResponseCode sends the request.
		if (body != null && !method.equals("GET") && !method.equals("HEAD")) { connection.setDoOutput(true); connection.getOutputStream().write(body); }
		int status = connection.getResponseCode();
		JSObject responseHeaders = new JSObject();
		for (Map.Entry<String, List<String>> item : connection.getHeaderFields().entrySet()) {
			String key = item.getKey();
			// The status line appears with a null key.
			if (key == null) continue;
			// Set-Cookie values go into the WebView jar and are not returned. Length and encoding
			// headers are dropped because the body is returned re-encoded, and repeated headers
			// are joined with ", ".
			if (key.equalsIgnoreCase("set-cookie")) for (String value : item.getValue()) CookieManager.getInstance().setCookie(ORIGIN, value); else if (!key.equalsIgnoreCase("content-length") && !key.equalsIgnoreCase("content-encoding")) responseHeaders.put(key, TextUtils.join(", ", item.getValue()));
		}
		// Persists the cookies just set so they survive the app being closed.
		CookieManager.getInstance().flush();
		// For 4xx and 5xx the body comes from the error stream; read returns empty if that stream
		// is null. Both are capped at 32 MiB.
		byte[] data = read(status >= 400 ? connection.getErrorStream() : connection.getInputStream(), 32 * 1024 * 1024);
		connection.disconnect();
		JSObject result = new JSObject();
		result.put("status", status);
		result.put("headers", responseHeaders);
		result.put("body", Base64.encodeToString(data, Base64.NO_WRAP));
		return result;
	}

	@PluginMethod
	public void request(PluginCall call) {
		workers.execute(() -> {
			try {
				String encoded = call.getString("body");
				// Body and headers are optional; an absent body sends no payload.
				call.resolve(remote(call.getString("path", ""), call.getString("method", "GET"), call.getObject("headers"), encoded == null ? null : Base64.decode(encoded, Base64.DEFAULT)));
			} catch (Exception error) { call.reject("No se pudo conectar con Fenvivex. Tus cambios locales se conservan.", error); }
		});
	}

	@PluginMethod
	public void login(PluginCall call) {
		// Check and set happen under one lock, so two calls arriving together cannot both start a
		// login.
		synchronized (this) {
			if (loggingIn) { call.reject("Ya hay un inicio de sesión abierto."); return; }
			loggingIn = true;
		}
		workers.execute(() -> {
			// Loopback server that serves the Google sign-in page and receives its credential.
			try (ServerSocket server = new ServerSocket()) {
				// Binding a fixed loopback port fails if it is in use, ending in the outer
				// rejection.
				server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 42831));
				server.setSoTimeout(300000);
				byte[] random = new byte[32];
				new SecureRandom().nextBytes(random);
				// 32 random bytes give a 43-character URL-safe string with no padding; it must
				// appear in the login path and in the posted body.
				String state = Base64.encodeToString(random, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
				JSObject config = remote("/api/auth/google/config", "GET", null, null);
				if (config.getInteger("status") != 200) throw new IOException("Google no está disponible.");
				String client = new JSONObject(new String(Base64.decode(config.getString("body"), Base64.DEFAULT), StandardCharsets.UTF_8)).getString("clientId");
				String loginUrl = "http://localhost:42831/login?state=" + state;
				// Opens the loopback page in an external browser only after the client id is
				// known.
				getActivity().runOnUiThread(() -> getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(loginUrl))));
				boolean done = false;
				long deadline = System.currentTimeMillis() + 300000;
				while (!done && System.currentTimeMillis() < deadline) {
					// Recomputed for each connection so the five-minute deadline holds across
					// several requests; the minimum of 1 avoids a zero timeout, which would block
					// without limit.
					server.setSoTimeout((int) Math.max(1, deadline - System.currentTimeMillis()));
					try (Socket socket = server.accept()) {
						socket.setSoTimeout(10000);
						InputStream input = socket.getInputStream();
						String request = line(input);
						Map<String, String> headers = new HashMap<>();
						String header;
						int headerBytes = 0;
						// Headers are read until the blank line, totalling at most 16,384
						// characters, on top of line's per-line cap.
						while (!(header = line(input)).isEmpty()) {
							headerBytes += header.length();
							if (headerBytes > 16384) throw new IOException("Encabezados inválidos");
							int separator = header.indexOf(':');
							if (separator > 0) headers.put(header.substring(0, separator).toLowerCase(Locale.ROOT), header.substring(separator + 1).trim());
						}
						if (!"localhost:42831".equals(headers.get("host"))) { reply(socket, 403, "text/plain", "Origen no permitido"); continue; }
						// The page is served only for the exact request line with the current
						// state; any other GET reaches the final 403.
						if (request.equals("GET /login?state=" + state + " HTTP/1.1")) { reply(socket, 200, "text/html; charset=utf-8", loginHtml(client, state)); continue; }
						// The page's fetch POST carries this Origin, so posts from other origins
						// fall to the final 403.
						if (request.equals("POST /callback HTTP/1.1") && "http://localhost:42831".equals(headers.get("origin"))) {
							// A missing Content-Length counts as 0 and gets a 400.
							int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
							if (length < 1 || length > 20000) { reply(socket, 400, "application/json", "{\"error\":\"Solicitud inválida\"}"); continue; }
							byte[] body = new byte[length];
							// Loops because one read may return fewer bytes than asked.
							for (int offset = 0; offset < length; ) { int read = input.read(body, offset, length - offset); if (read < 0) throw new IOException("Solicitud incompleta"); offset += read; }
							JSONObject data = new JSONObject(new String(body, StandardCharsets.UTF_8));
							if (!state.equals(data.optString("state"))) { reply(socket, 403, "application/json", "{\"error\":\"Intento inválido\"}"); continue; }
							JSONObject exchangeBody = new JSONObject().put("credential", data.getString("credential"));
							// Going through remote stores the backend's session cookies in the
							// WebView jar.
							JSObject exchangeResponse = remote("/api/auth/google", "POST", new JSONObject().put("Content-Type", "application/json"), exchangeBody.toString().getBytes(StandardCharsets.UTF_8));
							// The backend's error body is relayed with 401 and the loop continues,
							// so the user can retry until the deadline.
							if (exchangeResponse.getInteger("status") != 200) { reply(socket, 401, "application/json", new String(Base64.decode(exchangeResponse.getString("body"), Base64.DEFAULT), StandardCharsets.UTF_8)); continue; }
							reply(socket, 200, "application/json", "{\"ok\":true}");
							done = true;
							call.resolve();
							getActivity().runOnUiThread(() -> {
								Intent launch = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
								// SINGLE_TOP with REORDER_TO_FRONT brings the existing activity
								// forward instead of stacking a new one.
								if (launch != null) { launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); getActivity().startActivity(launch); }
							});
						} else reply(socket, 403, "text/plain", "Origen no permitido");
					} catch (EOFException | SocketTimeoutException skipped) {
						// A client that closes or stalls skips only its connection. An accept that
						// times out has reached the deadline, which ends the loop.
					}
				}
				// Reached when the deadline passes, whether during an accept or between
				// connections.
				if (!done) call.reject("El inicio de sesión venció. Volvé a intentarlo.");
			} catch (Exception error) {
				// Covers bind failures, an unreachable config and any error not skipped inside the
				// loop.
				call.reject("No se pudo completar Google: " + error.getMessage(), error);
			} finally { loggingIn = false; }
		});
	}

	/**
	 * Reads bytes up to LF, strips every CR and decodes UTF-8. The length check precedes the
	 * write, so a line may reach 8,193 bytes before the next byte throws; end of stream before LF
	 * throws EOFException, which skips that connection.
	 */
	private static String line(InputStream input) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int read; (read = input.read()) != -1;) {
			if (read == '\n') return out.toString("UTF-8").replace("\r", "");
			if (out.size() > 8192) throw new IOException("Línea demasiado larga");
			out.write(read);
		}
		throw new EOFException();
	}

	private static void reply(Socket socket, int status, String type, String body) throws IOException {
		byte[] data = body.getBytes(StandardCharsets.UTF_8);
		OutputStream output = socket.getOutputStream();
		// The reason phrase is always "OK" whatever the status; Connection: close matches the
		// socket being closed after each reply.
		String headers = "HTTP/1.1 " + status + " OK\r\nContent-Type: " + type + "\r\nContent-Length: " + data.length + "\r\nCache-Control: no-store\r\nReferrer-Policy: no-referrer\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n";
		output.write(headers.getBytes(StandardCharsets.US_ASCII));
		output.write(data);
		output.flush();
	}

	/**
	 * Client id and state pass through JSONObject.quote, so they become JavaScript string
	 * literals. Once Google returns a credential, the page posts it with the state to /callback on
	 * the same origin and shows the JSON error field on failure.
	 */
	private static String loginHtml(String client, String state) {
		return "<!doctype html><html lang='es'><meta charset='utf-8'><meta name='viewport' content='width=device-width,initial-scale=1'>"
			+ "<title>Entrar a Fenvivex</title><style>body{font:18px system-ui;background:#10251b;color:#f5f5ed;padding:24px;max-width:580px;margin:10vh auto}"
			+ "p{line-height:1.6}</style><h1>Fenvivex</h1><p>Elegí tu cuenta de Google. Al terminar volvés a la aplicación.</p><div id='google'></div><p id='status'></p>"
			+ "<script src='https://accounts.google.com/gsi/client' onload='start()' async defer></script><script>"
			+ "function start(){google.accounts.id.initialize({client_id:" + JSONObject.quote(client)
			+ ",auto_select:false,callback:async({credential})=>{const status=document.getElementById('status');status.textContent='Verificando…';try{const r=await fetch('/callback',{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({state:" + JSONObject.quote(state) + ",credential})});const j=await r.json();if(!r.ok)throw Error(j.error);status.textContent='Sesión iniciada. Ya podés volver a Fenvivex.';}catch(e){status.textContent=e.message;}}});"
			+ "google.accounts.id.renderButton(document.getElementById('google'),{theme:'outline',size:'large',locale:'es'});}</script></html>";
	}
}
