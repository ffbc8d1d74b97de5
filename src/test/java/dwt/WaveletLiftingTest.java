/*
 * Checks that WaveletLifting's synthesis undoes a forward lifting that the test performs itself,
 * for the integer five-three filter and for the float nine-seven filter. Each test runs four
 * cases: lengths 7 and 8, with the high-pass band on either even or odd positions. It splits the
 * lifted line into a low band and a high band stored from index 1, then compares the rebuilt line
 * with SAMPLES.
 */
package dwt;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Both transforms are syntheses: inverseTransformLowFirst for a line starting low-pass,
 * inverseTransformHighFirst for one starting high-pass; the tests lift the other way first.
 */
public class WaveletLiftingTest {
    private static final int[] SAMPLES = {12, -7, 30, 4, 0, 99, -50, 17};

    /**
     * Applies whole-sample symmetric extension, reflecting once at either end without repeating
     * the edge sample. For n = 7, index -1 maps to 1 and index 7 maps to 2 * 6 - 7 = 5.
     */
    private static int mirror(int i, int n) {
        return i < 0 ? -i : i >= n ? 2 * (n - 1) - i : i;
    }

    @Test
    public void fiveThreeGivesTheSamplesBack() {
        for (int c = 0; c < 4; c++) {
            // c = 0..3 gives n = 7, 7, 8, 8 and high = 0, 1, 0, 1, which covers odd and even
            // lengths with either parity first.
            int n = 7 + c / 2, high = c % 2;
            int[] y = java.util.Arrays.copyOf(SAMPLES, n);
            for (int i = high; i < n; i += 2) {
                // In the predict step, each high-pass position loses the floor of its neighbours'
                // mean. The >> shift rounds toward negative infinity, and the integer inverse must
                // match it exactly.
                y[i] -= (y[mirror(i - 1, n)] + y[mirror(i + 1, n)]) >> 1;
            }
            for (int i = 1 - high; i < n; i += 2) {
                // The update step reads the high-pass values just computed, so the two loops must
                // run in this order.
                y[i] += (y[mirror(i - 1, n)] + y[mirror(i + 1, n)] + 2) >> 2;
            }
            // the high band from index 1; the samples come back at every second place from 1
            int[] low = new int[(n + high) / 2], hf = new int[1 + n - low.length], out = new int[2 * n];
            for (int i = 0; i < n; i++) {
                if (i % 2 == high) hf[1 + i / 2] = y[i]; else low[i / 2] = y[i];
            }
            if (high == 1) {
                // With high = 1, index 0 is low-pass, so the line starts low. The arguments give
                // the high band's offset 1 and length, then out's offset 1 and stride 2.
                new WaveletLifting(1).inverseTransformLowFirst(low, low.length, hf, 1, n - low.length, out, 1, 2);
            } else {
                new WaveletLifting(1).inverseTransformHighFirst(low, low.length, hf, 1, n - low.length, out, 1, 2);
            }
            for (int i = 0; i < n; i++) {
                assertEquals(SAMPLES[i], out[1 + 2 * i]);
            }
        }
    }

    @Test
    public void nineSevenGivesTheSamplesBackWithinRounding() {
        float[] steps = {-1.5861343f, -0.052980117f, 0.8829111f, 0.44350687f};
        for (int c = 0; c < 4; c++) {
            int n = 7 + c / 2, high = c % 2;
            float[] y = new float[n];
            for (int i = 0; i < n; i++) {
                y[i] = SAMPLES[i];
            }
            for (int s = 0; s < 4; s++) {
                // Even steps update the high-pass positions and odd steps update the low-pass
                // ones. Each step reads neighbours already changed by the step before.
                for (int i = s % 2 == 0 ? high : 1 - high; i < n; i += 2) {
                    y[i] += steps[s] * (y[mirror(i - 1, n)] + y[mirror(i + 1, n)]);
                }
            }
            float[] low = new float[(n + high) / 2], hf = new float[1 + n - low.length], out = new float[n];
            for (int i = 0; i < n; i++) {
                if (i % 2 == high) hf[1 + i / 2] = y[i] * 1.2301741f; else low[i / 2] = y[i] * 0.8128931f;
            }
            if (high == 1) {
                new WaveletLifting(0).inverseTransformLowFirst(low, low.length, hf, 1, n - low.length, out, 0, 1);
            } else {
                new WaveletLifting(0).inverseTransformHighFirst(low, low.length, hf, 1, n - low.length, out, 0, 1);
            }
            for (int i = 0; i < n; i++) {
                // Rounding through the float lifting steps and scaling leaves small errors, hence
                // the 1e-3 tolerance.
                assertEquals(SAMPLES[i], out[i], 1e-3f);
            }
        }
    }
}
