/*
 * Turns a parsed payment into one carrying a full customer number, or into a reason for holding
 * it. A full number in the payment is used directly; otherwise the masked digits are compared with
 * device contacts, read through a shared 15-second cache, and the payer name must also agree. A
 * full name match to exactly one number resolves, and with seven or more visible digits and only
 * one matching number a single shared token of three or more characters is enough. Each other
 * outcome returns an unresolved Resolution whose reason text Mpesa334ConsentPolicy later checks by
 * prefix to decide on 334 recovery.
 */
package com.brilanor.app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Resolves Send Money digits without inventing a customer when a contact name is missing. */
public final class MpesaContactResolver {
    /**
     * Contacts read within 15 seconds of the last load are reused instead of queried again.
     */
    private static final long CACHE_MS = 15_000L;
    /**
     * Guards cachedAt and cachedContacts; the contacts query runs outside the lock, so two threads
     * may both load at once.
     */
    private static final Object CACHE_LOCK = new Object();
    private static long cachedAt;
    private static List<ContactEntry> cachedContacts = new ArrayList<>();

    private MpesaContactResolver() { }

    public static Resolution resolve(Context context, MpesaParser.ParsedPayment payment) {
        if (payment == null) return Resolution.unresolved("M-Pesa payment was empty");
        String full = PhoneNumbers.normalize(payment.number);
        // A full number needs no contacts lookup or name check.
        if (!full.isEmpty()) return Resolution.resolved(payment.withNumber(full));

        // A mask already parsed from the payment wins; otherwise one is pulled from the message
        // text.
        String masked = payment.maskedNumber == null || payment.maskedNumber.trim().isEmpty()
                ? PhoneNumbers.extractMaskedReference(payment.message)
                : payment.maskedNumber;
        if (masked == null || masked.trim().isEmpty()) {
            return Resolution.unresolved("M-Pesa receipt did not contain a complete or masked customer number");
        }
        if (context == null || context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return Resolution.unresolved("Contacts permission is required to resolve the masked M-Pesa number " + masked);
        }

        String payerName = normalizeName(payment.name);
        // The name customer is rejected like an empty one, since it cannot tell contacts apart.
        if (payerName.isEmpty() || "customer".equals(payerName)) {
            return Resolution.unresolved("The masked M-Pesa receipt did not contain a usable payer name");
        }

        // maskOnly maps each number fitting the mask to its contact names; maskAndName keeps only
        // numbers whose contact name also matches. Keying by number means duplicate entries for
        // one number count once.
        Map<String, Set<String>> maskOnly = new LinkedHashMap<>();
        Map<String, Set<String>> maskAndName = new LinkedHashMap<>();
        for (ContactEntry contact : contacts(context.getApplicationContext())) {
            if (!PhoneNumbers.maskedReferenceMatches(masked, contact.number)) continue;
            maskOnly.computeIfAbsent(contact.number, key -> new LinkedHashSet<>()).add(contact.name);
            if (namesMatch(payerName, normalizeName(contact.name))) {
                maskAndName.computeIfAbsent(contact.number, key -> new LinkedHashSet<>()).add(contact.name);
            }
        }

        // Exactly one number with both mask and name match resolves; the same name under two
        // numbers is held instead.
        if (maskAndName.size() == 1) {
            return Resolution.resolved(payment.withNumber(maskAndName.keySet().iterator().next()));
        }
        if (maskAndName.size() > 1) {
            return Resolution.unresolved("More than one saved contact matched " + payment.name
                    + " and visible M-Pesa digits " + masked + "; purchase was held safely");
        }

        // With at least seven visible digits and a single matching number, one shared name token is enough.
        int visibleDigits = masked.replaceAll("[^0-9]", "").length();
        // Example: a mask showing seven digits, one matching number whose contact shares the token
        // alpha with the payer resolves; with six digits shown or two matching numbers it does
        // not.
        if (visibleDigits >= 7 && maskOnly.size() == 1) {
            Map.Entry<String, Set<String>> only = maskOnly.entrySet().iterator().next();
            for (String contactName : only.getValue()) {
                if (sharesNameToken(payerName, normalizeName(contactName))) {
                    return Resolution.resolved(payment.withNumber(only.getKey()));
                }
            }
        }

        // These reason texts begin with the prefixes that make a payment eligible for 334
        // recovery.
        if (maskOnly.isEmpty()) {
            return Resolution.unresolved("No saved contact matched visible M-Pesa digits " + masked);
        }
        return Resolution.unresolved("Saved contacts matched the visible digits, but the M-Pesa name was not unique enough; purchase was held safely");
    }

    /**
     * True on exact equality, or when every token of a name of two or more tokens appears among
     * the contact's tokens. Example: alpha beta matches alpha x beta, but alpha alone matches only
     * alpha.
     */
    static boolean namesMatch(String name, String contact) {
        String a = normalizeName(name);
        String b = normalizeName(contact);
        if (a.isEmpty() || b.isEmpty()) return false;
        if (a.equals(b)) return true;
        String[] parts = a.split(" ");
        if (parts.length < 2) return false;
        Set<String> contactParts = new LinkedHashSet<>();
        for (String part : b.split(" ")) if (!part.isEmpty()) contactParts.add(part);
        for (String part : parts) if (!contactParts.contains(part)) return false;
        return true;
    }

    /**
     * Only tokens of three or more characters count, so a shared two-letter token never matches.
     */
    static boolean sharesNameToken(String name, String contact) {
        String a = normalizeName(name);
        String b = normalizeName(contact);
        if (a.isEmpty() || b.isEmpty()) return false;
        Set<String> left = new LinkedHashSet<>();
        for (String token : a.split(" ")) if (token.length() >= 3) left.add(token);
        for (String token : b.split(" ")) if (token.length() >= 3 && left.contains(token)) return true;
        return false;
    }

    /**
     * Strips accents by decomposing and removing marks, lowercases, turns every non-alphanumeric
     * into a space, collapses spaces, then drops a trailing bexpress, with or without a space
     * before it.
     */
    static String normalizeName(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\s+", " ")
                .trim()
                .replaceAll("(?i)(?:\\s+)?bexpress$", "")
                .trim();
    }

    private static List<ContactEntry> contacts(Context appContext) {
        long now = System.currentTimeMillis();
        synchronized (CACHE_LOCK) {
            // A fresh, non-empty cache is returned as a copy; an empty cache forces a new query on
            // every call.
            if (now - cachedAt <= CACHE_MS && !cachedContacts.isEmpty()) return new ArrayList<>(cachedContacts);
        }
        List<ContactEntry> loaded = new ArrayList<>();
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        // Rows without a number or usable name are skipped, and duplicates by normalized name plus
        // number are kept once.
        try (Cursor cursor = appContext.getContentResolver().query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null)) {
            if (cursor != null) {
                int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
                int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                Set<String> seen = new LinkedHashSet<>();
                while (cursor.moveToNext()) {
                    String name = nameColumn < 0 ? "" : cursor.getString(nameColumn);
                    String number = numberColumn < 0 ? "" : PhoneNumbers.normalize(cursor.getString(numberColumn));
                    if (number.isEmpty() || normalizeName(name).isEmpty()) continue;
                    String key = normalizeName(name) + "|" + number;
                    if (seen.add(key)) loaded.add(new ContactEntry(name, number));
                }
            }
        } catch (Throwable ignored) {
            // Contact lookup failures keep whatever was loaded so far.
        }
        // Whatever was loaded, even a partial list after a failure, becomes the cache, stamped
        // with the time the load began.
        synchronized (CACHE_LOCK) {
            cachedAt = now;
            cachedContacts = new ArrayList<>(loaded);
        }
        return loaded;
    }

    /**
     * A resolved result carries the payment and an empty reason; an unresolved one carries only a
     * reason, never null.
     */
    public static final class Resolution {
        public final MpesaParser.ParsedPayment payment;
        public final String reason;
        private Resolution(MpesaParser.ParsedPayment payment, String reason) {
            this.payment = payment;
            this.reason = reason == null ? "" : reason;
        }
        public boolean resolved() {
            // Resolved means the held payment has a number that still normalizes to something
            // non-empty.
            return payment != null && !PhoneNumbers.normalize(payment.number).isEmpty();
        }
        static Resolution resolved(MpesaParser.ParsedPayment payment) { return new Resolution(payment, ""); }
        static Resolution unresolved(String reason) { return new Resolution(null, reason); }
    }

    private static final class ContactEntry {
        final String name;
        final String number;
        ContactEntry(String name, String number) {
            this.name = name == null ? "" : name;
            this.number = number == null ? "" : number;
        }
    }
}
