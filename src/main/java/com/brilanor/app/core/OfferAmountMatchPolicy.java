package com.brilanor.app.core;

/** Exact currency-identity comparison. */
public final class OfferAmountMatchPolicy {

    private static final long INVALID_CENTS = Long.MIN_VALUE;

    private OfferAmountMatchPolicy() {}

    /** Normalizes a currency value to integer cents; returns Long.MIN_VALUE for an invalid value. */
    public static long cents(double amount) {
        if (Double.isNaN(amount) || Double.isInfinite(amount) || amount < 0d) return INVALID_CENTS;
        // Example: 12.5 becomes 1250. NaN, infinite and negative values give INVALID_CENTS.
        return Math.round(amount * 100d);
    }

    /** True only when two finite currency values are the same cent. This is not fuzzy matching. */
    public static boolean sameCurrencyAmount(double left, double right) {
        long leftCents = cents(left);
        long rightCents = cents(right);
        // Two invalid values are never equal, even though both map to Long.MIN_VALUE.
        return leftCents != INVALID_CENTS && leftCents == rightCents;
    }
}
