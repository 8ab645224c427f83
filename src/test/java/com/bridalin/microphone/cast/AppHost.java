package com.bridalin.microphone.cast;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.mediarouter.media.MediaRouter;

import com.bridalin.microphone.cast.service.MicCastService;

import app.strings.StringDecoder;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.Reference;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's host under Robolectric: starts MainActivity as a launcher would (README's start
 * command), and delivers the services the app starts or stops, which Robolectric does not run by
 * itself, to MicCastService through Robolectric's service controller, with the audio service
 * that the app looks up by a name the Android host here does not know.
 */
public final class AppHost {
    private static ServiceController<MicCastService> service;
    private static int startId;

    /** Delivers every pending start and stop of MicCastService, then runs the main looper. */
    public static MicCastService runServices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(MicCastService.class, intent).create();
                // The system's part: the audio service, under the name the app looks it up by.
                ShadowContextImpl base = Shadow.extract(service.get().getBaseContext());
                base.setSystemService(StringDecoder.decode(375470923614103827L), app.getSystemService(AudioManager.class));
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            reset();
        }
        return service != null ? service.get() : null;
    }

    /** Destroys the running service, as the system does on stopService. */
    public static void reset() {
        if (service != null) {
            service.destroy();
            service = null;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Gives androidx's MediaRouter a new global router at the start of a test: its static one is
     * bound to the framework router, which Robolectric resets between tests.
     */
    public static void newMediaRouter() {
        ReflectionHelpers.setStaticField(MediaRouter.class, "sGlobal", null);
        MediaRouter.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Runs the main looper, with its clock a second on. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds (billing and ads answer from IO threads). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Runs the main looper until billing has answered (an ad loaded, or a purchase known); returns
     * whether the user has bought pro.
     */
    public static boolean awaitBilling(MainActivity activity) throws InterruptedException {
        boolean[] purchased = new boolean[1];
        AdsListener listener = (adLoaded, isPurchased) -> purchased[0] = isPurchased;
        activity.getController().addListener(listener);
        waitFor(() -> activity.getController().getAdLoaded() || purchased[0]);
        Reference.reachabilityFence(listener);
        return purchased[0];
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Creates, starts and resumes MainActivity, prints its screen and writes it as a PNG. */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launcher {
        @Test
        public void start() throws Exception {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The main loop runs for a second while the app's background work (billing, ads, the
            // cast button's icon) answers.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                idle();
            }
            runServices();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + activity.getTitle());
            print(root);
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/main-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to " + png.getAbsolutePath());
        }

        private static void print(View view) {
            if (view.getVisibility() != View.VISIBLE) {
                return;
            }
            CharSequence text = view instanceof TextView ? ((TextView) view).getText() : null;
            boolean button = view instanceof Button || (view.isClickable() && !(view instanceof ViewGroup));
            if (button) {
                CharSequence name = text != null && text.length() > 0 ? text : view.getContentDescription();
                System.out.println("[button]" + (name != null ? " " + name : "") + (view.isEnabled() ? "" : " (disabled)"));
            } else if (text != null && text.length() > 0) {
                System.out.println(text);
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    print(group.getChildAt(i));
                }
            }
        }
    }
}
