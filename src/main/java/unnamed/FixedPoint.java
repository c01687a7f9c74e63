/*
 * Fixed-point arithmetic on ints with 12 fractional bits, so ONE is 4096 and toFixed(3) is 12288.
 * mul and div work on magnitudes and put the sign back at the end.
 */
package unnamed;

public abstract class FixedPoint {
    private static int FRAC_BITS = 12;
    private static int ONE = 1 << FRAC_BITS;
    /**
     * Equals ONE - 1 and selects the fraction bits.
     */
    private static int FRAC_MASK = 4095;
    private static int PI = 12868;
    private static final int[] TABLE = { ONE, 11134, 30266, 82270, 223636 };

    public static int toFixed(int x) {
        return x << FRAC_BITS;
    }

    private static int max(int x, int y) {
        return x >= y ? x : y;
    }

    public static int mul(int x, int y) {
        int frac = FRAC_BITS;
        int mask = FRAC_MASK;

        // A whole-number operand multiplies directly: 2.0 (8192) times 1.5 (6144) is 2 * 6144 =
        // 12288, which is 3.0.
        if ((x & mask) == 0) {
            return (x >> frac) * y;
        }
        if ((y & mask) == 0) {
            return x * (y >> frac);
        }

        boolean neg = ((x < 0) && (y > 0)) || ((x > 0) && (y < 0));

        x = x < 0 ? -x : x;
        y = y < 0 ? -y : y;

        // Shifts both operands right, losing precision, until neither reaches 2^(31 - frac); the
        // final shift by FRAC_BITS - frac restores the scale.
        while (max(x, y) >= 1 << 31 - frac) {
            x >>= 1;
            y >>= 1;

            mask >>= 1;
            --frac;
        }

        // Adds the integer, fraction and two cross products, and the trailing << applies to the
        // whole sum. For 1.5 * 1.5 this is 4096 + 1024 + 2048 + 2048 = 9216, which is 2.25.
        int result = (((x >> frac) * (y >> frac)) << frac)
                + ((x & mask) * (y & mask) >> frac) + ((x & (mask ^ 0xFFFFFFFF)) * (y & mask) >> frac)
                + ((x & mask) * (y & (mask ^ 0xFFFFFFFF)) >> frac) << FRAC_BITS - frac;

        if (result < 0) {
            throw new ArithmeticException("Overflow");
        }

        if (neg) {
            result = -result;
        }

        return result;
    }

    public static int div(int x, int y) {
        int frac = FRAC_BITS;

        if (y == ONE) {
            return x;
        }

        // div(6144, 8192) takes this path: 6144 / 2 = 3072, which is 0.75.
        if ((y & FRAC_MASK) == 0) {
            return x / (y >> frac);
        }

        boolean neg = ((x < 0) && (y > 0)) || ((x > 0) && (y < 0));

        x = x < 0 ? -x : x;
        y = y < 0 ? -y : y;

        while (max(x, y) >= 1 << 31 - frac) {
            x >>= 1;
            y >>= 1;

            --frac;
        }

        // Shifting x up first keeps 12 fraction bits in the quotient: div(4096, 6144) is 16777216
        // / 6144 = 2730, about 0.667.
        int result = ((x << frac) / y) << FRAC_BITS - frac;
        return neg ? -result : result;
    }

    /**
     * Rounds a fixed-point value half away from zero to an integer.
     */
    public static int round(int x) {
        // half is 5.0 / 10.0 = 2048 (0.5), so round(6144) is (6144 + 2048) >> 12 = 2 and
        // round(-6144) is -2.
        int half = div(5 << FRAC_BITS, 10 << FRAC_BITS);
        if (x < 0) {
            return -(half - x >> FRAC_BITS);
        }
        return x + half >> FRAC_BITS;
    }
}
