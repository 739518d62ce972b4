/*
 * Chooses the route a transaction may borrow from. The result is -1 for null input, an already
 * borrowed transaction or a SPECIAL offer.
 */
package com.brilanor.app.core;

import com.brilanor.app.model.Offer;
import com.brilanor.app.model.Transaction;

public final class StrictBorrowPolicy {
    private StrictBorrowPolicy() {}

    /** Returns -1 when no source-route borrowing is allowed for this attempt. */
    public static int firstSource(Offer offer, Transaction transaction) {
        if (offer == null || transaction == null
                || transaction.borrowed
                || "SPECIAL".equals(offer.tier)) {
            // Special offers never borrow.
            return -1;
        }
        // The current routeAttempt also counts as attempted. For example, mask 0b010 with
        // routeAttempt 0 gives 0b011, and the lowest such route with borrowing enabled wins.
        int attempted = transaction.routeAttemptMask;
        if (transaction.routeAttempt >= 0 && transaction.routeAttempt <= 2) {
            attempted |= 1 << transaction.routeAttempt;
        }
        for (int route = 0; route <= 2; route++) {
            if ((attempted & (1 << route)) != 0 && offer.routeBorrowEnabled(route)) {
                return route;
            }
        }
        return -1;
    }
}
