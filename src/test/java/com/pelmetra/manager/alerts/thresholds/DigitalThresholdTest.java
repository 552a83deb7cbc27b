/*
 * Checks that a less-than threshold of 10 with hysteresis 2 alarms at 9 but clears only at 12.
 */
package com.pelmetra.manager.alerts.thresholds;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelmetra.manager.logger.Tracer;

import org.junit.Test;

/** The alarm and clear rules of a less-than threshold with hysteresis. */
public class DigitalThresholdTest {

	@Test
	public void aReadingJustBelowALessThanThresholdAlarmsAndClearsOnlyPastTheHysteresis() {
		Tracer.startLog();
		DigitalThreshold t = new DigitalThreshold(1, 10, 2, "lt");
		assertTrue(t.checkThreshold(9));
		assertFalse(t.checkClearThreshold(9));
		// 11 still lies within 10 + 2 and does not clear, while 12 does.
		assertFalse(t.checkClearThreshold(11));
		assertTrue(t.checkClearThreshold(12));
	}
}
