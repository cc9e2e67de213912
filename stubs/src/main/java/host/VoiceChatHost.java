// Stand-in for Simple Voice Chat's server and client: hands the mod its API and delivers voice chat events to it.
package host;

import de.maxhenkel.voicechat.api.VoicechatApi;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.opus.OpusDecoder;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class VoiceChatHost implements VoicechatApi, EventRegistration {

    private final double voiceChatDistance;
    // Concurrent collections because events are posted from both the game thread and the microphone thread.
    private final Map<Class<?>, List<Consumer<?>>> handlers = new ConcurrentHashMap<>();
    private final List<ConcentusOpusDecoder> decoders = new CopyOnWriteArrayList<>();

    public VoiceChatHost(double voiceChatDistance) {
        this.voiceChatDistance = voiceChatDistance;
    }

    @Override
    public OpusDecoder createDecoder() {
        ConcentusOpusDecoder decoder = new ConcentusOpusDecoder();
        decoders.add(decoder);
        return decoder;
    }

    @Override
    public double getVoiceChatDistance() {
        return voiceChatDistance;
    }

    @Override
    public <T extends Event> void registerEvent(Class<T> eventClass, Consumer<T> onEvent) {
        handlers.computeIfAbsent(eventClass, key -> new CopyOnWriteArrayList<>()).add(onEvent);
    }

    // Delivers the event to the handlers registered for exactly its class, in registration order.
    @SuppressWarnings("unchecked")
    public void post(Event event) {
        List<Consumer<?>> registered = handlers.get(event.getClass());
        if (registered == null) {
            return;
        }
        for (Consumer<?> handler : registered) {
            ((Consumer<Event>) handler).accept(event);
        }
    }

    // Counts the decoders the mod created and has not closed yet, so a leak shows after a server stop.
    public int openDecoders() {
        int open = 0;
        for (ConcentusOpusDecoder decoder : decoders) {
            if (!decoder.isClosed()) {
                open++;
            }
        }
        return open;
    }
}
