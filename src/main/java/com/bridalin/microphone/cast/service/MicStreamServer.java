/*
 * Serves audio over HTTP from one of three sources, chosen per request by query parameter: a
 * filtered recording pipeline, a cached recording file, or a live PCM stream with a WAV header in
 * front. The live and filtered paths share one RecordingSession. Opening either path replaces that
 * session when its encoding does not fit, and closes every tracked stream first. In the filtered
 * path, a JSyn synthesiser reads the session and routes it through a ToneEqualizer into an
 * AudioPipeline, whose encoded bytes land in a shared chunk buffer that each response reads.
 * stopRecording marks the server closed until resume is called, while stop also drops the context.
 */
package com.bridalin.microphone.cast.service;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;

import com.bridalin.microphone.cast.AndroidExtensionsKt;
import com.jsyn.JSyn;
import com.jsyn.Synthesizer;
import com.jsyn.ports.UnitInputPort;
import com.jsyn.ports.UnitOutputPort;
import com.jsyn.unitgen.LineIn;

import app.strings.StringDecoder;
import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Embedded HTTP server that streams recorded audio to its clients.
 */
public final class MicStreamServer extends NanoHTTPD {
    /**
     * Current recording. Either open path replaces it when its encoding does not match, and
     * cleanup sets it to null.
     */
    private RecordingSession session;
    private Synthesizer synth;
    private AudioPipeline encoder;
    private LineIn recordSource;
    private ToneEqualizer effects;
    private boolean closed;
    /**
     * Held weakly so the server does not keep the Context alive. After stop sets contextRef to
     * null, the cache path and analytics logging are skipped.
     */
    private WeakReference<Context> contextRef;
    private WeakReference<StateListener> listenerRef;
    /**
     * Shared by the encoder's writer and every recording-stream reader, and emptied by
     * stopAudioPipeline.
     */
    private final ChunkBuffer<byte[]> buffer;
    /**
     * Weak references to handed-out streams, so cleanup can close those still reachable without
     * this list keeping them alive.
     */
    private final List<WeakReference<InputStream>> openStreams;

    public MicStreamServer(int port, Context context, StateListener listener) {
        super(port);
        contextRef = new WeakReference<>(context);
        listenerRef = new WeakReference<>(listener);
        buffer = new ChunkBuffer<>(30);
        openStreams = new ArrayList<>();
    }

    private InputStream openLiveStream() {
        // A null result here makes serve answer 503.
        if (closed) {
            return null;
        }
        RecordingSession current = session;
        // An existing 16-bit or 8-bit PCM session is reused. Any other state, including a float
        // session from the recording path, first has its tracked streams closed and its filtered
        // pipeline stopped, and then a new session is opened with both PCM encodings.
        if (current == null || current.getEncoding() != AudioFormat.ENCODING_PCM_16BIT) {
            RecordingSession other = session;
            if (other == null || other.getEncoding() != AudioFormat.ENCODING_PCM_8BIT) {
                cleanup();
                stopAudioPipeline();
                (session = new RecordingSession(AudioFormat.ENCODING_PCM_16BIT,
                        AudioFormat.ENCODING_PCM_8BIT)).start();
            }
        }
        RecordingSession active = session;
        if (active != null) {
            // Bits per sample follow the session's audio format: 8 for 8-bit PCM, otherwise 16.
            // The data length is a fixed constant, not a measured one.
            byte[] wavHeader = WavHeaderWriter.createWavBytes(active.getSampleRate(), active.getChannelCount(),
                    (byte) (active.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16), 4094967290L);
            ByteArrayInputStream streamHeader = new ByteArrayInputStream(wavHeader);
            // Only the body is tracked for cleanup, since the in-memory header stream needs no
            // release.
            SessionStream body = new SessionStream(active.getSource());
            openStreams.add(new WeakReference<>(body));
            return new SequenceInputStream(streamHeader, body);
        }
        return null;
    }

    /**
     * Returns null when the context has been collected or cleared by stop, or when the cache file
     * does not exist. This path does not check the closed flag.
     */
    private InputStream openCacheFileStream() {
        try {
            WeakReference<Context> ref = contextRef;
            FileInputStream stream = null;
            if (ref != null) {
                Context context = ref.get();
                if (context != null) {
                    File file = ServiceUtilsKt.getRecorderCacheFile(context);
                    if (file.exists()) {
                        stream = new FileInputStream(file);
                        openStreams.add(new WeakReference<>(stream));
                    }
                }
            }
            return stream;
        } catch (Throwable thrown) {
            // A checked exception such as FileNotFoundException, thrown if the file vanishes
            // between exists and open, propagates undeclared out of serve.
            throw sneakyThrow(thrown);
        }
    }

    private SequenceInputStream openRecordingStream() {
        if (closed) {
            return null;
        }
        ToneEqualizer equalizer = null;
        RecordingSession current = session;
        // The pipeline is built only when no float session exists. Later calls reuse it and just
        // attach another reader to the shared buffer.
        if (current == null || current.getEncoding() != AudioFormat.ENCODING_PCM_FLOAT) {
            cleanup();
            (session = new RecordingSession(AudioFormat.ENCODING_PCM_FLOAT)).start();
            RecordingSession active = session;
            if (active != null) {
                Synthesizer created = JSyn.createSynthesizer(new AndroidAudioInputBridge(active));
                synth = created;
                if (created != null) {
                    // Runs at the session's sample rate with two input and two output channels,
                    // matching the two channels each filter band wires.
                    created.start(active.getSampleRate(), -1, 2, -1, 2);
                }
                LineIn source = recordSource = new LineIn();
                if (synth != null) {
                    synth.add(source);
                }
                ChunkOutputStream chunkStream = new ChunkOutputStream(buffer);
                // Encoder output is buffered before reaching the chunk buffer, so readers receive
                // it in larger pieces.
                BufferedOutputStream buffered = new BufferedOutputStream(chunkStream, 6800);
                encoder = synth != null ? new AudioPipeline(synth, buffered, 2, 16) : null;
                if (synth != null) {
                    equalizer = new ToneEqualizer(synth);
                }
                // Exposed through getEffects so callers can adjust band gains while streaming. It
                // stays null when no synthesiser was created.
                effects = equalizer;
                if (recordSource != null) {
                    UnitOutputPort sourceOutput = recordSource.output;
                    if (sourceOutput != null && equalizer != null) {
                        // Wiring order: the line input feeds every band, every band feeds the
                        // encoder input, and only then does the encoder start.
                        equalizer.connectOutput(sourceOutput);
                    }
                }
                if (encoder != null) {
                    UnitInputPort pipelineInput = encoder.getInput();
                    if (pipelineInput != null && effects != null) {
                        effects.connectInput(pipelineInput);
                    }
                }
                if (encoder != null) {
                    encoder.start();
                }
            }
            // The listener is told only about newly built pipelines, not about reuse of an
            // existing one.
            WeakReference<StateListener> ref = listenerRef;
            if (ref != null) {
                StateListener listener = ref.get();
                if (listener != null) {
                    listener.onAudioStarted();
                }
            }
        }
        return new SequenceInputStream(new ChunkInputStream(buffer));
    }

    /** Closes every handed-out stream and releases the recording session. */
    private void cleanup() {
        Iterator<WeakReference<InputStream>> iterator = openStreams.iterator();
        while (iterator.hasNext()) {
            // Collected references yield null and are skipped.
            InputStream stream = iterator.next().get();
            if (stream != null) {
                AndroidExtensionsKt.closeQuietly(stream);
            }
        }
        openStreams.clear();
        try {
            RecordingSession current = session;
            // Only an initialized session is stopped and released, and errors are swallowed. The
            // field is nulled in every case, so the next open starts fresh.
            if (current != null && current.getState() == AudioRecord.STATE_INITIALIZED) {
                if (session != null) {
                    session.stop();
                }
                if (session != null) {
                    session.release();
                }
            }
        } catch (Throwable ignored) {
        }
        session = null;
    }

    /** Stops the record source, the encoder and the synthesiser, then drops buffered audio. */
    private void stopAudioPipeline() {
        // Each stop has its own try block, so one failure cannot skip the rest.
        try {
            if (recordSource != null) {
                recordSource.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (encoder != null) {
                encoder.stop();
            }
        } catch (Throwable ignored) {
        }
        try {
            if (synth != null) {
                synth.stop();
            }
        } catch (Throwable ignored) {
        }
        // Dropping buffered chunks keeps stale audio from reaching the next reader.
        buffer.clear();
    }

    public final ToneEqualizer getEffects() {
        return effects;
    }

    /** Called by the Service when it stops. Tears down the recording path. */
    public final synchronized void stopRecording() {
        // With closed set, the live and recording paths return null, so requests get 503 until
        // resume is called.
        closed = true;
        cleanup();
        stopAudioPipeline();
    }

    /** Allows streams to be opened again. */
    public final void resume() {
        closed = false;
    }

    @Override
    public synchronized Response serve(IHTTPSession httpSession) {
        // The recording parameter wins over the cache parameter. With neither, the live path is
        // used.
        boolean useRecordingStream = httpSession.getParms().containsKey(StringDecoder.decode(375476803424332051L));
        boolean useCacheStream = httpSession.getParms().containsKey(StringDecoder.decode(375476794834397459L));
        InputStream stream;
        if (useRecordingStream) {
            stream = openRecordingStream();
        } else if (useCacheStream) {
            stream = openCacheFileStream();
        } else {
            stream = openLiveStream();
        }
        Response response;
        if (stream != null) {
            response = newChunkedResponse(Response.Status.OK, StringDecoder.decode(375476786244462867L), stream);
            response.addHeader(StringDecoder.decode(375476734704855315L), StringDecoder.decode(375476614445771027L));
        } else {
            // A null stream from any path becomes a logged analytics event and a 503 response.
            WeakReference<Context> ref = contextRef;
            if (ref != null) {
                AndroidExtensionsKt.logAnalyticsEventWeak(ref, StringDecoder.decode(375476567201130771L), null);
            }
            response = newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, StringDecoder.decode(375476481301784851L),
                    StringDecoder.decode(375476434057144595L));
        }
        return response;
    }

    @Override
    public synchronized void stop() {
        // Server shutdown errors are ignored so the teardown below still runs.
        try {
            super.stop();
        } catch (Throwable ignored) {
        }
        try {
            WeakReference<Context> ref = contextRef;
            if (ref != null) {
                ref.clear();
            }
            contextRef = null;
        } catch (Throwable ignored) {
        }
        cleanup();
        stopAudioPipeline();
    }

    /** Rethrows {@code thrown} without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes this cast a no-op at run time, so a checked exception leaves without a
        // throws clause.
        throw (T) thrown;
    }
}
