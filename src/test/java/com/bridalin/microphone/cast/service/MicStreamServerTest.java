/*
 * Tests MicStreamServer over real HTTP on port 9998, with the server socket bound to loopback
 * only. The microphone is a ShadowAudioRecord source: byte reads get each byte's index within the
 * read, and float reads get 0.25. The live stream must start with a 44-byte mono, 16-bit, 44100 Hz
 * WAV header followed by the raw bytes. A query parameter switches to streaming the recorder cache
 * file, and a missing file or a stopped recording gets 503.
 */
package com.bridalin.microphone.cast.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.strings.StringDecoder;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MicStreamServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MicStreamServer server;

    /** Starts the server as the service does, bound to this machine only. */
    private void startServer(StateListener listener) throws IOException {
        server = new MicStreamServer(9998, app, listener);
        // Overriding bind keeps the requested port but swaps in the loopback address, so
        // connections to localhost:9998 reach this server.
        server.setServerSocketFactory(() -> new ServerSocket() {
            @Override
            public void bind(SocketAddress address, int backlog) throws IOException {
                super.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), ((InetSocketAddress) address).getPort()), backlog);
            }
        });
        server.start();
    }

    private static HttpURLConnection get(String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:9998/" + query).openConnection();
        // The 10 s read timeout makes a stalled stream fail the test instead of hanging it.
        connection.setReadTimeout(10_000);
        return connection;
    }

    private static byte[] read(InputStream in, int count) throws IOException {
        byte[] bytes = new byte[count];
        new DataInputStream(in).readFully(bytes);
        return bytes;
    }

    @Before
    public void feedMicrophone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offset, int size, boolean blocking) {
                // Each byte's value is its index within the read, so the first data bytes after
                // the header are predictable as 0 to 7.
                for (int i = 0; i < size; i++) {
                    audioData[offset + i] = (byte) i;
                }
                return size;
            }

            @Override
            public int readInFloatArray(float[] audioData, int offset, int size, boolean blocking) {
                Arrays.fill(audioData, offset, offset + size, 0.25f);
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void liveStreamIsWavDescribingTheMicrophonePcm() throws Exception {
        startServer(() -> { });
        HttpURLConnection connection = get("");
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        ByteBuffer header = ByteBuffer.wrap(read(in, 44)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header.array(), 0, 4));
        // Standard WAV fields: at offset 22 one channel, at 24 a 44100 Hz rate, at 28 a byte rate
        // of 88200 (44100 × 1 × 2 bytes), at 32 a block align of 2, and at 34 16 bits per sample.
        assertEquals(1, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(88200, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        // The microphone bytes pass through unchanged right after the header.
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5, 6, 7}, read(in, 8));
        connection.disconnect();
    }

    @Test
    public void cacheParameterStreamsTheRecordedFile() throws Exception {
        startServer(() -> { });
        byte[] recorded = "recorded audio".getBytes();
        Files.write(ServiceUtilsKt.getRecorderCacheFile(app).toPath(), recorded);
        HttpURLConnection connection = get("?" + StringDecoder.decode(375476794834397459L) + "=1");
        assertArrayEquals(recorded, read(connection.getInputStream(), recorded.length));
    }

    @Test
    public void closedServerOrMissingCacheFileAnswersUnavailable() throws Exception {
        startServer(() -> { });
        // No cache file has been written in this test, so the cache request answers 503.
        assertEquals(503, get("?" + StringDecoder.decode(375476794834397459L) + "=1").getResponseCode());
        server.stopRecording();
        // After stopRecording even the live stream answers 503.
        assertEquals(503, get("").getResponseCode());
    }
}
