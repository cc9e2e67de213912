// Stand-in for Simple Voice Chat's API: audio the client receives from other players.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

public interface ClientReceiveSoundEvent extends Event {

    // Audio spoken by an entity, positioned at that entity.
    final class EntitySound implements ClientReceiveSoundEvent {

        private final UUID id;
        private final UUID entityId;
        private final short[] rawAudio;

        public EntitySound(UUID id, UUID entityId, short[] rawAudio) {
            this.id = id;
            this.entityId = entityId;
            this.rawAudio = rawAudio;
        }

        // The audio channel's id.
        public UUID getId() {
            return id;
        }

        // The speaking player's id.
        public UUID getEntityId() {
            return entityId;
        }

        public short[] getRawAudio() {
            return rawAudio;
        }
    }
}
