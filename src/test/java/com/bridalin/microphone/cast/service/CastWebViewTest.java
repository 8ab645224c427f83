/*
 * Robolectric tests for CastWebView, each built on a service that was started through an INIT
 * command. They check the page it loads on its https base URL, which origins its chrome client
 * grants the microphone, and how its web client answers requests for the recording cache file
 * versus other page paths. They also cover how a Chrome major version read from the user agent
 * reaches the shared session state, and what happens when the render process is lost once and then
 * twice. Each test gets a fresh media router and service in startService, and tearDown resets
 * AppHost so companion state does not carry into the next test.
 */
package com.bridalin.microphone.cast.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import androidx.preference.PreferenceManager;

import com.bridalin.microphone.cast.AppHost;
import com.bridalin.microphone.cast.R;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;

@RunWith(RobolectricTestRunner.class)
public class CastWebViewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MicCastService service;

    /** Starts the service. */
    @Before
    public void startService() throws Exception {
        AppHost.newMediaRouter();
        ServiceUtilsKt.sendServiceCommand(app, ServiceAction.INIT, null);
        // runServices runs the queued INIT command and hands back the service instance that every
        // CastWebView here is built from.
        service = AppHost.runServices();
    }

    @After
    public void tearDown() {
        AppHost.reset();
    }

    private static WebResourceRequest request(String url) {
        // A dynamic proxy stands in for the request: only getUrl answers, with the parsed URL, and
        // every other method returns null, so a getter with a primitive return type would throw on
        // unboxing if the client called it.
        return (WebResourceRequest) Proxy.newProxyInstance(CastWebViewTest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url) : null);
    }

    /** Asks the page's chrome client for the microphone from the origin; true when granted. */
    private static boolean granted(CastWebView view, String origin) {
        // A one-element array lets the anonymous grant callback record the outcome; it stays false
        // when deny is called or when neither callback runs before onPermissionRequest returns.
        boolean[] result = new boolean[1];
        shadowOf(view).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            @Override
            public Uri getOrigin() {
                return Uri.parse(origin);
            }

            @Override
            public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE};
            }

            @Override
            public void grant(String[] resources) {
                result[0] = true;
            }

            @Override
            public void deny() {
            }
        });
        return result[0];
    }

    @Test
    public void pageLoadsOnHttpsOriginWhichAloneGetsPermissions() {
        CastWebView view = new CastWebView(service);
        assertEquals("https://receiver-page.example/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("getUserMedia"));
        // Only the exact https origin is granted; the same host over http and another host over
        // https are both denied.
        assertTrue(granted(view, "https://receiver-page.example/"));
        assertFalse(granted(view, "http://receiver-page.example/"));
        assertFalse(granted(view, "https://other.example/"));
    }

    @Test
    public void recordingRequestsServeCacheFileAndOthersGoThroughAssets() throws Exception {
        WebViewClient client = shadowOf(new CastWebView(service)).getWebViewClient();
        String recording = "https://receiver-page.example/cx/a";
        byte[] recorded = "webm bytes".getBytes();
        Files.write(ServiceUtilsKt.getRecorderCacheFile(app).toPath(), recorded);
        // The cache file exists, but no "rec_mime_type" preference is stored yet, so the recording
        // path is not intercepted and null comes back.
        assertNull(client.shouldInterceptRequest(null, request(recording)));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("rec_mime_type", "audio/webm").commit();
        WebResourceResponse response = client.shouldInterceptRequest(null, request(recording));
        assertEquals("audio/webm", response.getMimeType());
        byte[] body = new byte[recorded.length];
        new DataInputStream(response.getData()).readFully(body);
        assertArrayEquals(recorded, body);
        // With the file deleted, the same recording URL is again not intercepted, even though the
        // MIME preference is still set.
        assertTrue(ServiceUtilsKt.getRecorderCacheFile(app).delete());
        assertNull(client.shouldInterceptRequest(null, request(recording)));
        // A non-recording path under the same origin is still answered, here with a text/html
        // response that has a body.
        WebResourceResponse page = client.shouldInterceptRequest(null, request("https://receiver-page.example/index.html"));
        assertEquals("text/html", page.getMimeType());
        assertNotNull(page.getData());
    }

    @Test
    public void oldChromeVersionIsStoredForOutdatedDialog() {
        new CastWebView(service);
        shadowOf(Looper.getMainLooper()).idle();
        // Under Robolectric's default user agent nothing is stored; idling the main looper first
        // runs any work the view posted.
        assertNull(MicCastService.Companion.getState().getVolumeLevel());
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 8.1) Chrome/68.0.3440.91 Mobile Safari/537.36");
        new CastWebView(service);
        shadowOf(Looper.getMainLooper()).idle();
        // With a "Chrome/68.0..." user agent, the major version 68 ends up in the state's
        // volumeLevel once the looper has run.
        assertEquals(Integer.valueOf(68), MicCastService.Companion.getState().getVolumeLevel());
    }

    @Test
    public void firstRenderLossRestartsPageSecondShowsToast() throws Exception {
        CastWebView view = new CastWebView(service);
        WebViewClient client = shadowOf(view).getWebViewClient();
        String toast = app.getString(R.string.unexpected_error_webview);
        // The first loss is reported as handled, and the service then holds a page again, which
        // the test reads from its private webView field by reflection.
        assertTrue(client.onRenderProcessGone(view, null));
        Field page = MicCastService.class.getDeclaredField("webView");
        page.setAccessible(true);
        assertNotNull(page.get(service));
        assertFalse(ShadowToast.showedToast(toast));
        // A second loss is also handled, but this time the unexpected_error_webview toast is
        // shown.
        assertTrue(client.onRenderProcessGone(view, null));
        assertTrue(ShadowToast.showedToast(toast));
    }
}
