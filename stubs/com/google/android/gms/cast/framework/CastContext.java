/*
 * Fakes a cast receiver through androidx.mediarouter. The provider publishes one TV route whose
 * volume and connection state mirror the current CastSession. The router callback turns selection
 * changes of that route into SessionManager calls. Volume requests on the route go back into the
 * session, which republishes the route.
 */
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastDevice;

import java.io.IOException;

/**
 * Stand-in for the Cast framework's CastContext (no cast device here): one per application,
 * configured by the OptionsProvider the manifest names. It publishes one media route, a stand-in
 * receiver, through androidx.mediarouter under a control category made from the receiver app id;
 * selecting that route starts a CastSession and unselecting it ends the session. Call it on the
 * main thread, as MediaRouter requires.
 */
public class CastContext {
    private static final String OPTIONS_PROVIDER_KEY = "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";
    private static final String CATEGORY_PREFIX = "com.google.android.gms.cast.CATEGORY_CAST/";
    private static final String ROUTE_ID = "stand-in-receiver";
    private static final String DEVICE_NAME = "Living Room TV";
    private static final int VOLUME_STEPS = 20;

    private static CastContext instance;

    private final Context context;
    private final CastOptions castOptions;
    private final MediaRouteSelector selector;
    private final SessionManager sessionManager;
    private final MediaRouter router;
    private final ReceiverRouteProvider provider;
    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter mediaRouter, MediaRouter.RouteInfo route) {
            if (route.getProviderInstance() == provider) {
                sessionManager.startSession(new CastDevice(route.getName()));
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter mediaRouter, MediaRouter.RouteInfo route) {
            if (route.getProviderInstance() == provider) {
                sessionManager.endSession();
            }
        }
    };

    private CastContext(Context context) {
        this.context = context;
        castOptions = readCastOptions(context);
        selector = new MediaRouteSelector.Builder()
                .addControlCategory(CATEGORY_PREFIX + castOptions.getReceiverApplicationId())
                .build();
        sessionManager = new SessionManager(this);
        provider = new ReceiverRouteProvider(context);
        router = MediaRouter.getInstance(context);
        router.addProvider(provider);
        router.addCallback(selector, routeCallback);
    }

    /** The application's CastContext; a new application (as in each test) gets a new one. */
    public static synchronized CastContext getSharedInstance(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new application context replaces the instance, unlike the real CastContext, which
        // keeps one instance for the process; this stub also skips the real main-thread check.
        if (instance == null || instance.context != app) {
            instance = new CastContext(app);
        }
        return instance;
    }

    public CastOptions getCastOptions() {
        return castOptions;
    }

    /**
     * Holds only the cast category; the real merged selector also adds categories from the options
     * provider's additional session providers, which this stub never reads.
     */
    public MediaRouteSelector getMergedSelector() {
        return selector;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    /**
     * Test-only: selects the stand-in receiver's route, as its pick in the chooser dialog does.
     * Posted to the main looper, so that MediaRouter has first handled the route's addition.
     */
    public void selectRouteForTest() {
        provider.getHandler().post(() -> {
            for (MediaRouter.RouteInfo route : router.getRoutes()) {
                if (route.getProviderInstance() == provider) {
                    route.select();
                }
            }
        });
    }

    /** Republishes the route with the current session's volume and connection state. */
    void publishRoute() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            provider.publish();
        } else {
            provider.getHandler().post(provider::publish);
        }
    }

    /** Unselects the route when it is the selected one. */
    void unselectRoute(boolean stopCasting) {
        if (router.getSelectedRoute().getProviderInstance() == provider) {
            router.unselect(stopCasting ? MediaRouter.UNSELECT_REASON_STOPPED : MediaRouter.UNSELECT_REASON_DISCONNECTED);
        }
    }

    private static CastOptions readCastOptions(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String className = info.metaData != null ? info.metaData.getString(OPTIONS_PROVIDER_KEY) : null;
            if (className == null) {
                throw new IllegalStateException("The manifest has no meta-data " + OPTIONS_PROVIDER_KEY);
            }
            OptionsProvider optionsProvider =
                    (OptionsProvider) Class.forName(className).getDeclaredConstructor().newInstance();
            return optionsProvider.getCastOptions(context);
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the cast options provider", e);
        }
    }

    /** Publishes the stand-in receiver's route; its volume is the current session's. */
    private final class ReceiverRouteProvider extends MediaRouteProvider {
        ReceiverRouteProvider(Context context) {
            super(context);
            publish();
        }

        void publish() {
            IntentFilter filter = new IntentFilter();
            for (String category : selector.getControlCategories()) {
                filter.addCategory(category);
            }
            CastSession session = sessionManager.getCurrentCastSession();
            double volume = session != null ? session.getVolume() : 0.5;
            MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, DEVICE_NAME)
                    .addControlFilter(filter)
                    .setEnabled(true)
                    .setConnectionState(session != null
                            ? MediaRouter.RouteInfo.CONNECTION_STATE_CONNECTED
                            : MediaRouter.RouteInfo.CONNECTION_STATE_DISCONNECTED)
                    .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                    .setVolumeHandling(MediaRouter.RouteInfo.PLAYBACK_VOLUME_VARIABLE)
                    .setVolumeMax(VOLUME_STEPS)
                    .setVolume((int) Math.round(volume * VOLUME_STEPS))
                    .build();
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
        }

        @Override
        public RouteController onCreateRouteController(String routeId) {
            return new RouteController() {
                @Override
                public void onSetVolume(int volume) {
                    setSessionVolume(volume);
                }

                @Override
                public void onUpdateVolume(int delta) {
                    CastSession session = sessionManager.getCurrentCastSession();
                    if (session != null) {
                        setSessionVolume((int) Math.round(session.getVolume() * VOLUME_STEPS) + delta);
                    }
                }
            };
        }

        private void setSessionVolume(int volume) {
            CastSession session = sessionManager.getCurrentCastSession();
            if (session != null) {
                try {
                    session.setVolume(Math.max(0, Math.min(volume, VOLUME_STEPS)) / (double) VOLUME_STEPS);
                } catch (IOException ignored) {
                    // the session ended meanwhile
                }
            }
        }
    }
}
