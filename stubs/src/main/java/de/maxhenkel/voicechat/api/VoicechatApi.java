// Stand-in for Simple Voice Chat's API: the services voice chat hands to a plugin.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.opus.OpusDecoder;

public interface VoicechatApi {

    OpusDecoder createDecoder();

    double getVoiceChatDistance();
}
