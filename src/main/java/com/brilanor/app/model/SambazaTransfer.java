/*
 * Mutable transfer record with a status drawn from the string constants, starting as QUEUED on SIM
 * slot 1. ussdCode delegates to SambazaPolicy to build the dial string.
 */
package com.brilanor.app.model;

public final class SambazaTransfer {
    public static final String QUEUED = "QUEUED";
    public static final String SENDING = "SENDING";
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILED = "FAILED";
    public static final String REVIEW = "REVIEW";

    public long id;
    public String number = "";
    public int amount;
    public int simSlot = 1;
    public String status = QUEUED;
    public String response = "";
    public long createdAt;
    public long updatedAt;

    /**
     * The number and whole-number amount go to SambazaPolicy.ussdCode unchanged, so the dial
     * format lives there.
     */
    public String ussdCode() {
        return com.brilanor.app.core.SambazaPolicy.ussdCode(number, amount);
    }
}
