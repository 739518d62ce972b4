/*
 * Mutable record tying a transaction to customer and recipient numbers, a SIM slot and expiry,
 * with a status that starts at WAITING_PAYMENT.
 */
package com.brilanor.app.model;

public class CustomerBeRequest {
    public long id;
    public long transactionId;
    public String customerNumber = "";
    public String recipientNumber = "";
    public int simSlot = 1;
    public String status = "WAITING_PAYMENT";
    public long expiresAt;
    public long createdAt;
    public long updatedAt;
}
