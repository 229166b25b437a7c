/*
 * Stand-in for the platform interface com.android.internal.util.Predicate, which ACRA 4 uses and
 * newer Android versions (the SDK the app is run on here) no longer ship.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
