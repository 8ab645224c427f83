/*
 * Identity predicate over weak listener references. Kotlin's removeAll uses it so that every
 * reference whose referent is the given listener is dropped.
 */
package com.bridalin.microphone.cast.service;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

// Predicate matching the weak references that point at the given listener
final class ListenerMatcher extends Lambda implements Function1 {
    final AudioReadyListener listener;

    ListenerMatcher(AudioReadyListener listener) {
        super(1);
        this.listener = listener;
    }

    public final boolean matches(WeakReference<AudioReadyListener> reference) {
        return reference.get() == listener;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object invoke(Object reference) {
        // Kotlin calls this untyped entry point and the boolean result is boxed. An argument that
        // is not a WeakReference throws ClassCastException.
        return matches((WeakReference<AudioReadyListener>) reference);
    }
}
