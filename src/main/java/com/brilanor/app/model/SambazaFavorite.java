/*
 * Mutable saved contact pairing a name and number with its creation time.
 */
package com.brilanor.app.model;

public final class SambazaFavorite {
    public long id;
    public String name = "";
    public String number = "";
    public long createdAt;
}
