/*
 * Mutable tally for one day key and one offer, holding purchases, new clients and credit used,
 * plus the offer's name, tier and category.
 */
package com.brilanor.app.model;

public final class DailyUsageStat {
    public String dayKey = "";
    public long offerId;
    public String offerName = "";
    public String offerTier = "";
    public String offerCategory = "";
    public int purchaseCount;
    public int newClientCount;
    public double creditUsed;
}
