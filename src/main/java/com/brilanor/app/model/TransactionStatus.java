/*
 * Lists the transaction states, each carrying a display label.
 */
package com.brilanor.app.model;

public enum TransactionStatus {
    PROCESSING("Processing"),
    SUBMITTED("Submitted"),
    SUCCESS("Success"),
    FAILED("Failed"),
    INVALID("Invalid"),
    ERROR("Error"),
    RETRY_WAIT("Retry waiting"),
    QUEUED("Queued"),
    UNMATCHED("Unmatched"),
    UNRESOLVED_CUSTOMER("Unresolved customer"),
    ALREADY_RECOMMENDED("Already recommended"),
    NO_OFFER("No offer"),
    BLOCKED("Blocked"),
    PENDING("Pending"),
    COMBINED("Combined");

    public final String label;

    TransactionStatus(String label) {
        this.label = label;
    }

    /**
     * Matches either the constant name or its label, ignoring case, so "retry_wait" and "Retry
     * waiting" both give RETRY_WAIT. Null or any unknown text falls back to PENDING instead of
     * throwing.
     */
    public static TransactionStatus from(String value) {
        if (value == null) return PENDING;
        for (TransactionStatus status : values()) {
            if (status.name().equalsIgnoreCase(value) || status.label.equalsIgnoreCase(value)) {
                return status;
            }
        }
        return PENDING;
    }
}
