/*
 * Kinds an entity revealed by an echo is sorted into.
 */
package com.obletro.echoblind.client.echo;

public enum EchoEntityKind {
    PLAYER,
    CREEPER,
    HOSTILE,
    PASSIVE
}
