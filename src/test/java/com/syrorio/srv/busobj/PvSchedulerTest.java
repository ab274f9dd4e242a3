package com.syrorio.srv.busobj;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrorio.srv.http.AgoTimerQueue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PvSchedulerTest
{
    private static Date next(Date now, String schedule)
    {
        String[] f = schedule.split(" ");
        return new Date(PvScheduler.scheduleNext(now, f[0], f[1], f[2], f[3], f[4]));
    }

    @Test
    void mainPrintsItsCases()
    {
        PrintStream saved = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            PvScheduler.main(new String[0]);
        }
        finally {
            System.setOut(saved);
        }
        String text = out.toString();
        assertEquals(49, text.split("Testing: ").length - 1);
        // Feb 29 from Feb 27 1997 (no leap year) is the one of 2000.
        assertTrue(text.contains("Testing: 15 9 29 2 *\nResult: " + new Date(100, 1, 29, 9, 15)), text);
        assertTrue(text.contains("Testing: 15 14 1,15 * 1\nResult: " + new Date(97, 1, 1, 14, 15)), text);
    }

    @Test
    void weekdayInFebruaryOfALeapCenturyYear()
    {
        // Mon Feb 28 2000: the next Tuesday is Feb 29, 2000 being a leap year.
        assertEquals(new Date(100, 1, 29, 9, 0), next(new Date(100, 1, 28, 10, 0), "0 9 * * 2"));
    }

    @Test
    void dateOrWeekdayOnTheLastDayOfTheMonth()
    {
        // Tue Jan 28 1997, "the 15th or a Friday": Friday Jan 31 comes first.
        assertEquals(new Date(97, 0, 31, 9, 0), next(new Date(97, 0, 28, 10, 0), "0 9 15 * 5"));
    }

    @Test
    void february29thOfCenturyYears()
    {
        assertEquals(new Date(100, 1, 29, 9, 15), next(new Date(100, 0, 10, 8, 0), "15 9 29 2 *"));
        // 2100 is no leap year: the next Feb 29 is 2104's.
        assertEquals(new Date(204, 1, 29, 9, 15), next(new Date(200, 0, 10, 8, 0), "15 9 29 2 *"));
    }

    /** The server's agent timer, which fires the scheduled agents, outlives a handler that throws. */
    @Test
    void agentTimerStillFiresAfterAHandlerThrows() throws Exception
    {
        AgoTimerQueue timers = new AgoTimerQueue(null);
        CountDownLatch fired = new CountDownLatch(1);
        timers.registerTimer(0, (data, time) -> { throw new IllegalStateException("agent failed"); }, null);
        timers.registerTimer(200, (data, time) -> fired.countDown(), null);
        assertTrue(fired.await(10, TimeUnit.SECONDS), "the later timer fired");
    }

    @Test
    void badFieldOrStopBeforeNextGivesMinusOne()
    {
        assertEquals(-1, PvScheduler.scheduleNext(new Date(), "x", "*", "*", "*", "*"));
        assertEquals(-1, PvScheduler.scheduleNext(new String[] { "0", "9", "*", "*", "*" }, null, "2000-01-01"));
    }
}
