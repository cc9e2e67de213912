package com.obletro.echoblind.client.microphone;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MicrophoneCaptureTest {
    private static byte[] bytes(int... values) {
        final byte[] bytes = new byte[values.length];
        for (int index = 0; index < values.length; index++) {
            bytes[index] = (byte) values[index];
        }
        return bytes;
    }

    @Test
    void pcm16RmsReadsSignedLittleEndianSamples() {
        // 16384 and -16384, low byte first.
        assertEquals(0.5, MicrophoneCapture.pcm16Rms(bytes(0x00, 0x40, 0x00, 0xC0), 4), 1e-12);
        assertEquals(1.0, MicrophoneCapture.pcm16Rms(bytes(0x00, 0x80), 2), 1e-12);
        // A low byte over 0x7F is not sign-extended: 0x3FFF.
        assertEquals(16383 / 32768.0, MicrophoneCapture.pcm16Rms(bytes(0xFF, 0x3F), 2), 1e-12);
        // Only the samples within the read length count; a trailing odd byte is ignored.
        assertEquals(Math.sqrt(0.125), MicrophoneCapture.pcm16Rms(bytes(0x00, 0x40, 0x00, 0x00, 0x00, 0x80), 4), 1e-12);
        assertEquals(0.5, MicrophoneCapture.pcm16Rms(bytes(0x00, 0x40, 0x7F), 3), 1e-12);
        // A length past the array or below zero is clamped.
        assertEquals(0.5, MicrophoneCapture.pcm16Rms(bytes(0x00, 0x40), 100), 1e-12);
        assertEquals(0.0, MicrophoneCapture.pcm16Rms(bytes(0x00, 0x40), -2), 0.0);
    }
}
