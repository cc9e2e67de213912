// Stand-in for NeoForge's input events: mouse buttons, keys, and the game's use of a binding.
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    public abstract static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() {
            return button;
        }

        public int getAction() {
            return action;
        }

        public static class Post extends MouseButton {
            public Post(int button, int action) {
                super(button, action);
            }
        }
    }

    public static class Key extends InputEvent {
        private final int key;
        private final int scanCode;
        private final int action;

        public Key(int key, int scanCode, int action) {
            this.key = key;
            this.scanCode = scanCode;
            this.action = action;
        }

        public int getKey() {
            return key;
        }

        public int getScanCode() {
            return scanCode;
        }

        public int getAction() {
            return action;
        }
    }

    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        /**
         * Holds only whether the binding was attack; NeoForge's event also carries the key mapping
         * and hand.
         */
        private final boolean attack;
        private boolean swingHand = true;

        public InteractionKeyMappingTriggered(boolean attack) {
            this.attack = attack;
        }

        public boolean isAttack() {
            return attack;
        }

        /**
         * The choice is stored but nothing here reads it back, unlike NeoForge's event, which
         * exposes it through shouldSwingHand.
         */
        public void setSwingHand(boolean swingHand) {
            this.swingHand = swingHand;
        }
    }
}
