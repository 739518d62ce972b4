/*
 * Sorts SMS text into incoming M-Pesa payments, Safaricom carrier outcomes and commission reports,
 * using regular expressions and lowercase phrase checks. parsePayment is the main path. It checks
 * for the exact sender, a Ksh/KES mention and wording that says which way the money moved. Then
 * findAmount and findIdentity pull out the amount and the name with a full or masked number, and
 * cleanName tidies the name. On the carrier side, isStrongSuccess and isStrongFailure first set
 * aside wallet payments through looksLikeMpesaPayment, and the public wrappers add a
 * recipient-number check through containsRecipient. Most checks run on compact() output, so
 * phrases match across line breaks and repeated spaces, and the outer class keeps no state.
 */
package com.brilanor.app.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MpesaParser {
    /**
     * Every method of the outer class is static, so it is never instantiated.
     */
    private MpesaParser() {}

    /**
     * findAmount tries these patterns in array order, so earlier phrasings win. Group 1 always
     * captures digits with optional thousands commas and up to two decimals, for example
     * "1,500.50". The last pattern also accepts a dot after the currency, as in "received
     * Ksh.200".
     */
    private static final Pattern[] AMOUNTS = new Pattern[] {
            Pattern.compile("(?i)(?:Ksh|KES)\\s*([0-9,]+(?:\\.[0-9]{1,2})?)\\s+(?:has\\s+been\\s+)?received\\b"),
            Pattern.compile("(?i)\\breceived(?:\\s+a\\s+payment\\s+of)?\\s+(?:Ksh|KES)\\s*([0-9,]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("(?i)\\byou\\s+have\\s+received\\s+(?:Ksh|KES)\\s*([0-9,]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("(?i)(?:amount|payment)\\s*(?:of|:)?\\s*(?:Ksh|KES)\\s*([0-9,]+(?:\\.[0-9]{1,2})?)"),
            Pattern.compile("(?i)(?:Ksh|KES)\\s*([0-9,]+(?:\\.[0-9]{1,2})?)\\s+(?:payment\\s+)?received\\s+from\\b"),
            Pattern.compile("(?i)\\breceived\\s+(?:Ksh|KES)\\.?\\s*([0-9,]+(?:\\.[0-9]{1,2})?)")
    };
    // Accepts +254/254/0 prefixes, bare nine-digit numbers and extra spaces/dashes.
    private static final Pattern PHONE_FLEX = Pattern.compile("(?<!\\d)(?:\\+?254[ -]?[17](?:[ -]?\\d){8}|0[17](?:[ -]?\\d){8}|[17](?:[ -]?\\d){8})(?!\\d)");
    // Masked numbers such as "07****1234" or "2547****5678". Kept separate from
    // visible phone numbers.
    private static final Pattern MASKED_PHONE_FLEX = Pattern.compile("(?<![0-9*])(?:\\+?254|0)?[17][0-9*]{8,14}(?![0-9*])");
    /**
     * Whole-word and case-insensitive, so each "from" or "FROM" starts a candidate identity in
     * findIdentity.
     */
    private static final Pattern FROM = Pattern.compile("(?i)\\bfrom\\b");
    /**
     * The currency is optional here, so "earned 50" yields 50. The first "commission" or "earned"
     * followed by a number wins.
     */
    private static final Pattern COMMISSION = Pattern.compile("(?i)(?:commission|earned)(?:\\s+this\\s+week)?\\s*(?:is|:)?\\s*(?:Ksh|KES)?\\.?\\s*([0-9,]+(?:\\.[0-9]{1,2})?)");
    /**
     * Unlike COMMISSION, this pattern requires Ksh/KES and a "total commission" or "commission
     * this week" phrase. That keeps weeklyCommission from reading an ordinary per-sale figure.
     */
    private static final Pattern WEEKLY_COMMISSION = Pattern.compile("(?i)(?:total\\s+commission(?:\\s+this\\s+week)?|commission\\s+this\\s+week)\\s*(?:is|:)?\\s*(?:Ksh|KES)\\.?\\s*([0-9,]+(?:\\.[0-9]{1,2})?)");

    /**
     * Result of parsePayment. Every field except receivedAt is final, and null strings become
     * defaults in the constructor.
     */
    public static final class ParsedPayment {
        public final String name;
        public final String number;
        public final String maskedNumber;
        public final double amount;
        public final String message;
        public final String sender;
        /**
         * Left mutable and set to 0 by the constructor, so a caller stamps it after parsing.
         */
        public long receivedAt;

        /**
         * Convenience form for callers with no masked number; it delegates with an empty
         * maskedNumber.
         */
        public ParsedPayment(String name, String number, double amount, String message, String sender) {
            this(name, number, "", amount, message, sender);
        }

        public ParsedPayment(String name, String number, String maskedNumber, double amount, String message, String sender) {
            // A null name falls back to "Customer", the same default parsePayment uses. The other
            // strings fall back to "".
            this.name = name == null ? "Customer" : name;
            this.number = number == null ? "" : number;
            this.maskedNumber = maskedNumber == null ? "" : maskedNumber;
            this.amount = amount;
            this.message = message == null ? "" : message;
            this.sender = sender == null ? "" : sender;
            receivedAt = 0L;
        }

        /**
         * Builds a copy with a replacement number. receivedAt is copied by hand because the
         * constructor would reset it to 0.
         */
        public ParsedPayment withNumber(String safeNumber) {
            ParsedPayment p = new ParsedPayment(name, safeNumber, maskedNumber, amount, message, sender);
            p.receivedAt = receivedAt;
            return p;
        }
    }

    /**
     * Returns null as soon as any gate fails. The gates run in order: message present, trusted
     * sender, currency mention, not outgoing, explicitly incoming, positive amount, and a usable
     * number. Each later step can assume the earlier ones held.
     */
    public static ParsedPayment parsePayment(String sender, String message) {
        if (message == null) return null;
        if (!isTrustedMpesaPaymentSender(sender)) return null;
        // Compacting first lets multi-word phrases such as "received from" match even when the SMS
        // wraps lines or uses non-breaking spaces.
        String m = compact(message);
        String lower = m.toLowerCase(Locale.ROOT);
        // A cheap substring test that drops non-money text before any amount regex runs;
        // lowercasing lets "KSH" or "Kes" pass.
        if (!lower.contains("ksh") && !lower.contains("kes")) return null;
        // Never classify an outgoing M-Pesa message as money received.
        if (isExplicitOutgoingMpesa(m)) return null;
        // Incoming payments must describe money arriving. Plain "Confirmed/New account
        // balance" text is not enough because it can also describe a send/withdraw.
        if (!hasExplicitIncomingDirection(m)) return null;
        // findAmount returns 0 when no pattern yields a positive value, so zero or unparsable
        // amounts are rejected here.
        double amount = findAmount(m);
        if (amount <= 0) return null;
        NameNumber nn = findIdentity(m);
        String number = nn.number;
        String maskedNumber = nn.maskedNumber;
        String name = nn.name;
        // Fallback when no "from" clause gave a number: PhoneNumbers.extract scans the whole
        // compacted message.
        if (number.isEmpty() && maskedNumber.isEmpty()) number = PhoneNumbers.extract(m);
        // Either a full or a masked number is required.
        if (number.isEmpty() && maskedNumber.isEmpty()) return null;
        // A masked number is only accepted together with a display name.
        if (!maskedNumber.isEmpty() && name.isEmpty()) return null;
        // A missing name, or a "name" that PhoneNumbers.same treats as the number itself, is
        // replaced by "Customer".
        if (name.isEmpty() || (!number.isEmpty() && PhoneNumbers.same(name, number))) name = "Customer";
        // The original message is stored, not the compacted one, so callers keep the exact SMS
        // text.
        return new ParsedPayment(name, number, maskedNumber, amount, message, sender == null ? "" : sender);
    }

    /**
     * Strips every non-alphanumeric character after lowercasing, so "M-PESA", "MPesa" and "M PESA"
     * all become "mpesa". The comparison is exact equality, so "MPESA2" or a sender that merely
     * contains mpesa is rejected; null becomes "" and fails.
     */
    public static boolean isTrustedMpesaPaymentSender(String sender) {
        String normalized = sender == null ? "" :
                sender.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        // Only the MPESA sender is trusted; case and punctuation are ignored.
        return "mpesa".equals(normalized);
    }

    /** Extract the leading name and phone number from M-Pesa's confirmation. */
    private static NameNumber findIdentity(String m) {
        // Use the first From-introduced identity that carries a phone number.
        Matcher fromMatcher = FROM.matcher(m);
        // Each "from" is tried in turn. The first full number found wins, and a masked number wins
        // only when no full number follows that "from".
        while (fromMatcher.find()) {
            // The slice runs to the end of the message, so the number found may belong to a later
            // clause. The name text between them is then cut short or rejected by cleanName.
            String after = m.substring(fromMatcher.end()).trim();
            Matcher phoneMatcher = PHONE_FLEX.matcher(after);
            if (phoneMatcher.find()) {
                // PHONE_FLEX lookarounds ensure the match is not part of a longer digit run, so a
                // 12-digit transaction figure cannot be split into a phone.
                String number = PhoneNumbers.normalize(phoneMatcher.group());
                // The name is usually the text between "from" and the number. When that cleans to
                // empty, the text after the number is used, covering messages that put the name
                // after the number.
                String raw = after.substring(0, phoneMatcher.start()).trim();
                String trailing = after.substring(phoneMatcher.end()).trim();
                String name = cleanName(raw);
                if (name.isEmpty()) name = cleanName(trailing);
                return new NameNumber(name, number, "");
            }

            Matcher masked = MASKED_PHONE_FLEX.matcher(after);
            // MASKED_PHONE_FLEX also matches plain digit runs, so only matches holding an asterisk
            // count as masked. If the first match has no asterisk, this "from" yields nothing.
            if (masked.find() && masked.group().contains("*")) {
                // Keeps only digits, asterisks and a plus sign, so "07****1234" stays as written.
                String maskedNumber = masked.group().replaceAll("[^0-9*+]", "");
                // Skip masked matches with too few visible digits.
                String digits = maskedNumber.replaceAll("[^0-9]", "");
                // Example: "07****1234" leaves the digits "071234" (6) and is kept, while
                // "07******34" leaves "0734" (4) and moves on to the next "from".
                if (digits.length() < 5) continue;
                String raw = after.substring(0, masked.start()).trim();
                String trailing = after.substring(masked.end()).trim();
                String name = cleanName(raw);
                if (name.isEmpty()) name = cleanName(trailing);
                return new NameNumber(name, "", maskedNumber);
            }
        }
        // All-empty result; parsePayment then falls back to PhoneNumbers.extract.
        return new NameNumber("", "", "");
    }

    /**
     * Holds findIdentity's result. Nulls become "", so parsePayment can test isEmpty() without
     * null checks.
     */
    private static final class NameNumber {
        final String name;
        final String number;
        final String maskedNumber;
        NameNumber(String name, String number, String maskedNumber) {
            this.name = name == null ? "" : name;
            this.number = number == null ? "" : number;
            this.maskedNumber = maskedNumber == null ? "" : maskedNumber;
        }
    }

    /**
     * Only the first match of each pattern is examined. A match that parses to 0, such as a lone
     * captured comma, falls through to the next pattern instead of ending the search.
     */
    private static double findAmount(String m) {
        for (Pattern p : AMOUNTS) {
            Matcher mm = p.matcher(m);
            if (mm.find()) {
                double v = parseMoney(mm.group(1));
                if (v > 0) return v;
            }
        }
        return 0;
    }

    /**
     * Only these four phrases count as incoming direction. A plain balance or "Confirmed" line
     * without them is refused by both parsePayment and looksLikeMpesaPayment.
     */
    private static boolean hasExplicitIncomingDirection(String m) {
        String l = compact(m).toLowerCase(Locale.ROOT);
        return l.contains("received from") || l.contains("you have received")
                || l.contains("received a payment") || l.contains("payment from");
    }

    /**
     * Returns true only when the text describes money leaving the line and carries no
     * incoming-money markers.
     */
    public static boolean isExplicitOutgoingMpesa(String body) {
        // The text is compacted here as well, because callers pass raw message bodies.
        String l = compact(body).toLowerCase(Locale.ROOT);
        if (l.isEmpty()) return false;
        boolean outgoing = l.contains("transferred to") || l.contains("sent to")
                || l.contains("paid to") || l.contains("withdrawn")
                || l.contains("withdrawal");
        // Example: "Ksh500 sent to ... Ksh200 received from ..." has both markers and returns
        // false. The direction then rests on the incoming check alone.
        boolean incoming = l.contains("received from") || l.contains("you have received")
                || l.contains("payment from");
        // Text with both send and receive markers is not treated as outgoing.
        return outgoing && !incoming;
    }

    /**
     * Looser than parsePayment: the sender can be anything when the body carries "confirmed" or
     * "new account balance". That lets isStrongSuccess and isStrongFailure spot wallet text with
     * an empty sender.
     */
    public static boolean looksLikeMpesaPayment(String sender, String message) {
        // Hyphens are dropped so "M-PESA" becomes "mpesa"; a sender written "M PESA" is caught by
        // the "m pesa" test.
        String s = sender == null ? "" : sender.toLowerCase(Locale.ROOT).replace("-", "");
        String b = message == null ? "" : message.toLowerCase(Locale.ROOT);
        // The sender or the message text must look like M-Pesa; the body must also
        // describe incoming money in Ksh/KES.
        boolean paymentProtocolEvidence = s.contains("mpesa") || s.contains("m pesa")
                || b.contains("confirmed") || b.contains("new account balance");
        return paymentProtocolEvidence
                && !isExplicitOutgoingMpesa(message)
                && hasExplicitIncomingDirection(message)
                && (b.contains("ksh") || b.contains("kes"));
    }

    /**
     * Checks run in order, so a message naming both an account number and a till is classed as
     * PAYBILL. Anything unmatched, including null (compacted to ""), is RECEIVED.
     */
    public static String paymentType(String message) {
        String l = compact(message).toLowerCase(Locale.ROOT);
        if (l.contains("business account") || l.contains("paybill") || l.contains("account no") || l.contains("account number")) return "PAYBILL";
        if (l.contains("buy goods") || l.contains("till") || l.contains("paid to business") || l.contains("merchant")) return "TILL";
        return "RECEIVED";
    }

    /**
     * Success wording alone is not enough; the recipient's number must also appear in the message.
     */
    public static boolean isSafaricomSuccess(String message, String phone) {
        return isStrongSuccess(message) && containsRecipient(message, phone);
    }

    /**
     * Same recipient requirement as isSafaricomSuccess, applied to already-recommended wording.
     */
    public static boolean isAlreadyRecommended(String message, String phone) {
        return isStrongAlready(message) && containsRecipient(message, phone);
    }

    /**
     * Failure wording must also mention the recipient, so a failure about a different number does
     * not count.
     */
    public static boolean isFailure(String message, String phone) {
        return isStrongFailure(message) && containsRecipient(message, phone);
    }

    /** True only for successful Safaricom purchase/subscription wording. */
    public static boolean isStrongSuccess(String message) {
        // Matches are done on lowercase compacted text. The original message is still passed to
        // isDefinitiveCarrierError, which compacts it again.
        String l = compact(message).toLowerCase(Locale.ROOT);
        if (l.isEmpty()) return false;
        // M-Pesa wallet messages are never carrier success.
        if (looksLikeMpesaPayment("", l)) return false;
        // Acknowledgement text is not a completion message.
        if (l.contains("being processed") || l.contains("being considered")
                || l.contains("kindly wait as we process") || l.contains("wait as we process")
                || l.contains("kindly wait while we process") || l.contains("wait while we process")
                || l.contains("processing your request")
                || l.contains("processing your requests")
                || l.contains("request has been received")
                || l.contains("request received")
                || l.contains("request is being processed")
                || l.contains("request is being considered")
                || l.contains("please wait for sms")
                || l.contains("wait for sms")
                || l.contains("wait for the sms")
                || l.contains("will receive an sms")) return false;
        // Any failure wording rules out success.
        if (isDefinitiveCarrierError(message) || l.contains("not successful") || l.contains("unsuccessful")
                || l.contains("failed") || l.contains("rejected")) return false;

        // Carrier sign-off phrases. They let "you have purchased" or "you have gifted" count even
        // without bundle, data or minutes wording.
        boolean tagged = l.contains("thank you for choosing safaricom") || l.contains("thank you for using safaricom")
                || l.contains("continue connecting with family & friends") || l.contains("continue connecting with family and friends") || (l.contains("pata more") && l.contains("safaricom"));
        boolean purchased = l.contains("you have purchased") && (tagged || l.contains("bundle") || l.contains("data") || l.contains(" mbs ") || l.contains(" mb ") || l.contains("minutes") || l.contains("sms") || l.contains("hourly") || l.contains("one-off") || l.contains("flex") || l.contains("offer"));
        boolean gifted = l.contains("you have gifted") && (tagged || l.contains("thank you for caring") || l.contains("bundle") || l.contains("offer") || l.contains("data") || l.contains("minutes") || l.contains("sms"));
        // The regex accepts sizes with or without a space and with decimals, for example "1.5 GB"
        // or "500MB".
        boolean dataLike = l.contains("bundle") || l.contains("plan") || l.contains("offer") || l.contains("data")
                || l.contains("minute") || l.contains("sms") || l.contains("hourly") || l.contains("flex") || l.matches(".*\\b\\d+(?:\\.\\d+)?\\s*(?:mb|mbs|gb|gbs)\\b.*");
        boolean subscribed = dataLike && (l.contains("successfully subscribed") || l.contains("subscribed successfully")
                || l.contains("you have subscribed") || l.contains("you are now subscribed")
                || l.contains("subscription was successful") || l.contains("subscription is successful")
                || l.contains("subscription successful") || l.contains("has been successfully subscribed"));
        boolean renewed = dataLike && (l.contains("successfully renewed") || l.contains("renewed successfully")
                || l.contains("renewal was successful") || l.contains("renewal successful"));
        boolean thankYouReceipt = (l.contains("thank you") || l.contains("asante")) && (l.contains("thank you for purchasing") || l.contains("thank you for buying") || l.contains("thank you for subscribing") || l.contains("thank you for activating") || l.contains("thank you for gifting") || l.contains("thank you for recommending") || l.contains("purchase complete") || l.contains("purchase completed") || l.contains("transaction complete") || l.contains("transaction completed") || l.contains("successfully purchased") || l.contains("successfully bought") || l.contains("successfully gifted") || l.contains("successfully recommended") || l.contains("successfully subscribed") || l.contains("successfully activated") || l.contains("you have purchased") || l.contains("you have bought") || l.contains("you have gifted") || l.contains("you have recommended") || l.contains("you have subscribed") || l.contains("you have activated") || l.contains("enjoy your bundle") || l.contains("enjoy your offer") || l.contains("enjoy your data") || l.contains("enjoy your minutes") || l.contains("enjoy your sms"));
        boolean congrats = l.contains("congratulations") && (subscribed || purchased || l.contains("successfully purchased") || l.contains("successfully activated") || l.contains("bundle is active") || l.contains("offer is active"));
        boolean recipientAward = l.contains("you have received") && (dataLike || l.contains("airtime") || l.contains("voice") || l.contains("calls") || l.contains("texts"));
        // "request successful" counts only together with an award description. Example: "Request
        // successful. You have received 1GB data" sets recipientAward and then processed.
        boolean processed = (l.contains("request successful") || l.contains("request was successful") || l.contains("request is successful")) && recipientAward;
        boolean paymentSuccess = l.contains("successful payment") || l.contains("payment successful") || l.contains("payment was successful") || l.contains("payment is successful");
        boolean congratsAward = (l.contains("congrats") || l.contains("congratulations")) && recipientAward;
        boolean purchaseSuccess = l.contains("successful purchase") || l.contains("purchase successful");

        return purchased || gifted || subscribed || renewed || thankYouReceipt || congrats || processed
                || paymentSuccess || congratsAward || purchaseSuccess
                || l.contains("purchased a gift bundle") || l.contains("successfully purchased")
                || l.contains("successfully bought") || l.contains("purchased successfully")
                || l.contains("successfully gifted") || l.contains("gifted successfully")
                || l.contains("activated successfully") || l.contains("successfully activated")
                || l.contains("successful activation") || l.contains("successfully sent")
                || l.contains("purchase was successful") || l.contains("purchase is successful")
                || l.contains("successfully recommended offer") || l.contains("successfully recommended an offer")
                || (l.contains("successfully recommended") && l.contains("offer"))
                || l.contains("bundle has been activated") || l.contains("offer has been activated")
                || l.contains("bundle is active") || l.contains("offer is active")
                || l.contains("has been successfully activated")
                || l.contains("has received the bundle") || l.contains("has received the offer")
                || l.contains("has received data") || l.contains("has received minutes")
                || l.contains("has received sms") || (l.contains("sent to") && l.contains("successful"));
    }

    /** True only when Safaricom clearly reported that the recipient is already enjoying the offer. */
    public static boolean isStrongAlready(String message) {
        // Never returns true on null, since compact gives "". isDefinitiveCarrierError and
        // isStrongFailure check this first, so already-wording overrides any failure words in the
        // same text.
        String l = compact(message).toLowerCase(Locale.ROOT);
        return l.contains("already recommended") || l.contains("already been recommended")
                || l.contains("already received recommendation") || l.contains("already benefited")
                || l.contains("already purchased this offer") || l.contains("already used this offer");
    }

    /** Safaricom explicitly says the recipient/customer account cannot receive the bundle. */
    public static boolean isInvalidRecipientFailure(String message) {
        // One of the two recipient-problem families that isDefinitiveCarrierError treats as final
        // on their own, without other failure wording.
        String l = compact(message).toLowerCase(Locale.ROOT);
        return l.contains("invalid number") || l.contains("invalid recipient")
                || l.contains("invalid mobile number") || l.contains("incorrect number")
                || l.contains("number does not exist") || l.contains("recipient does not exist")
                || l.contains("not a valid safaricom number");
    }

    /** Safaricom explicitly says the destination SIM/account is not active. */
    public static boolean isInactiveRecipientFailure(String message) {
        // A line the carrier reports as inactive or never activated counts as a final failure in
        // isDefinitiveCarrierError, whatever else the text says.
        String l = compact(message).toLowerCase(Locale.ROOT);
        return l.contains("number is inactive") || l.contains("line is inactive")
                || l.contains("recipient is inactive") || l.contains("recipient line is inactive")
                || l.contains("number is not active") || l.contains("line is not active")
                || l.contains("not an active safaricom line")
                || l.contains("line has not been activated")
                || l.contains("number has not been activated")
                || l.contains("activate the line") || l.contains("activate your line")
                || l.contains("activate line");
    }

    /**
     * Safaricom uses several distinct wordings when it rejects a USSD
     * transaction: some explicitly name a failed purchase, while others
     * (including carrier technical-error advisories) describe the same final
     * result without the word "failed". Every such message is treated as a
     * definitive failure.
     */
    public static boolean isDefinitiveCarrierError(String message) {
        // Evaluation order matters: empty text is false, already-wording is false, recipient
        // problems are true, and only then are the phrase groups combined.
        String l = compact(message).toLowerCase(Locale.ROOT);
        if (l.isEmpty()) return false;
        if (isStrongAlready(message)) return false;
        if (isInvalidRecipientFailure(message) || isInactiveRecipientFailure(message)) return true;

        // "technical error" alone is not enough; it also needs awarding or apology wording.
        boolean technicalError = (l.contains("technical error") || l.contains("technical errors"))
                && (l.contains("awarding") || l.contains("tunukiwa")
                || l.contains("resolve the matter") || l.contains("apologize for the inconvenience"));
        boolean finalCarrierFailure = l.contains("timed out") || l.contains("timeout")
                || l.contains("transaction could not be completed") || l.contains("transaction cannot be completed")
                || l.contains("request could not be completed") || l.contains("request cannot be completed")
                || l.contains("could not complete the transaction") || l.contains("unable to complete the transaction")
                || l.contains("unable to process the transaction") || l.contains("unable to process your request")
                || l.contains("could not process your request") || l.contains("please try again later")
                || l.contains("service is currently unavailable") || l.contains("service unavailable")
                || l.contains("network error") || l.contains("network problem")
                || l.contains("system error") || l.contains("something went wrong")
                || l.contains("technical issue") || l.contains("technical issues")
                || l.contains("technical problem") || l.contains("technical problems");
        // A generic failure word is decisive only together with carrierContext. Example:
        // "Insufficient airtime to complete the purchase" pairs "insufficient" with "airtime" and
        // "purchase", so it is true.
        boolean hasFailureWord = l.contains("failed") || l.contains("failure")
                || l.contains("unsuccessful") || l.contains("not successful")
                || l.contains("rejected") || l.contains("declined") || l.contains("denied")
                || l.contains("error occurred") || l.contains("an error") || l.startsWith("error")
                || l.contains("unable to") || l.contains("could not") || l.contains("cannot ")
                || l.contains("can't ") || l.contains("not completed") || l.contains("not processed")
                || l.contains("not allowed") || l.contains("not eligible") || l.contains("unavailable")
                || l.contains("insufficient") || l.contains("not enough") || l.contains("blocked")
                || l.contains("barred") || l.contains("suspended")
                || l.contains("reactivate") || l.contains("reactivation")
                || l.contains("kindly topup") || l.contains("kindly top up")
                || l.contains("please topup") || l.contains("please top up");
        // Plain substring tests, so broad words like "line", "number" or "service" match inside
        // longer words too. This makes the context requirement easy to meet.
        boolean carrierContext = l.contains("purchase") || l.contains("transaction") || l.contains("request")
                || l.contains("bundle") || l.contains("offer") || l.contains("data") || l.contains("minute")
                || l.contains("sms") || l.contains("airtime") || l.contains("recipient")
                || l.contains("customer") || l.contains("line") || l.contains("number") || l.contains("award")
                || l.contains("subscription") || l.contains("activation") || l.contains("recommend")
                || l.contains("service") || l.contains("payment");

        return technicalError
                || finalCarrierFailure
                || l.contains("unable to award")
                || l.contains("could not award")
                || l.contains("cannot award")
                || l.contains("award failed")
                || l.contains("awarding failed")
                || l.contains("transaction failed")
                || l.contains("transaction rejected")
                || l.contains("request rejected")
                || l.contains("was not successful")
                || l.contains("not successful")
                || (hasFailureWord && carrierContext);
    }

    /** True only for explicit Safaricom rejection/stall wording. */
    public static boolean isStrongFailure(String message) {
        // Null or blank text is never a failure.
        String l = compact(message).toLowerCase(Locale.ROOT);
        if (l.isEmpty()) return false;
        // M-Pesa wallet messages are never carrier failures.
        if (looksLikeMpesaPayment("", l)) return false;
        // Already-recommended text is reported through isStrongAlready instead, even if it also
        // contains failure words.
        if (isStrongAlready(message)) return false;
        // Safaricom has several phrase families for permanent failures:
        // explicit "failure/failed" wording, rejected/denied purchases, and
        // advisories that omit the noun.
        return isDefinitiveCarrierError(message)
                || l.contains("failed") || l.contains("failure")
                || l.contains("unsuccessful")
                || l.contains("was not successful") || l.contains("not successful")
                || l.contains("request rejected") || l.contains("transaction rejected")
                || l.contains("declined") || l.contains("denied")
                || l.contains("unable to") || l.contains("invalid number")
                || l.contains("not eligible") || l.contains("cannot be used")
                || l.contains("could not") || l.contains("insufficient airtime")
                || l.contains("not enough airtime") || l.contains("service is currently unavailable")
                || l.contains("transaction could not be completed") || l.contains("request could not be completed")
                ;
    }

    /** True for a success, already-recommended or failure outcome from a Safaricom sender. */
    public static boolean isTrustedSafaricomOutcome(String sender, String message) {
        // Normalised the same way as the M-Pesa sender: lowercase letters and digits only.
        String s = sender == null ? "" : sender.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        compact(message).toLowerCase(Locale.ROOT);
        // Any sender containing "safaricom" qualifies, and so do exactly these four short codes;
        // longer codes that merely contain them do not.
        boolean safaricom = s.contains("safaricom") || s.equals("707")
                || s.equals("100") || s.equals("200") || s.equals("144");
        // Here the real sender is passed to looksLikeMpesaPayment, so an MPESA-named sender with
        // incoming payment wording is excluded even without "confirmed" in the body.
        return !looksLikeMpesaPayment(sender, message) && safaricom
                && (isStrongSuccess(message) || isStrongAlready(message) || isStrongFailure(message));
    }

    private static boolean containsRecipient(String message, String phone) {
        // Key is whatever PhoneNumbers.lastNine returns; an empty key, or a null message, means no
        // match.
        String n = PhoneNumbers.lastNine(phone);
        if (n.isEmpty() || message == null) return false;
        // Every digit in the message is joined into one string before searching, so spaces or
        // dashes inside the number do not matter.
        return message.replaceAll("[^0-9]", "").contains(n);
    }

    /**
     * Runs on the raw message. COMMISSION's \s* already spans line breaks, so no compacting is
     * needed. Returns 0 when nothing matches.
     */
    public static double commission(String message) {
        if (message == null) return 0;
        Matcher mm = COMMISSION.matcher(message);
        return mm.find() ? parseMoney(mm.group(1)) : 0;
    }

    /** Returns Safaricom's running total when the SMS explicitly reports it. */
    public static double weeklyCommission(String message) {
        // -1 means "no weekly total reported", which keeps it apart from a reported total of 0. A
        // matched but unparsable value still yields 0, not -1.
        if (message == null) return -1;
        // Example: "Total commission this week: KES 1,234.50" captures "1,234.50", which becomes
        // 1234.5.
        Matcher mm = WEEKLY_COMMISSION.matcher(compact(message));
        return mm.find() ? parseMoney(mm.group(1)) : -1;
    }

    /** True only for a weekly commission report from a Safaricom sender. */
    public static boolean isTrustedSafaricomCommissionReport(String sender, String message) {
        // Cheapest gate first: without a weekly total there is nothing to trust.
        if (weeklyCommission(message) < 0) return false;
        String s = sender == null ? "" : sender.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        String l = compact(message).toLowerCase(Locale.ROOT);
        boolean safaricom = s.contains("safaricom") || s.equals("707")
                || s.equals("100") || s.equals("200") || s.equals("144");
        // The report needs "total commission" plus one of three qualifying phrases, checked on
        // lowercase compacted text.
        boolean report = l.contains("total commission")
                && (l.contains("this week") || l.contains("bingwa sokoni")
                || l.contains("successfully recommended"));
        return safaricom && report;
    }

    /**
     * Commas are removed before parsing, so "12,500" gives 12500.0. A capture of only commas, or
     * any parse exception, gives 0, which callers treat as no amount.
     */
    private static double parseMoney(String v) { try { return Double.parseDouble(v.replace(",", "")); } catch (Exception e) { return 0; } }
    /**
     * Returns "" for text that cannot be a name, so findIdentity can fall back to the text after
     * the number.
     */
    private static String cleanName(String s) {
        if (s == null) return "";
        String out = s;
        // Remove the confirmation marker only at the start of a name.
        out = out.replaceAll("(?i)^confirmed[.:\\- ]*", "");
        // Trims leading and trailing punctuation such as ". " left over between "from" and the
        // number.
        out = out.replaceAll("^[\\s:;,.\\-()]+", "").replaceAll("[\\s:;,.\\-()]+$", "");
        // Cuts from the first whole word that starts trailing context, such as "on", "at" or
        // balance wording, to the end. Example: "on 3/4 at 10:00 New account balance" becomes "".
        out = out.replaceAll("(?i)\\b(?:on|at|new account balance|account balance|transaction cost|balance is|available balance|via|for account|message)\\b.*$", "");
        out = out.replaceAll("[\\s:;,.\\-()]+$", "").replaceAll("\\s+", " ").trim();
        // Anything shorter than two characters, or holding a run of six or more digits such as a
        // transaction figure, is rejected.
        if (out.length() < 2 || out.matches(".*\\d{6,}.*")) return "";
        StringBuilder b = new StringBuilder();
        // Title-cases each word: "CORNER SHOP" becomes "Corner Shop".
        for (String p : out.toLowerCase(Locale.ROOT).split(" ")) if (!p.isEmpty()) { if (b.length() > 0) b.append(' '); b.append(Character.toUpperCase(p.charAt(0))).append(p.substring(1)); }
        return b.toString();
    }
    /**
     * Java's \s does not match the non-breaking space U+00A0, so it is swapped for a plain space
     * before runs are collapsed. Null becomes "", which is why callers can compact unchecked
     * input.
     */
    private static String compact(String s) { return s == null ? "" : s.replace('\u00A0', ' ').replaceAll("[\\r\\n]+", " ").replaceAll("\\s+", " ").trim(); }
}
