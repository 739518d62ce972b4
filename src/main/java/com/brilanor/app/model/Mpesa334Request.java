/*
 * Mutable payment request record holding the code, masked and full numbers, payer name, amount,
 * linked transaction, original message, status and failure reason, plus source slot and
 * timestamps.
 */
package com.brilanor.app.model;

public final class Mpesa334Request {
    public long id;
    public String mpesaCode = "";
    public String maskedNumber = "";
    public String payerName = "";
    public double amount;
    public long transactionId;
    public long createdAt;
    public String originalMessage = "";
    public String status = "";
    public String fullNumber = "";
    public String failureReason = "";
    public int sourceSlot;
    public long expiresAt;
    public long updatedAt;
    public long sentAt;
}
