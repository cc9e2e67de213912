// Stand-in for Simple Voice Chat's API: an Opus decoder that voice chat hands to a plugin.
package de.maxhenkel.voicechat.api.opus;

public interface OpusDecoder {

    short[] decode(byte[] data);

    void close();
}
