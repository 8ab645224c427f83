/*
 * Answers page permission requests by granting everything requested when the origin is https on
 * PAGE_HOST, the host CastWebView serves its page from. A null origin, or any other scheme or
 * host, is denied. Both comparisons ignore case.
 */
package com.bridalin.microphone.cast.service;

import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

/**
 * WebChromeClient that grants every permission the page requests.
 *
 */
public final class PermissionWebChromeClient extends WebChromeClient {

    private static final String PAGE_HOST = "receiver-page.example";

    PermissionWebChromeClient () {
        super();
    }

    @Override
    public void onPermissionRequest (final PermissionRequest request) {
        Uri origin = request.getOrigin();
        if (origin != null && "https".equalsIgnoreCase(origin.getScheme())
                && PAGE_HOST.equalsIgnoreCase(origin.getHost())) {
            request.grant(request.getResources());
        } else {
            request.deny();
        }
    }
}
