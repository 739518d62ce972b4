/*
 * Mutable transaction record holding payer and recipient, amount and commission, and the current
 * and original offer ids. It also carries a TransactionStatus starting at PENDING, message texts,
 * route attempt counter and mask, retry counters, pending policy and timestamps. Fields have no
 * checks, so callers keep them consistent.
 */
package com.brilanor.app.model;

public class Transaction {
    public long id;
    public boolean borrowed;
    public double airtimeUsed;
    public long offerId;
    public long originalOfferId;
    public String payerName = "Customer";
    public String payerNumber = "";
    public String recipientNumber = "";
    public double amount;
    public double commission;
    public TransactionStatus status = TransactionStatus.PENDING;
    public String mpesaMessage = "";
    public String confirmationMessage = "";
    public String reason = "";
    public long createdAt;
    public long processAfter;
    public long historySortAt;
    public int routeAttempt;
    public int routeAttemptMask;
    public long ussdStartedAt;
    public long submittedAt;
    public long confirmationAt;
    public int autoRetryCount;
    public int failureRetryCount;
    public int pendingRetryCount;
    public int pendingPolicy;
    public long updatedAt;
}
