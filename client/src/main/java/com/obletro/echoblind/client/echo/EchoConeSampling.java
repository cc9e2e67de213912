/*
 * Spreads sample cosines evenly across a cone: sample i of n takes the midpoint of its slice
 * between 1 and the cone's cosine.
 */
package com.obletro.echoblind.client.echo;

public final class EchoConeSampling {
    private EchoConeSampling() {}

    public static double cosineForIndex(int index, int count, double coneCosine) {
        if (count <= 0 || index < 0 || index >= count) {
            throw new IllegalArgumentException("index must be inside a positive sample count");
        }
        double fraction = (index + 0.5) / count;
        return 1.0 - fraction * (1.0 - coneCosine);
    }
}
