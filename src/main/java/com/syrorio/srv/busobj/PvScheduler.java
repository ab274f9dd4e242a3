/*
 * Computes the next firing time, in epoch milliseconds, for a cron-like five-field pattern of
 * minute, hour, day of month, month and day of week, using the deprecated java.util.Date fields in
 * local time. Each field is "*" or a comma-separated list of numbers and lo-hi ranges, which
 * patternToBitSet turns into a BitSet. computeNext then finds, for each field, the smallest
 * allowed value, the next value after the current one (wrapping around) and whether the current
 * value matches. scheduleNext combines month, date and weekday into a calendar day and then sets
 * the hour and minute; it returns -1 for invalid input or a time not before the stop bound. main
 * prints results for fixed sample patterns through testCron.
 */
package com.syrorio.srv.busobj;

import com.syrorio.rt.util.AgParse;

import java.util.BitSet;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class PvScheduler {
    /* month lengths corresponding to months */
    protected static short[] monthLengths = { 31, 28, 31, 30, 31, 30, 31, 31,
            30, 31, 30, 31 };

    /* is a year leap? */
    private static boolean isLeapYear(int year) {
        // Date years count from 1900, so they are converted before the Gregorian rules apply: 96
        // gives 1996 (leap), 100 gives 2000 (leap, divisible by 400) and 200 gives 2100 (not
        // leap).
        year += 1900;
        boolean leapYear = (year % 4 == 0);
        if (leapYear && (year % 100 == 0))
            leapYear = (year % 400 == 0);
        return leapYear;
    }

    private static Date parseDate(String s) {
        Object o;

        try {
            // A parse result that is not a Date becomes an IllegalArgumentException.
            o = AgParse.parse(68, s, null);
            return (Date) o;
        } catch (ClassCastException x) {
            throw new IllegalArgumentException();
        }

    }

    /**
     * Both date strings are parsed before the field count is checked, so a bad date throws even
     * when the pattern is also malformed.
     */
    public static long scheduleNext(String s[], String startStr, String stopStr) {
        long n;
        Date start = parseDate(startStr);
        Date stop = parseDate(stopStr);

        if (s.length != 5)
            return -1;

        // A missing start, or one already in the past, means the schedule counts from the current
        // time; a future start counts from that start.
        if (start == null || start.before(new Date()))
            n = scheduleNext(s[0], s[1], s[2], s[3], s[4]);
        else
            n = scheduleNext(start, s[0], s[1], s[2], s[3], s[4]);

        if (n == -1)
            return n;

        if (stop == null)
            return n;

        Date next = new Date(n);

        // The stop bound is exclusive: a next time equal to stop gives -1.
        if (next.before(stop))
            return n;
        else
            return -1;
    }

    /* compute the next event based on the input */
    /* return -1 when it is an error in the input */
    public static long scheduleNext(String minute, String hour, String date,
            String month, String day) {
        Date now = new Date();
        return scheduleNext(now, minute, hour, date, month, day);
    }

    public static long scheduleNext(Date now, String minute, String hour,
            String date, String month, String day) {

        /* extract values for year, month, date etc from current time stamp */
        Sched mSched, dSched, daySched, hSched, minSched; /*
                                                             * structures to
                                                             * hold the next
                                                             * events
                                                             */
        boolean dateToday;
        // getYear counts from 1900, getMonth runs from 0 to 11 and getDay runs from 0 (Sunday) to
        // 6.
        int nowYear = now.getYear();
        int nowMonth = now.getMonth();
        int nowDate = now.getDate();
        int nowDay = now.getDay();

        /*
         * fall back to midnight if the time fields cannot be read
         */
        int nowHours, nowMinutes;
        try {
            nowHours = now.getHours();
            nowMinutes = now.getMinutes();
        } catch (IllegalArgumentException x) {
            nowHours = 0;
            nowMinutes = 0;
        }

        /* compute next available month in which the event occurs */
        mSched = computeNext(month, 1, 12, nowMonth + 1);
        if (mSched == null)
            return -1;
        int mlen = monthLengths[(mSched.today ? nowMonth : mSched.next - 1)];

        /* length of month */
        if (mlen == 28) {
            if (mSched.today) {
                if (isLeapYear(nowYear))
                    mlen++;
            } else if (mSched.next == 2) {
                if (nowMonth == 0) {
                    if (isLeapYear(nowYear))
                        mlen++;
                } else {
                    if (isLeapYear(nowYear + 1))
                        mlen++;
                }
            }
        }

        /* next available date */
        dSched = computeNext(date, 1, mlen, nowDate);
        if (dSched == null)
            return -1;

        // Weekdays use 0 to 6 with 0 for Sunday, matching getDay.
        daySched = computeNext(day, 0, 6, nowDay);
        if (daySched == null)
            return -1;
        /*
         * modifications to next date based on whether day of week appears in
         * input
         */
        if (!daySched.any) {
            // Days until the next listed weekday, from 1 to 7; on a Tuesday (2), pattern "5" gives
            // 3 and pattern "1" gives -1+7=6.
            int tillNextDay = daySched.next - nowDay;
            if (tillNextDay <= 0)
                tillNextDay += 7;
            int thisMonLen = monthLengths[nowMonth];
            if (thisMonLen == 28 && isLeapYear(nowYear))
                thisMonLen++;
            BitSet daySet = patternToBitSet(day, 6);
            if (daySet == null)
                return -1;
            int y = nowYear;
            // A target month number at or before the current month lies in the next year; firstDay
            // is the weekday of that month's 1st.
            if (mSched.next <= (nowMonth + 1))
                y++;
            Date nextMonth = new Date(y, mSched.next - 1, 1);
            int firstDay = nextMonth.getDay();

            if (dSched.any) {
                dSched.today = daySched.today;
                // With date "*" the next weekday match may run into the next month, for example
                // Jan 29 plus 6 days is 35 and 35-31 gives 4.
                dSched.next = nowDate + tillNextDay;
                if (dSched.next > thisMonLen)
                    dSched.next -= thisMonLen;

                // calculate first based on the next month
                for (int i = 0, d = firstDay; i <= 6; i++, d = (d + 1) % 7)
                    if (daySet.get(d)) {
                        // i is the offset from the 1st, so a month starting on Saturday (6) with
                        // pattern "1" gives i=2 and first=3.
                        dSched.first = i + 1;
                        break;
                    }

            } else /* date and day were both given */
            {
                // When both fields are given, either a listed date or a listed weekday qualifies,
                // so next and first take the sooner of the two.
                dSched.today = dSched.today || daySched.today;
                if (dSched.next < nowDate || tillNextDay < dSched.next - nowDate)
                    dSched.next = (nowDate + tillNextDay - 1) % thisMonLen + 1;
                for (int i = 0, d = firstDay; i <= 6; i++, d = (d + 1) % 7)
                    if (daySet.get(d)) {
                        if (dSched.first > i + 1)
                            dSched.first = i + 1;
                        break;
                    }
            }
        }

        /* today is an event if month and date are today */
        dateToday = (mSched.today && dSched.today);

        /* deal with the special case of month=2, date=29, day not given */
        Date next;

        // February 29 with no weekday exists only in leap years, so it is handled separately.
        // nextLeapYear is the next multiple of 4 above this year, skipping non-leap centuries:
        // 1997 gives 2000, 1996 gives 2000 and 2097 gives 2104.
        if ((month.trim().equals("2")) && (date.trim().equals("29"))
                && daySched.any) {
            int thisYear = nowYear + 1900;
            int nextLeapYear = thisYear + (4 - (thisYear % 4));
            if (nextLeapYear % 100 == 0 && nextLeapYear % 400 != 0)
                nextLeapYear += 4;
            // If this year is not a leap year or March has been reached, the next leap year is
            // used; otherwise this year's February 29 is used unless its midnight has passed.
            if (!isLeapYear(nowYear) || nowMonth >= 2)
                next = new Date(nextLeapYear - 1900, 1, 29);
            else {
                next = new Date(thisYear - 1900, 1, 29);
                if (next.before(now))
                    next.setYear(nextLeapYear - 1900);
            }
        } else {
            // A different month, or a next date that has wrapped to today or earlier, uses the
            // first allowed date of the target month; otherwise the next date in the current month
            // is used. A result in the past moves to next year.
            if (!mSched.today || dSched.next <= nowDate)
                next = new Date(nowYear, mSched.next - 1, dSched.first);
            else
                next = new Date(nowYear, nowMonth, dSched.next);
            if (next.before(now))
                next.setYear(nowYear + 1);
        }

        /* time of hour can be found now. Make corresponding adjustments */
        hSched = computeNext(hour, 0, 23, nowHours);
        if (hSched == null)
            return -1;

        minSched = computeNext(minute, 0, 59, nowMinutes);
        if (minSched == null) {
            return -1;
        }

        // If today qualifies, a later minute within the current hour keeps today's hour; otherwise
        // a later hour today is used at the first minute; otherwise the computed day is used at
        // the first hour and minute. At 17:15, "20 * * * *" gives 17:20 and "10 * * * *" gives
        // 18:10.
        if (dateToday) {
            if (hSched.today && minSched.next > nowMinutes) {
                next = new Date(now.getTime());
                next.setMinutes(minSched.next);
                next.setSeconds(0);
            } else if (hSched.next > nowHours) {
                next = new Date(now.getTime());
                next.setHours(hSched.next);
                next.setMinutes(minSched.first);
                next.setSeconds(0);
            } else {
                next.setHours(hSched.first);
                next.setMinutes(minSched.first);
                next.setSeconds(0);
            }
        } else {
            next.setHours(hSched.first);
            next.setMinutes(minSched.first);
            next.setSeconds(0);
        }

        return next.getTime();
    }

    /* compute the next available time and return in Sched structure */
    private static Sched computeNext(String pat, int min, int max, int now) {
        Sched r = new Sched();

        if (!pat.trim().equals("*")) {
            BitSet numbers = patternToBitSet(pat, max);
            /* invalid pattern */
            if (numbers == null)
                return null;

            /* lower limit of available numbers */
            for (int i = min; i <= max; i++)
                if (numbers.get(i)) {
                    r.first = i;
                    break;
                }

            /* next available number */
            boolean done = false;
            for (int i = now + 1; i <= max; i++)
                if (numbers.get(i)) {
                    r.next = i;
                    done = true;
                    break;
                }
            if (!done)
                for (int i = min; i <= now; i++)
                    if (numbers.get(i)) {
                        r.next = i;
                        break;
                    }

            r.today = numbers.get(now);

            return r;
        } else {
            int i;
            if (now == max)
                i = min;
            else
                i = now + 1;
            r.next = i;
            r.first = min;
            r.today = true;
            r.any = true;
            return r;
        }
    }

    /* convert a pattern string to bitset */
    private static BitSet patternToBitSet(String pattern, int max) {
        /* read string into char array */
        char[] c = pattern.toCharArray();
        int len = c.length;
        /* count the number of comma and size structure */
        int p = 1;
        // The comma count only sizes the vector.
        for (int i = 0; i < len; i++)
            if (c[i] == ',')
                p++;
        Vector v = new Vector(p);

        /* extract substrings using commas and store in vector */
        int begin, end;
        begin = end = 0;
        // Splits at each comma; "1,,2" yields an empty part that fails parsing and gives null, a
        // trailing comma adds no part, and an empty pattern gives an empty set.
        while (end < c.length) {
            while (end < c.length && c[end] != ',')
                end++;
            v.addElement(new String(c, begin, end - begin));
            begin = ++end;
        }

        // max is only a size hint; values above it are still set, and computeNext's range scans
        // ignore them.
        BitSet numbers = new BitSet(max);

        /*
         * extract numbers out of pattern. Handles "-" as well as separate
         * numbers
         */
        for (Enumeration enumeration = v.elements(); enumeration
        	.hasMoreElements();) {
            String s = (String) enumeration.nextElement();
            // Parts are not trimmed, so " 5" fails parsing. A leading dash makes an empty low
            // bound, so "-5" also gives null. "1-3,5" gives {1,2,3,5}, and "5-3" sets nothing.
            int dash = s.indexOf("-");
            if (dash == -1) {
                try {
                    numbers.set(Integer.parseInt(s));
                } catch (NumberFormatException e) {
                    return null;
                }
            } else {
                try {
                    int lo = Integer.parseInt(s.substring(0, dash), 10);
                    int hi = Integer.parseInt(s.substring(dash + 1), 10);
                    for (int i = lo; i <= hi; i++)
                        numbers.set(i);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
        }
        return numbers;
    }

    // ------------------------------------------------------------------------------

    private static void testCron(Date now, String str) {

        // Splits the pattern at runs of whitespace into five fields, so the string must have
        // exactly five, and prints the computed time.
        String args[] = new String[5];
        int len = str.length();

        System.out.println("\nNow is: " + now);
        System.out.println("Testing: " + str);

        // split the input into its whitespace-separated fields
        int i = 0, a = 0;
        for (int j = 0; j < len; j++)
            if (Character.isSpace(str.charAt(j))) {
                args[a++] = str.substring(i, j).trim();
                while (j < len) {
                    j++;
                    if (!Character.isSpace(str.charAt(j)))
                        break;
                }
                // i marks the start of the next field; j steps back one because the loop's
                // increment moves it forward again.
                i = j--;
            }
        args[4] = str.substring(i);

        Date test = new Date(scheduleNext(now, args[0], args[1], args[2],
                args[3], args[4]));
        System.out.println("Result: " + test.toString());
    }

    public static void main(String[] args) {

        Date now = new Date(97, 1, 7, 17, 15); // Fri 7 Feb 1997 5:15 pm

        testCron(now, "20 * * * *"); // at minute 20
        testCron(now, "20 17 * * *"); // at 5:20 pm
        testCron(now, "20 18 * * *"); // at 6:20 pm

        testCron(now, "10 * * * *"); // at minute 10
        testCron(now, "10 17 * * *"); // at 5:10 pm
        testCron(now, "10 18 * * *"); // at 6:10 pm

        now = new Date(97, 0, 7, 10, 15); // Jan 7 1997 10:15 am

        testCron(now, "15 14 * * 0");
        testCron(now, "15 14 * * 1");
        testCron(now, "15 14 * * 2");
        testCron(now, "15 14 * * 5");
        testCron(now, "15 14 * * 6");
        testCron(now, "15 14 * * 1-2");

        now = new Date(97, 0, 7, 15, 15); // Jan 7 1997 3:15 pm

        testCron(now, "15 14 * * 1,2");
        testCron(now, "15 14 * * 1-5");
        testCron(now, "15 14 * * 0,6");

        testCron(now, "15 9 4,15,30 6 *");
        testCron(now, "15 9 4,15,30 7 *");
        testCron(now, "15 9 4,15,31 6-7 *");

        testCron(now, "15 9 4,15,30 2 *");
        testCron(now, "15 14 9 * 0");
        testCron(now, "15 14 9 * 3");
        testCron(now, "15 14 9 * 0-3");
        testCron(now, "15 14 22 * 0");
        now = new Date(97, 0, 29); // Jan 29 1997 (a Wednesday)
        testCron(now, "15 14 31 * 0");
        testCron(now, "15 14 31 * 4");
        testCron(now, "15 14 1,15 * 4");
        testCron(now, "15 14 1,15 * 1");
        testCron(now, "15 14 * * 4");
        testCron(now, "15 14 1,15 * *");

        now = new Date(96, 6, 27); // Jul 27 1996 (a Saturday)
        testCron(now, "15 10 25-29 6 *");
        testCron(now, "15 9 25-29 6 *");
        testCron(now, "15 9 29 6 *");

        now = new Date(97, 1, 27); // Feb 27 1997 (a Thursday)
        testCron(now, "15 9 29 2 *");
        testCron(now, "15 9 28 2 *");
        testCron(now, "15 9 4,29 2,3 *");

        now = new Date(96, 1, 27, 8, 15); // Feb 27 1996 (a Tuesday)
        testCron(now, "15 9 29 2 *");
        testCron(now, "15 9 28 2 *");
        testCron(now, "15 9 4,29 2,3 *");

        now = new Date(96, 1, 27, 10, 15); // Feb 27 1996 (a Tuesday)
        testCron(now, "15 9 29 2 *");
        testCron(now, "15 9 28 2 *");
        testCron(now, "15 9 4,29 2,3 *");

        now = new Date(96, 1, 29, 10, 15); // Feb 29 1996 (a Thursday)
        testCron(now, "15 11 29 2 *");
        testCron(now, "15 9 29 2 *");
        testCron(now, "15 9 28 2 *");
        testCron(now, "15 9 4,29 2,3 *");

        now = new Date(101, 9, 30, 22, 15); // Oct 30 2001 10:15 pm
        testCron(now, "0 2 * * *");
        testCron(now, "0 2 * * 1-5");

        now = new Date(101, 9, 31, 22, 15); // Oct 31 2001 10:15 pm
        testCron(now, "0 2 * * *");
        testCron(now, "0 2 * * 1-5");

    }
}
