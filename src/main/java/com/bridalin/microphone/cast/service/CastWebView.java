/*
 * Hosts the bundled receiver page inside the mic cast service and connects it to that service. The
 * page is loaded from a raw resource with an https base URL on a fixed host, and scripts reach the
 * service through the name "$". Requests to that host are served from app resources, except paths
 * beginning with /cx/a, which return the recorder cache file. A finished page load triggers a
 * state publish on the service. A lost render process destroys the view and restarts WebRTC the
 * first time, and shows an error toast on any later loss.
 */
package com.bridalin.microphone.cast.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.webkit.WebViewAssetLoader;

import com.bridalin.microphone.cast.AndroidExtensionsKt;
import com.bridalin.microphone.cast.R;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;

/**
 * WebView that hosts the cast page and exposes the service to its scripts.
 *
 */
@SuppressLint({ "SetJavaScriptEnabled", "ViewConstructor" })
public final class CastWebView extends WebView {

    private final WeakReference<MicCastService> serviceRef;
    // Set on the first render process loss; a second loss in this instance no longer restarts
    // WebRTC.
    private boolean crashed;

    // ***************************************************************************************** //
    //                                          Constructor                                      //
    // ***************************************************************************************** //

    public CastWebView (MicCastService service) {
        super(service);

        // Set Service reference
        serviceRef = new WeakReference<>(service);

        // Build settings
        WebView.setWebContentsDebuggingEnabled(false);
        // The service object itself becomes the page's script bridge under the global name "$".
        addJavascriptInterface(service, "$");
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Pass old Chrome versions on to the service
        int version = getChromeVersion();
        // Only Chrome versions below 69 are passed to the service, through setVolumeLevel; the
        // fallback of 100 never triggers this.
        if (version < 69) {
            MicCastService ser = serviceRef.get();
            if (ser != null) ser.setVolumeLevel(version);
        }

        // Serve the raw resources under the page host
        WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .setDomain("receiver-page.example")
                .addPathHandler("/", new WebViewAssetLoader.ResourcesPathHandler(service))
                .build();

        // Add chrome client
        setWebChromeClient(new PermissionWebChromeClient());

        // Setup client
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished (WebView view, String url) {
                // Notify the service that the page is loaded
                MicCastService ser = serviceRef.get();
                if (ser != null) ser.publishState(null, false);
            }

            // Returning true tells WebView the loss was handled; returning false would let the
            // system kill the app process.
            @Override
            public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
                // Log why the render process went away
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // didCrash true means the renderer crashed, and false means the system killed
                    // it, typically for memory; a null detail is logged as unknown. Nothing is
                    // logged below API 26.
                    if (detail != null && detail.didCrash()) {
                        logEvent("webview_gone_crash");
                    } else if (detail != null && !detail.didCrash()) {
                        logEvent("webview_gone_memory");
                    } else {
                        logEvent("webview_gone_unknown");
                    }
                }

                // Destroy the gone webview
                AndroidExtensionsKt.destroyQuietly(CastWebView.this);

                // Restart web rtc if we haven't crashed yet
                if (!crashed) {
                    crashed = true;
                    MicCastService ser = serviceRef.get();
                    if (ser != null) ser.startWebRtc();
                } else {
                    logEvent("webview_double_crash");
                    MicCastService ser = serviceRef.get();
                    if (ser != null) {
                        Context ctx = ser.getApplicationContext();
                        if (ctx != null) {
                            AndroidExtensionsKt.showToast(ctx, R.string.unexpected_error_webview, Toast.LENGTH_LONG);
                        }
                    }
                }

                // Consume the error
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest (WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String path = url.getPath();
                // Case-sensitive prefix match, so /cx/a, /cx/abc and /cx/a/x all take this branch.
                if ((path != null) && StringsKt.startsWith(path, "/cx/a", false)) {
                    Context ctx = getContext();
                    if (ctx != null) {
                        String type = AndroidExtensionsKt.getStringPref(ctx, "rec_mime_type", null);
                        if (type != null) {
                            Context context = getContext();
                            File file;
                            if (context != null && (file = ServiceUtilsKt.getRecorderCacheFile(context)) != null && file.exists()) {
                                try {
                                    // The mime type comes from the rec_mime_type preference, not
                                    // from the file.
                                    return new WebResourceResponse(type, null, new FileInputStream(file));
                                } catch (FileNotFoundException ex) {
                                    // The file can vanish between exists() and opening; the
                                    // checked exception is rethrown unchanged through rethrow.
                                    throw rethrow(ex);
                                }
                            }
                        }
                    }
                    // Null lets WebView fetch the URL itself; these paths never fall through to
                    // the asset loader.
                    return null;
                }

                WebResourceResponse returnValue = null;
                try {
                    String url2 = request.getUrl().toString();
                    // Inserts /raw after the host, so /app.js is looked up as /raw/app.js and the
                    // "/"-mounted resources handler reads from the raw resource folder.
                    String raw2 = StringsKt.replace(url2, "receiver-page.example",
                            "receiver-page.example/raw", false);
                    returnValue = assetLoader.shouldInterceptRequest(Uri.parse(raw2));
                } catch (Throwable th) {
                    // Any failure is recorded and the request gets null, leaving WebView to fetch
                    // it.
                    AndroidExtensionsKt.recordThrowableToCrashlytics(th);
                }

                return returnValue;
            }

            // Rethrows a checked exception without wrapping it
            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException rethrow (Throwable thrown) throws T {
                // Generic erasure makes this cast unchecked, so the original checked exception is
                // thrown; the RuntimeException return type only lets callers write throw
                // rethrow(...).
                throw (T) thrown;
            }
        });


        // Load page
        try (InputStream rawHtml = service.getResources().openRawResource(R.raw.index)) {
            String data = IOUtils.toString(rawHtml, StandardCharsets.UTF_8);
            // The https base on the asset host gives the page the origin that
            // PermissionWebChromeClient accepts and that shouldInterceptRequest rewrites.
            loadDataWithBaseURL("https://receiver-page.example/", data, "text/html", "UTF-8", "");
        } catch (IOException ex) {
            AndroidExtensionsKt.recordThrowableToCrashlytics(ex);
        }
    }

    private void logEvent (String msg) {
        MicCastService service = serviceRef.get();
        if (service != null) {
            AndroidExtensionsKt.logAnalyticsEvent(service, msg, null);
        }
    }

    // Any exception is recorded along with the user agent, and the result falls back to 100, above
    // the 69 threshold the constructor checks.
    private int getChromeVersion () {
        Integer result = null;

        try {
            // Catch any regex errors
            Regex regex = new Regex("Chrome[^0-9]*([0-9]+)", RegexOption.IGNORE_CASE);
            String userAgent = getSettings().getUserAgentString();
            // The first match whose digits parse as an Int wins; the result is null if none do.
            result = SequencesKt.firstOrNull(SequencesKt.mapNotNull(regex.findAll(userAgent, 0), ChromeVersionParser.INSTANCE));
        } catch (Throwable error) {
            AndroidExtensionsKt.recordThrowableToCrashlytics(error);
            String userAgent = getSettings().getUserAgentString();
            if (userAgent != null) {
                AndroidExtensionsKt.logMessageToCrashlytics("Failed user agent: " + userAgent, true);
            }
        }

        // Assume a recent version if none was found
        return (result != null) ? result : 100;
    }
}
