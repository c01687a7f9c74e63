/*
 * Builds 1.2, 1.5 and their negatives with FixedPoint.div and toFixed, then checks that round
 * gives 1, 2, -1 and -2.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** FixedPoint's 20.12 numbers, as the scroll bars and status bars round them. */
public class FixedPointTest {
	@Test
	public void roundGoesHalfAwayFromZeroOnBothSides() {
		// One fifth has no exact binary form, so 1.2 is only close to its decimal value, but still
		// well below the half.
		int oneFifth = FixedPoint.div(FixedPoint.toFixed(1), FixedPoint.toFixed(5));
		int half = FixedPoint.div(FixedPoint.toFixed(1), FixedPoint.toFixed(2));
		assertEquals(1, FixedPoint.round(FixedPoint.toFixed(1) + oneFifth)); // 1.2
		assertEquals(2, FixedPoint.round(FixedPoint.toFixed(1) + half)); // 1.5
		assertEquals(-1, FixedPoint.round(-FixedPoint.toFixed(1) - oneFifth)); // -1.2
		assertEquals(-2, FixedPoint.round(-FixedPoint.toFixed(1) - half)); // -1.5
	}
}
