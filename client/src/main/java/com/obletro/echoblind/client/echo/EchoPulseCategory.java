/*
 * Sources an echo pulse can be attributed to.
 */
package com.obletro.echoblind.client.echo;

public enum EchoPulseCategory {
    PLAYER,
    MICROPHONE,
    CREEPER,
    HOSTILE,
    PASSIVE,
    EXPLOSION,
    FOOTSTEP
}
