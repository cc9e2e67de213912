/*
 * Checks the ray directions the scanner casts and how a ScanJob hands out ray indices.
 * coneDirection spreads rays inside a cone around an axis, given the cosine of the half-angle.
 * fibonacciDirection covers a whole sphere. ScanJob gives out each index once before it reports
 * completion.
 */
package com.obletro.echoblind.client.echo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class EchoScannerTest {
    @Test
    void coneRaysStayInsideTheConeAndReachItsRim() {
        final double cosine = Math.cos(Math.toRadians(27.5D));
        // The axes include unnormalised ones, a nearly vertical one and one pointing straight
        // down.
        for (Vec3 axis : new Vec3[] {new Vec3(0, 0, 1), new Vec3(0, -1, 0), new Vec3(0, 3, 0.01), new Vec3(-1, 0.5, 2)}) {
            double widest = 1.0D;
            for (int index = 0; index < 3456; index++) {
                final Vec3 ray = EchoScanner.coneDirection(index, 3456, axis, cosine);
                final Vec3 unit = axis.normalize();
                final double along = ray.x * unit.x + ray.y * unit.y + ray.z * unit.z;
                assertEquals(1.0D, Math.sqrt(ray.lengthSqr()), 1.0E-9D);
                assertTrue(along >= cosine - 1.0E-9D, () -> ray + " leaves the cone around " + axis);
                widest = Math.min(widest, along);
            }
            // The smallest dot product matches the cosine, so the rays reach the 27.5° rim and do
            // not just stay inside it.
            assertEquals(cosine, widest, 1.0E-3D);
        }
    }

    @Test
    void sphereRaysAreUnitVectorsFromPoleToPoleSpreadAllAround() {
        final int total = 1536;
        Vec3 sum = Vec3.ZERO;
        for (int index = 0; index < total; index++) {
            final Vec3 ray = EchoScanner.fibonacciDirection(index, total);
            assertEquals(1.0D, Math.sqrt(ray.lengthSqr()), 1.0E-9D);
            sum = sum.add(ray);
        }
        assertEquals(1.0D, EchoScanner.fibonacciDirection(0, total).y, 1.0E-9D);
        assertEquals(-1.0D, EchoScanner.fibonacciDirection(total - 1, total).y, 1.0E-9D);
        // The average of all rays is nearly zero, so no side of the sphere is favoured.
        assertTrue(Math.sqrt(sum.lengthSqr()) / total < 0.01D, sum::toString);
        assertEquals(new Vec3(0, 1, 0), EchoScanner.fibonacciDirection(0, 1));
    }

    @Test
    void aScanJobClaimsEveryRayOnceAndThenCompletes() {
        for (int total : new int[] {1, 768, 1536, 3456}) {
            final EchoScanner.ScanJob job = new EchoScanner.ScanJob(total);
            final Set<Integer> claimed = new HashSet<>();
            for (int claim = 0; claim < total; claim++) {
                assertTrue(!job.complete() && claimed.add(job.claimNextRay()));
            }
            // markCompletionReported returns true only on its first call after completion.
            assertTrue(job.complete() && job.markCompletionReported() && !job.markCompletionReported());
            assertEquals(total, claimed.size());
            // Every claim is distinct and the highest is total - 1, so the indices are exactly 0
            // to total - 1.
            assertEquals(total - 1, claimed.stream().mapToInt(Integer::intValue).max().orElseThrow());
        }
    }
}
