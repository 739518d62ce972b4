/*
 * Mutable customer record keyed by number, with a name, first and last success times and a
 * purchase count.
 */
package com.brilanor.app.model;

public final class CustomerProfile {
    public String number = "";
    public String name = "";
    public String firstSuccessDay = "";
    public long firstSuccessAt;
    public long lastSuccessAt;
    public int purchaseCount;
}
