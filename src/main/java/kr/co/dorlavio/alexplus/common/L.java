/*
 * Logging front end over Android's Log that drops messages below a shared, adjustable threshold.
 * Every public method formats the message as "[name] message" and passes it with its level to log,
 * which does the filtering and picks the matching Log call. The threshold starts at info;
 * adjustLogLevel lowers it to verbose when the signed-in email is on the tracking list, and
 * shouldLogAll reports whether that happened.
 */
package kr.co.dorlavio.alexplus.common;

import android.util.Log;

import java.util.List;

import kr.co.dorlavio.alexplus.App;

/**
 * Logging wrapper: L.<LEVEL>(tag, msg);
 * Messages below the current log level are dropped.
 */
public class L {

    /**
     * Levels are ordered by their numeric values, from 0 for v to 4 for e, and log compares only
     * those numbers.
     */
    private enum level {
        v(0),
        d(1),
        i(2),
        w(3),
        e(4);

        private int value;

        level(int value) {
            this.value = value;
        }

        int getNumericValue() {
            return value;
        }
    }

    /**
     * This threshold is shared by every caller; at i, the v and d calls are dropped until
     * adjustLogLevel switches it to v.
     */
    private static level logLevel = level.i;

    /**
     * A true flag logs at info and a false one at warning, and ": true" or ": false" is appended
     * to the message.
     */
    public static void b(String tag, String msg, boolean success) {
        if (success) {
            i(tag, msg + ": " + success);
        } else {
            w(tag, msg + ": " + success);
        }
    }

    /**
     * The two-argument forms put the caller's tag inside the brackets and pass a null Android tag,
     * so log substitutes its fixed default; the three-argument forms use tag as the Android tag
     * and name in the brackets.
     */
    public static void v(String tag, String message) {
        log(level.v, null, String.format("[%s] %s", tag, message));
    }

    public static void v(String tag, String name, String message) {
        log(level.v, tag, String.format("[%s] %s", name, message));
    }

    public static void d(String tag, String message) {
        log(level.d, null, String.format("[%s] %s", tag, message));
    }

    public static void i(String tag, String message) {
        log(level.i, null, String.format("[%s] %s", tag, message));
    }

    public static void i(String tag, String name, String message) {
        log(level.i, tag, String.format("[%s] %s", name, message));
    }

    public static void w(String tag, String message) {
        log(level.w, null, String.format("[%s] %s", tag, message));

    }

    public static void e(String tag, String message) {
        log(level.e, null, String.format("[%s] %s", tag, message));
    }

    public static void e(String tag, String name, String message) {
        log(level.e, tag, String.format("[%s] %s", name, message));
    }

    private static void log(level logLevel, String tag, String msg) {
        // Example: with the threshold at i (2), a d call (1) gives 2 > 1 and is dropped, while an
        // e call (4) is written.
        if (L.logLevel.getNumericValue() > logLevel.getNumericValue()) {
            return;
        }

        if (tag == null) tag = "cha";

        switch (logLevel) {
            case v:
                Log.v(tag, msg);
                break;
            case d:
                Log.d(tag, msg);
                break;
            case i:
                Log.i(tag, msg);
                break;
            case w:
                Log.w(tag, msg);
                break;
            case e:
                Log.e(tag, msg);
                break;
        }
    }

    // enables verbose logging when the signed-in user is on the tracking list
    public static void adjustLogLevel() {
        // This reads the stored email through SharedPrefs, so SharedPrefs.init must already have
        // run; an empty list or empty email falls through and resets the level to i.
        List<String> list = App.getUserListUnderTracking();
        String userEmail = SharedPrefs.getUserEmail();

        if (!list.isEmpty() && !userEmail.isEmpty()) {
            for (String email : list) {
                if (email.equalsIgnoreCase(userEmail)) {
                    logLevel = level.v;
                    return;
                }
            }
        }

        logLevel = level.i;
    }

    /**
     * This is true only while the last adjustLogLevel call found a case-insensitive match.
     */
    public static boolean shouldLogAll() {
        return logLevel == level.v;
    }
}
