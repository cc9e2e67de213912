package com.obletro.echoblind.common.voicechat;

/**
 * Dependency-free audio analysis helpers shared by client and server voice-chat adapters.
 */
public final class PcmAudioMath
{
    private PcmAudioMath()
    {
    }

    /**
     * Returns the root-mean-square amplitude from 0.0 to 1.0.
     */
    public static float rms(short[] samples)
    {
        // Null or empty input counts as silence.
        if (samples == null || samples.length == 0)
        {
            return 0.0F;
        }
        double sum = 0.0D;
        for (short sample : samples)
        {
            // Dividing by 32768 maps the signed 16-bit range onto -1.0 to just under 1.0, so the
            // result never exceeds 1.0.
            double normalized = sample / 32768.0D;
            sum += normalized * normalized;
        }
        return (float) Math.sqrt(sum / samples.length);
    }
}
