/*
 * Checks CmmModule's static time helpers, and resets the shared IsOp flag to unoptimized after
 * each test.
 */
package com.valtazo.rame.speedcharger;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class CmmModuleTest {
    @After
    public void notOptimized() {
        CmmModule.IsOp = 0;
    }

    @Test
    public void timeConversionAddsTwentyMinutesUntilOptimized() {
        // 3725 s is 1h 2m 5s; with IsOp at 0, twenty minutes are added.
        assertEquals("1h 22m 5s", CmmModule.timeConversion(3725));
        CmmModule.IsOp = 1;
        assertEquals("1h 2m 5s", CmmModule.timeConversion(3725));
    }

    @Test
    public void timeToCompleteUsesFixedOrMeasuredSecondsPerPercent() {
        // A rate of -1 means 72 s a percent, and level 50 leaves 50 percent, which gives 3600.
        assertEquals(3600, CmmModule.TimeToComplete(-1, 50));
        assertEquals(1500, CmmModule.TimeToComplete(30, 50));
        assertEquals(0, CmmModule.TimeToComplete(-1, 100));
    }
}
