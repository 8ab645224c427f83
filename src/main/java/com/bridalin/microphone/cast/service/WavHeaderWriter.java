/*
 * Produces the 44-byte header of a PCM WAV file: a RIFF chunk, a 16-byte fmt chunk and the data
 * chunk header. createWavBytes derives the chunk sizes and byte rate from the total file size and
 * format, and buildHeader lays them out with every multi-byte field little-endian.
 */
package com.bridalin.microphone.cast.service;

public class WavHeaderWriter {
    /**
     * Each 32-bit field is written low byte first by shifting and masking, so bits above 32 are
     * dropped; channels and bits per sample take one byte each, followed by a zero high byte.
     */
    static private byte[] buildHeader (long totalAudioLen, long totalDataLen, long longSampleRate, int channels, long byteRate, byte bitsPerSample) {
        return new byte[]{
            'R', 'I', 'F', 'F',                                         // ChunkID
            (byte) (totalDataLen & 255),                          // Chunk Size 1
            (byte) ((totalDataLen >> 8) & 255),                   // Chunk Size 2
            (byte) ((totalDataLen >> 16) & 255),                  // Chunk Size 3
            (byte) ((totalDataLen >> 24) & 255),                  // Chunk Size 4
            'W', 'A', 'V', 'E',                                         // Format
            'f', 'm', 't', ' ',                                         // Subchunk1ID
            16, 0, 0, 0,                                                        // SubChunk1Size
            1, 0,                                                         // AudioFormat (PCM)
            (byte) channels, 0,                                         // NumChannels
            (byte) (longSampleRate & 255),                        // SampleRate 1
            (byte) ((longSampleRate >> 8) & 255),                 // SampleRate 2
            (byte) ((longSampleRate >> 16) & 255),                // SampleRate 3
            (byte) ((longSampleRate >> 24) & 255),                // SampleRate 4
            (byte) (byteRate & 255),                              // ByteRate 1
            (byte) ((byteRate >> 8) & 255),                       // ByteRate 2
            (byte) ((byteRate >> 16) & 255),                      // ByteRate 3
            (byte) ((byteRate >> 24) & 255),                      // ByteRate 4
            (byte) (channels * (bitsPerSample / 8)), 0,      // BlockAlign
            bitsPerSample, 0,               // BitsPerSample
            'd', 'a', 't', 'a',                                         // Subchunk2ID
            (byte) (totalAudioLen & 255),                         // AudioSubChunk2Size 1
            (byte) ((totalAudioLen >> 8) & 255),                  // AudioSubChunk2Size 2
            (byte) ((totalAudioLen >> 16) & 255),                 // AudioSubChunk2Size 3
            (byte) ((totalAudioLen >> 24) & 255)                  // AudioSubChunk2Size 4
        };
    }

    static public byte[] createWavBytes (long sampleRate, int channels, byte bitsPerSample, long totalSize) {
        // totalSize must include the header: 88244 bytes gives 88200 audio bytes and a RIFF size
        // of 88236, which is the file minus the 8-byte RIFF id and size fields.
        long totalAudioLen = totalSize - 44;
        // Byte rate multiplies before dividing: 2 channels at 44100 Hz and 16 bits give 176400.
        return buildHeader(totalAudioLen, totalAudioLen + 36, sampleRate, channels, channels * sampleRate * bitsPerSample / 8, bitsPerSample);
    }
}
