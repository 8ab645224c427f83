package com.bridalin.microphone.cast;

import java.lang.ref.WeakReference;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * Predicate that matches weak references pointing at one listener.
 */
final class ListenerMatcher extends Lambda implements Function1 {
    final AdsListener listener;

    ListenerMatcher(AdsListener listener) {
        super(1);
        this.listener = listener;
    }
    
    /**
     * Tells whether the reference points at the listener
     */
    public final boolean matchesListener(WeakReference<AdsListener> weakRef) {
        final AdsListener target = weakRef.get();
        return target == listener;
    }
    
    @Override
    public Object invoke(Object obj) {
        return Boolean.valueOf(matchesListener((WeakReference<AdsListener>) obj));
    }
}
