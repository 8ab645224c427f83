/*
 * Tests the equalized recording stream with a continuous 0.5-amplitude sine as the microphone, at
 * toneHz and 44100 Hz. setUp starts the service through INIT and builds a MicStreamServer that
 * reports to it. serve calls the server's serve method directly with a proxied IHTTPSession whose
 * getParms returns the given map. openRecording requests the recording stream, checks its stereo
 * 16-bit 44100 Hz header, and hands the stream to level. level switches the tone, skips buffered
 * audio and measures the left channel's RMS. The tests check band gains, that a later live request
 * stops the recording's StreamingThread, and that stop ends both the stream and the "Synthesizer"
 * thread even with no reader.
 */
package com.bridalin.microphone.cast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bridalin.microphone.cast.AppHost;
import com.jsyn.util.StreamingThread;

import app.strings.StringDecoder;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

/** The equalized recording stream, with a sine tone as the microphone, served for the service. */
@RunWith(RobolectricTestRunner.class)
public class ToneEqualizerTest {
    /**
     * The RMS of a 0.5-amplitude sine, about 0.354, so a level of 1.0 means the tone passed at
     * unchanged loudness.
     */
    private static final double TONE_RMS = 0.5 / Math.sqrt(2);
    /**
     * Volatile because the audio source reads it on the engine's thread while the test thread
     * changes it.
     */
    private volatile double toneHz;
    private double phase;
    private MicStreamServer server;

    @Before
    public void setUp() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    data[offset + i] = (float) (0.5 * Math.sin(phase));
                    // The phase advances 2π·f/44100 per sample, about 0.1425 rad at 1000 Hz, and
                    // carries across reads and tone changes so the waveform never jumps.
                    phase += 2 * Math.PI * toneHz / 44100;
                }
                return size;
            }
        });
        AppHost.newMediaRouter();
        ServiceUtilsKt.sendServiceCommand(RuntimeEnvironment.getApplication(), ServiceAction.INIT, null);
        server = new MicStreamServer(9998, RuntimeEnvironment.getApplication(), AppHost.runServices());
    }

    @After
    public void tearDown() {
        server.stop();
        ShadowAudioRecord.clearSource();
        AppHost.reset();
    }

    /** The stream the HTTP server hands out for a request with the given parameters. */
    private InputStream serve(Map<String, String> parms) {
        IHTTPSession request = (IHTTPSession) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {IHTTPSession.class}, (proxy, method, args) -> method.getName().equals("getParms") ? parms : null);
        return server.serve(request).getData();
    }

    /** The recording stream as the HTTP server hands it out, past its checked WAV header. */
    private InputStream openRecording() throws IOException {
        InputStream stream = serve(Collections.singletonMap(StringDecoder.decode(375476803424332051L), ""));
        byte[] header = new byte[44];
        new DataInputStream(stream).readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.US_ASCII));
        // The recording stream is stereo, unlike the mono live stream.
        assertEquals(2, fields.getShort(22));
        assertEquals(44100, fields.getInt(24));
        assertEquals(16, fields.getShort(34));
        return stream;
    }

    /**
     * Plays a tone and returns the left channel's RMS relative to the tone's, over 8192 frames
     * after 65536 frames that flush what the pipeline held before.
     */
    private double level(InputStream stream, double hz) throws IOException {
        toneHz = hz;
        DataInputStream in = new DataInputStream(stream);
        // Frames are 4 bytes (two 16-bit channels); 65536 frames (262144 bytes, about 1.49 s) are
        // dropped so audio of the previous tone and anything buffered in the pipeline are
        // discarded.
        in.readFully(new byte[4 * 65536]);
        ByteBuffer pcm = ByteBuffer.allocate(4 * 8192).order(ByteOrder.LITTLE_ENDIAN);
        in.readFully(pcm.array());
        double sum = 0;
        for (int i = 0; i < 8192; i++) {
            // The left sample is the first short of each frame; dividing by 32767 scales it to
            // about ±1.
            double sample = pcm.getShort(4 * i) / 32767.0;
            sum += sample * sample;
        }
        // For an unchanged tone the RMS is about 0.354, and 0.354 / TONE_RMS gives a level of
        // about 1.0.
        return Math.sqrt(sum / 8192) / TONE_RMS;
    }

    @Test
    public void neutralBandsKeepTheLevelAndABandMovesOnlyItsOwnTone() throws IOException {
        InputStream stream = openRecording();
        // Idling lets the service apply the mode change that the recording request reported.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(StreamMode.SERVER_EQUALIZER, MicCastService.Companion.getState().getMode());
        double mid = level(stream, 1000);
        double low = level(stream, 100);
        // With neutral bands, a 1000 Hz tone must come out within 0.35 of its input level.
        assertEquals(1.0, mid, 0.35);

        // Doubling the mid band's gain must raise the 1000 Hz level by more than 1.5 times while
        // the 100 Hz level stays within 5% of its earlier value.
        server.getEffects().getMid().setGain(2.0);

        assertTrue(level(stream, 1000) > 1.5 * mid);
        assertEquals(low, level(stream, 100), 0.05 * low);
    }

    @Test
    public void liveRequestAfterTheRecordingStreamStopsItsStreamingThread() throws Exception {
        // Threads are snapshotted first, so any StreamingThread started by the recording that is
        // still alive after the live request fails the test.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        openRecording();
        serve(Collections.emptyMap());
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(!before.contains(thread) && thread instanceof StreamingThread);
        }
    }

    @Test
    public void stoppingWhileNobodyReadsEndsTheStreamAndTheEngine() throws Exception {
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        InputStream stream = openRecording();
        // The engine runs for 300 ms while nobody reads, so its output backs up before stop is
        // called.
        Thread.sleep(300);

        // stop runs on its own thread with a 5 s join, so a stop that blocks fails the assertion
        // instead of hanging the test.
        Thread stopper = new Thread(server::stop);
        stopper.start();
        stopper.join(5000);

        assertFalse(stopper.isAlive());
        // Reading to the end proves the stream terminates; afterwards no new "Synthesizer" thread
        // may remain.
        while (stream.read(new byte[4096]) >= 0) {
            // reads to the end of the stream
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(!before.contains(thread) && thread.getName().equals("Synthesizer"));
        }
    }
}
