/*
 * Holds one airtime card top-up: PIN, SIM slot, optional destination, a status drawn from the
 * string constants (starting at PENDING), the response text and timestamps. ussdCode builds the
 * dial string from the PIN and destination.
 */
package com.brilanor.app.model;

public class AirtimeCard {
    public static final String PENDING = "PENDING";
    public static final String QUEUED = "QUEUED";
    public static final String LOADING = "LOADING";
    public static final String WAITING_CONFIRMATION = "WAITING_CONFIRMATION";
    public static final String SUCCESS = "SUCCESS";
    public static final String USED = "USED";
    public static final String FAILED = "FAILED";
    public static final String INVALID = "INVALID";

    public long id;
    public String pin = "";
    public int simSlot = 1;
    public String destinationNumber = "";
    public String sourceLabel = "";
    public String status = PENDING;
    public String response = "";
    public long createdAt;
    public long submittedAt;
    public long confirmationAt;
    public long updatedAt;

    /**
     * A null or blank destination gives "*141*" + pin + "#". Otherwise the trimmed destination is
     * appended. For example, pin 1234 with destination " 555 " gives "*141*1234*555#".
     */
    public String ussdCode() {
        String destination = destinationNumber == null ? "" : destinationNumber.trim();
        if (destination.isEmpty()) return "*141*" + pin + "#";
        return "*141*" + pin + "*" + destination + "#";
    }
}
