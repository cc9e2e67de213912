/*
 * Immutable record of one entity revealed by an echo pulse, with its distance, kind and visibility
 * flags.
 */
package com.obletro.echoblind.client.echo;

import java.util.UUID;

public record EchoEntity(
    int entityId,
    UUID uuid,
    double distance,
    EchoEntityKind kind,
    boolean associatedSource,
    boolean occluded,
    float visibilityFactor
) {
}
