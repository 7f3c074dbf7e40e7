/*
 * Start is both the harness the tests share and a JUnit entry point: run feeds calls from a file,
 * while the tests use launch, call, post, reply and idle. post writes a message into the bridge's
 * androidBridge interface with a fresh callbackId. Replies and started intents are collected only
 * inside idle, which pumps the main looper and files them into replies and started. So call is
 * post followed by reply, and a caller that must act before the reply comes, as the login does,
 * uses post and waits later.
 */
package top.fenvivex.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import java.io.BufferedReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import top.fenvivex.android.stubs.StandIn;

/**
 * The start: Robolectric is the Android host. It launches MainActivity with its real bridge and
 * plugins, then posts each line of the file named by -Dcalls ({"pluginId", "methodName",
 * "options"}) through the bridge's message handler as the page's JavaScript does, waiting for each
 * reply, and prints each reply the bridge hands to the WebView and each activity the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Set only by launch; the instance JUnit itself creates for run keeps it null, which is why
     * run launches its own.
     */
    public MainActivity activity;
    /** Activities the app started, in order. */
    public final List<Intent> started = new ArrayList<>();
    /**
     * Keyed by callbackId and never cleared, so a reply can be read more than once.
     */
    private final Map<String, JSONObject> replies = new HashMap<>();
    private boolean print;
    /**
     * Source of callbackIds "1", "2" and so on; each launch makes a new Start, so ids restart at
     * 1.
     */
    private int calls;

    @Test
    public void run() throws Exception {
        Start app = launch();
        app.print = true;
        // Read a line at a time, so the file may be a pipe fed while replies come back.
        BufferedReader input = Files.newBufferedReader(Paths.get(System.getProperty("calls")));
        for (String line; (line = input.readLine()) != null; ) {
            if (line.isBlank()) continue;
            JSONObject message = new JSONObject(line);
            // Options may be left out of a line; optJSONObject then gives null and post sends {}.
            System.out.println(app.call(message.getString("pluginId"), message.getString("methodName"), message.optJSONObject("options")));
        }
        input.close();
    }

    /**
     * Does the device's part (the stand-in server, a WebView package, the installed app's signer)
     * and launches the app.
     */
    public static Start launch() throws Exception {
        // StandIn.start returns at once after its first run, so the server and its release carry
        // over between launches in one JVM.
        StandIn.start();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.200";
        // Set before the activity is built, so the WebView package is already reported while it is
        // created.
        ShadowWebView.setCurrentWebViewPackage(webView);
        Start app = new Start();
        app.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.sign(new Signature(StandIn.keys().getCertificate("stand-in").getEncoded()));
        return app;
    }

    /** On a phone the installed app is signed; here this sets the signer it reports. */
    public void sign(Signature signer) {
        PackageInfo installed = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // Replaces the whole signing info, so the last sign call decides which signer the app
        // reports.
        installed.signingInfo = new SigningInfo(2, List.of(signer), null, null);
    }

    public JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return reply(post(plugin, method, options));
    }

    /** Waits for the reply to the call with this callbackId. */
    public JSONObject reply(String id) throws Exception {
        return idle(() -> replies.get(id));
    }

    /** Sends a call as the page's JavaScript does and returns its callbackId. */
    public String post(String plugin, String method, JSONObject options) throws Exception {
        String id = String.valueOf(++calls);
        // The same JavaScript interface the page's bridge script calls, taken from Robolectric's
        // shadow WebView.
        MessageHandler handler = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin).put("methodName", method)
            .put("options", options == null ? new JSONObject() : options).toString());
        return id;
    }

    /**
     * Runs the main looper a task at a time, collecting replies and started activities, until
     * result gives a value; bounded by the login's five-minute deadline.
     */
    public <T> T idle(Supplier<T> result) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        String seen = webView.getLastEvaluatedJavascript();
        // 310000 ms is the login's five minutes (300 s) plus ten seconds, so a login that times
        // out still delivers its reply here.
        for (long end = System.currentTimeMillis() + 310000; System.currentTimeMillis() < end; ) {
            // With nothing queued, sleep 5 ms so other threads can post work; otherwise run
            // exactly one task, so replies and intents are checked after each.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
                started.add(intent);
                if (print) System.out.println("activity " + intent.getAction() + " " + intent.getDataString());
            }
            String script = webView.getLastEvaluatedJavascript();
            // Compared by identity: the same reply text twice is still two replies.
            if (script != seen && script.startsWith("window.Capacitor.fromNative(")) {
                // The prefix is 28 characters; dropping it and the final ')' leaves the reply
                // JSON, so window.Capacitor.fromNative({...}) becomes {...}.
                JSONObject reply = new JSONObject(script.substring(28, script.length() - 1));
                replies.put(reply.getString("callbackId"), reply);
            }
            // seen moves forward every step, so each evaluated script is recorded once.
            seen = script;
            T value = result.get();
            if (value != null) return value;
        }
        // Reached only when the deadline passes with result still giving null.
        throw new AssertionError("Sin respuesta");
    }
}
