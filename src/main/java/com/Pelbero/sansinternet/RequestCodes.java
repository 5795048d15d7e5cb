package com.Pelbero.sansinternet;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out a distinct PendingIntent request code on every call. */
public class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        // Atomic, so concurrent callers get different codes; the count starts again from 1 in a
        // new process.
        return last.incrementAndGet();
    }
}
