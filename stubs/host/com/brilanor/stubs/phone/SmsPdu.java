package com.brilanor.stubs.phone;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the network's side of SMS delivery: encodes a message as the 3GPP SMS-DELIVER
 * PDUs (3GPP TS 23.040) that Android hands to SMS_RECEIVED receivers. The text is GSM 7-bit
 * when the default alphabet holds every character, else UCS2; a numeric sender is a BCD
 * address, a name is an alphanumeric one. A long text goes in concatenated parts (8-bit
 * reference header), split by length as the network does, so a part may end inside a word.
 */
final class SmsPdu {
    /** The GSM 7-bit default alphabet, index = septet value (27 is the escape to the extension table). */
    private static final String GSM = "@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\u001bÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
            + "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà";

    private SmsPdu() { }

    /** The PDUs of one message, in the form SMS_RECEIVED's "pdus" extra takes. */
    static Object[] deliver(String sender, String body, long sentAt, int reference) {
        boolean gsm = isGsm(body);
        int single = gsm ? 160 : 70;
        int part = gsm ? 153 : 67;
        List<String> parts = new ArrayList<>();
        if (body.length() <= single) {
            parts.add(body);
        } else {
            int start = 0;
            while (body.length() - start > part) {
                int end = start + part;
                if (Character.isHighSurrogate(body.charAt(end - 1))) end--;
                parts.add(body.substring(start, end));
                start = end;
            }
            parts.add(body.substring(start));
        }
        Object[] pdus = new Object[parts.size()];
        for (int i = 0; i < parts.size(); i++) {
            byte[] header = parts.size() == 1 ? null
                    : new byte[] {5, 0, 3, (byte) reference, (byte) parts.size(), (byte) (i + 1)};
            pdus[i] = pdu(sender, parts.get(i), gsm, header, sentAt);
        }
        return pdus;
    }

    private static byte[] pdu(String sender, String text, boolean gsm, byte[] header, long sentAt) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no service centre address
        out.write(0x04 | (header == null ? 0 : 0x40)); // SMS-DELIVER, no more messages, user data header
        address(out, sender);
        out.write(0); // protocol identifier
        out.write(gsm ? 0x00 : 0x08); // data coding: GSM 7-bit or UCS2
        timestamp(out, sentAt);
        int headerLength = header == null ? 0 : header.length;
        if (gsm) {
            int headerSeptets = (headerLength * 8 + 6) / 7;
            int[] septets = septets(text);
            int total = headerSeptets + septets.length;
            byte[] data = new byte[(total * 7 + 7) / 8];
            if (header != null) System.arraycopy(header, 0, data, 0, headerLength);
            pack(septets, headerSeptets * 7, data);
            out.write(total);
            out.write(data, 0, data.length);
        } else {
            byte[] ucs2 = text.getBytes(StandardCharsets.UTF_16BE);
            out.write(headerLength + ucs2.length);
            if (header != null) out.write(header, 0, headerLength);
            out.write(ucs2, 0, ucs2.length);
        }
        return out.toByteArray();
    }

    private static void address(ByteArrayOutputStream out, String sender) {
        String digits = sender.startsWith("+") ? sender.substring(1) : sender;
        if (digits.matches("\\d{1,20}")) {
            out.write(digits.length());
            out.write(sender.startsWith("+") ? 0x91 : 0x81);
            for (int i = 0; i < digits.length(); i += 2) {
                int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
                out.write(high << 4 | (digits.charAt(i) - '0'));
            }
        } else {
            int[] septets = septets(sender);
            byte[] packed = new byte[(septets.length * 7 + 7) / 8];
            pack(septets, 0, packed);
            out.write((septets.length * 7 + 3) / 4);
            out.write(0xD0);
            out.write(packed, 0, packed.length);
        }
    }

    /** The service centre time stamp: local date and time in swapped BCD, then the zone in quarter hours. */
    private static void timestamp(ByteArrayOutputStream out, long millis) {
        int offsetMinutes = TimeZone.getDefault().getOffset(millis) / 60_000;
        Calendar local = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        local.setTimeInMillis(millis + offsetMinutes * 60_000L);
        int[] fields = {local.get(Calendar.YEAR) % 100, local.get(Calendar.MONTH) + 1, local.get(Calendar.DAY_OF_MONTH),
                local.get(Calendar.HOUR_OF_DAY), local.get(Calendar.MINUTE), local.get(Calendar.SECOND)};
        for (int field : fields) out.write(swapped(field));
        int quarters = Math.abs(offsetMinutes) / 15;
        out.write(swapped(quarters) | (offsetMinutes < 0 ? 0x08 : 0));
    }

    private static int swapped(int value) { return (value % 10) << 4 | (value / 10); }

    private static boolean isGsm(String text) {
        for (int i = 0; i < text.length(); i++) {
            int index = GSM.indexOf(text.charAt(i));
            if (index < 0 || index == 27) return false;
        }
        return true;
    }

    private static int[] septets(String text) {
        int[] septets = new int[text.length()];
        for (int i = 0; i < text.length(); i++) septets[i] = GSM.indexOf(text.charAt(i));
        return septets;
    }

    /** Packs 7-bit values into the bytes from this bit on, least significant bit first. */
    private static void pack(int[] septets, int bitOffset, byte[] out) {
        for (int i = 0; i < septets.length; i++) {
            int bit = bitOffset + i * 7;
            int index = bit / 8;
            int shift = bit % 8;
            out[index] |= (byte) (septets[i] << shift);
            if (shift > 1) out[index + 1] |= (byte) (septets[i] >> (8 - shift));
        }
    }
}
