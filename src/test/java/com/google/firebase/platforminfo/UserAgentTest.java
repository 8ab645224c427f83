/*
 * Tests that DefaultUserAgentPublisher builds its user agent as name/version pairs joined by
 * single spaces, with the component versions first and then the versions put into the
 * GlobalLibraryVersionRegistrar.
 */
package com.google.firebase.platforminfo;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.LinkedHashSet;

import org.junit.Test;

public class UserAgentTest {
    @Test
    public void userAgentJoinsComponentAndRegisteredVersions() {
        GlobalLibraryVersionRegistrar registrar = new GlobalLibraryVersionRegistrar();
        // A LinkedHashSet iterates in insertion order, so fire-core comes before kotlin in the
        // expected string.
        DefaultUserAgentPublisher publisher = new DefaultUserAgentPublisher(new LinkedHashSet<>(Arrays.asList(
                LibraryVersion.create("fire-core", "20.4.2"), LibraryVersion.create("kotlin", "2.1.0"))), registrar);
        // No registered versions: the component set alone, no trailing space.
        assertEquals("fire-core/20.4.2 kotlin/2.1.0", publisher.getUserAgent());
        // Registered later: read again on each call.
        registrar.registerVersion("fire-app", "1.0");
        assertEquals("fire-core/20.4.2 kotlin/2.1.0 fire-app/1.0", publisher.getUserAgent());
    }
}
