package com.zenvaza.economy.paypal;

/**
 * Pure polling decisions for PayPal pending orders: scheduling, request budget,
 * and failure classification.
 *
 * <p>Contract:
 * <ul>
 *   <li>A pending order is checked for the first time after
 *       {@link #FIRST_DELAY_SECONDS}, then with exponential backoff capped at
 *       {@link #MAX_DELAY_SECONDS}.</li>
 *   <li>Token problems (401/403), throttling (429) and server errors (5xx)
 *       never abandon an order before its lifetime has elapsed.</li>
 *   <li>Unknown-order statuses (404/410/422) invalidate the order after
 *       {@link #UNKNOWN_ORDER_FAILURES} failures; other statuses expire it
 *       after {@link #MAX_UNEXPECTED_FAILURES}.</li>
 * </ul>
 */
public final class PayPalPollPolicy {

    /** Decision taken for an order after a failed status check. */
    public enum Verdict {
        /** Keep the order pending and reschedule a check. */
        RETRY,
        /** Order is past its lifetime or has failed too often. */
        EXPIRE,
        /** Order is unknown to PayPal. */
        INVALIDATE
    }

    /** Delay before the first status check of a freshly created order. */
    public static final long FIRST_DELAY_SECONDS = 10L;

    /** Maximum delay between checks, also the cap for a Retry-After hint. */
    public static final long MAX_DELAY_SECONDS = 300L;

    /** Maximum PayPal status requests per scheduler cycle. */
    public static final int MAX_REQUESTS_PER_CYCLE = 4;

    /** "Unknown order" (404/410/422) failures before invalidating. */
    public static final int UNKNOWN_ORDER_FAILURES = 2;

    /** Other unexpected failures before expiring the order. */
    public static final int MAX_UNEXPECTED_FAILURES = 6;

    private PayPalPollPolicy() {
    }

    /** True when an order's first/next check time has been reached. */
    public static boolean isDue(long nowEpochMs, long nextPollAtMs) {
        // Equal times count as due, so an order scheduled for exactly now is checked in this
        // cycle.
        return nextPollAtMs <= nowEpochMs;
    }

    /** True once the order's lifetime has elapsed, or when its creation time is unset. */
    public static boolean pastLifetime(long createdAtMs, long nowEpochMs, long lifetimeMs) {
        // A creation time of 0 or below counts as past lifetime. An order without one therefore
        // cannot stay pending indefinitely once abandoning is allowed.
        return createdAtMs <= 0L || createdAtMs + lifetimeMs <= nowEpochMs;
    }

    /** HTTP 401/403: token problem. */
    public static boolean isTokenProblem(int statusCode) {
        return statusCode == 401 || statusCode == 403;
    }

    /** HTTP 429: throttled. */
    public static boolean isThrottled(int statusCode) {
        return statusCode == 429;
    }

    /** HTTP 5xx: PayPal server error. */
    public static boolean isServerError(int statusCode) {
        return statusCode >= 500 && statusCode <= 599;
    }

    /** HTTP 404/410/422: plausibly an unknown order. */
    public static boolean isUnknownOrder(int statusCode) {
        return statusCode == 404 || statusCode == 410 || statusCode == 422;
    }

    /**
     * Verdict for an HTTP failure.
     *
     * @param statusCode        HTTP status of the failed request
     * @param failures          failure count for this order
     * @param pastOrderLifetime true once the order's lifetime has elapsed
     * @param mayAbandon        false to always retry
     */
    public static Verdict onHttpFailure(int statusCode, int failures,
                                        boolean pastOrderLifetime, boolean mayAbandon) {
        // mayAbandon=false overrides every other input, even an elapsed lifetime.
        if (!mayAbandon) {
            return Verdict.RETRY;
        }
        // Lifetime is checked before the status, so a 404 on an old order yields EXPIRE, not
        // INVALIDATE.
        if (pastOrderLifetime) {
            return Verdict.EXPIRE;
        }
        if (isUnknownOrder(statusCode)) {
            // With UNKNOWN_ORDER_FAILURES = 2, failures 1 gives RETRY and 2 gives INVALIDATE.
            return failures >= UNKNOWN_ORDER_FAILURES ? Verdict.INVALIDATE : Verdict.RETRY;
        }
        if (isTokenProblem(statusCode) || isThrottled(statusCode) || isServerError(statusCode)) {
            return Verdict.RETRY; // Transient: keep retrying until the lifetime elapses.
        }
        // Any other status, such as 400, gives EXPIRE from 6 failures on.
        return failures >= MAX_UNEXPECTED_FAILURES ? Verdict.EXPIRE : Verdict.RETRY;
    }

    /**
     * Exponential backoff between status checks.
     *
     * @param failures          failures so far
     * @param retryAfterSeconds PayPal {@code Retry-After} hint, non-positive when absent
     */
    public static long nextDelaySeconds(int failures, long retryAfterSeconds) {
        // A Retry-After hint replaces the backoff even when it is shorter. For example, 900 s is
        // capped to 300 s.
        if (retryAfterSeconds > 0L) {
            return Math.min(retryAfterSeconds, MAX_DELAY_SECONDS);
        }
        long delay = FIRST_DELAY_SECONDS;
        // Doubling starts from the second failure: failures 0 or 1 give 10 s, 2 gives 20, 3 gives
        // 40, 4 gives 80, 5 gives 160, and 6 gives 320 capped to 300. The loop stops at the cap,
        // so a large count cannot overflow.
        for (int i = 1; i < failures && delay < MAX_DELAY_SECONDS; i++) {
            delay *= 2L;
        }
        return Math.min(delay, MAX_DELAY_SECONDS);
    }
}
