package com.brilanor.stubs.carrier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the carrier's network side (Safaricom): the USSD services that the phone's SIM
 * lines reach and the SMS those services send back. Everything it says comes from
 * stubs/carrier/carrier.json and from what the session was sent: the menus (*180#) with their
 * numbered options, customer-number prompt, confirmation and final popup, the *144# balance, the
 * *141*PIN# and *141*PIN*number# airtime cards, and *140*amount*number# Sambaza. It keeps each
 * line's airtime, the used card PINs and the numbers already recommended an offer. A code with
 * more steps than its service code (*180*1*2#) is answered as if each step had been sent in turn.
 */
public final class Carrier {
    /** Receives the SMS the carrier sends to one of the phone's SIM lines. */
    public interface SmsOut { void send(int slot, String sender, String body); }

    /** One SIM line of the phone on this network. */
    public static final class Line {
        public final int slot;
        public final int subscriptionId;
        public final String number;
        double airtime;

        Line(int slot, int subscriptionId, String number, double airtime) {
            this.slot = slot;
            this.subscriptionId = subscriptionId;
            this.number = number;
            this.airtime = airtime;
        }
    }

    private final JSONObject data;
    private final Map<Integer, Line> lines = new LinkedHashMap<>();
    private final Set<String> usedPins = new HashSet<>();
    private final Set<String> recommended = new HashSet<>();
    private SmsOut smsOut = (slot, sender, body) -> { };

    private Carrier(JSONObject data) throws JSONException {
        this.data = data;
        JSONArray sims = data.getJSONArray("sims");
        for (int i = 0; i < sims.length(); i++) {
            JSONObject sim = sims.getJSONObject(i);
            Line line = new Line(sim.getInt("slot"), sim.getInt("subscription_id"),
                    sim.getString("number"), sim.getDouble("airtime"));
            lines.put(line.slot, line);
        }
        JSONObject card = service("*141#");
        JSONArray used = card == null ? new JSONArray() : card.optJSONArray("used_pins");
        for (int i = 0; used != null && i < used.length(); i++) usedPins.add(used.getString(i));
    }

    /** Loads stubs/carrier/carrier.json, or the file the system property carrier.data names. */
    public static Carrier load() {
        File file = new File(System.getProperty("carrier.data", "stubs/carrier/carrier.json"));
        try {
            return new Carrier(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Carrier data " + file.getAbsolutePath() + " is unreadable", e);
        }
    }

    public void setSmsOut(SmsOut out) { smsOut = out; }

    public List<Line> lines() { return new ArrayList<>(lines.values()); }

    public Line line(int slot) { return lines.get(slot); }

    public synchronized double airtime(int slot) { return lines.get(slot).airtime; }

    public long responseDelayMs() { return data.optLong("response_delay_ms", 0L); }

    public long smsDelayMs() { return data.optLong("sms_delay_ms", 0L); }

    /** Opens a session on the line in this slot for the dialed code. */
    public synchronized Session open(int slot, String code) {
        Session session = new Session(lines.get(slot));
        session.start(code == null ? "" : code.trim());
        return session;
    }

    /**
     * Answers a code sent without a dialog: the text of the first screen that the code reaches,
     * or null when the network does not know the code.
     */
    public synchronized String answer(int slot, String code) {
        Session session = open(slot, code);
        session.cancel();
        return session.unknown ? null : session.text;
    }

    private JSONObject service(String code) {
        return data.optJSONObject("services").optJSONObject(code);
    }

    /** One USSD session: the screen it shows now and the replies it takes. */
    public final class Session {
        private final Line line;
        private JSONObject service;
        private JSONObject menu;
        private JSONObject bundle;
        private String number = "";
        private String stage = "END";
        private String text = "";
        private boolean unknown;

        Session(Line line) { this.line = line; }

        /** The screen's text: a menu, a prompt, or the final popup once the session has ended. */
        public String text() { synchronized (Carrier.this) { return text; } }

        /** True while the screen waits for a reply; false once the final popup shows. */
        public boolean awaitsReply() { synchronized (Carrier.this) { return !"END".equals(stage); } }

        public void cancel() { synchronized (Carrier.this) { stage = "END"; } }

        /** Sends the reply typed on the current screen. */
        public void reply(String input) {
            synchronized (Carrier.this) {
                if (awaitsReply()) step(input == null ? "" : input.trim());
            }
        }

        private void start(String code) {
            String[] parts = code.matches("\\*[0-9*]*#") ? code.substring(1, code.length() - 1).split("\\*", -1) : new String[0];
            service = parts.length == 0 || line == null ? null : service("*" + parts[0] + "#");
            if (service == null) {
                unknown = true;
                end(data.optString("unknown_code"));
                return;
            }
            List<String> args = new ArrayList<>();
            for (int i = 1; i < parts.length; i++) args.add(parts[i]);
            switch (service.optString("type")) {
                case "menu":
                    showMenu(service);
                    for (String arg : args) reply(arg);
                    break;
                case "balance":
                    end(fill(service.optString("reply")));
                    break;
                case "card":
                    loadCard(args);
                    break;
                case "sambaza":
                    sambaza(args);
                    break;
                default:
                    unknown = true;
                    end(data.optString("unknown_code"));
            }
        }

        private void step(String input) {
            if ("MENU".equals(stage)) {
                JSONArray options = menu.optJSONArray("options");
                int choice = input.matches("\\d{1,2}") ? Integer.parseInt(input) : 0;
                if (options == null || choice < 1 || choice > options.length()) {
                    end(data.optString("invalid_input"));
                    return;
                }
                JSONObject option = options.optJSONObject(choice - 1);
                if (option.has("options")) {
                    showMenu(option);
                } else {
                    bundle = option;
                    stage = "NUMBER";
                    text = fill(service.optString("number_prompt"));
                }
            } else if ("NUMBER".equals(stage)) {
                number = normalize(input);
                if (number.isEmpty()) {
                    number = input;
                    end(fill(service.optString("invalid_number")));
                    return;
                }
                stage = "CONFIRM";
                text = fill(service.optString("confirm"));
            } else if ("CONFIRM".equals(stage)) {
                if ("1".equals(input)) purchase();
                else if ("2".equals(input)) end(fill(service.optString("cancelled")));
                else end(data.optString("invalid_input"));
            }
        }

        private void showMenu(JSONObject node) {
            menu = node;
            stage = "MENU";
            StringBuilder screen = new StringBuilder(node.optString("title"));
            JSONArray options = node.optJSONArray("options");
            for (int i = 0; options != null && i < options.length(); i++) {
                screen.append('\n').append(i + 1).append(". ").append(options.optJSONObject(i).optString("label"));
            }
            text = screen.toString();
        }

        private void purchase() {
            String key = number + "|" + bundle.optString("bundle");
            if (recommended.contains(key) || contains(service.optJSONArray("recommended_numbers"), number)) {
                end(fill(service.optString("already_recommended")));
                return;
            }
            double price = bundle.optDouble("price");
            if (line.airtime < price) {
                end(fill(service.optString("insufficient")));
                return;
            }
            line.airtime -= price;
            recommended.add(key);
            end(fill(service.optString("submitted")));
            sms(fill(service.optString("result_sms")));
        }

        private void loadCard(List<String> args) {
            if (args.isEmpty() || args.size() > 2) {
                end(fill(service.optString("usage")));
                return;
            }
            String pin = args.get(0);
            JSONObject cards = service.optJSONObject("cards");
            Line target = line;
            if (args.size() == 2) {
                number = normalize(args.get(1));
                if (number.isEmpty()) {
                    number = args.get(1);
                    reportCard(fill(service.optString("invalid_number")));
                    return;
                }
                target = lineFor(number);
            }
            if (usedPins.contains(pin)) {
                reportCard(fill(service.optString("used")));
            } else if (cards == null || !cards.has(pin)) {
                reportCard(fill(service.optString("invalid")));
            } else {
                double value = cards.optDouble(pin);
                usedPins.add(pin);
                if (target != null) target.airtime += value;
                String amount = money(value);
                reportCard(fill(service.optString(args.size() == 2 ? "loaded_other" : "loaded")).replace("{amount}", amount));
            }
        }

        private void reportCard(String reply) {
            end(reply);
            if (service.optBoolean("sms")) sms(reply);
        }

        private void sambaza(List<String> args) {
            if (args.size() != 2) {
                end(fill(service.optString("usage")));
                return;
            }
            String amountText = args.get(0);
            number = normalize(args.get(1));
            int amount = amountText.matches("\\d{1,6}") ? Integer.parseInt(amountText) : -1;
            if (amount < service.optInt("min") || amount > service.optInt("max")) {
                end(fill(service.optString("bad_amount")));
            } else if (number.isEmpty()) {
                number = args.get(1);
                end(fill(service.optString("invalid_number")));
            } else if (line.airtime < amount) {
                end(fill(service.optString("insufficient")).replace("{amount}", money(amount)));
            } else {
                line.airtime -= amount;
                Line target = lineFor(number);
                if (target != null) target.airtime += amount;
                end(fill(service.optString("sent")).replace("{amount}", money(amount)));
            }
        }

        private void end(String popup) {
            stage = "END";
            text = popup;
        }

        private void sms(String body) {
            int slot = line.slot;
            String sender = data.optString("sms_sender");
            smsOut.send(slot, sender, body);
        }

        private String fill(String template) {
            String out = template.replace("{balance}", money(line.airtime)).replace("{number}", number);
            if (bundle != null) {
                double price = bundle.optDouble("price");
                out = out.replace("{bundle}", bundle.optString("bundle"))
                        .replace("{price}", price == Math.rint(price) ? String.valueOf((long) price) : money(price))
                        .replace("{commission}", money(price * service.optDouble("commission_rate", 0)));
            }
            return out;
        }
    }

    private Line lineFor(String number) {
        for (Line candidate : lines.values()) if (candidate.number.equals(number)) return candidate;
        return null;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) if (value.equals(values.optString(i))) return true;
        return false;
    }

    /** A Kenyan mobile number in its 07.../01... form, or "" when the text is not one. */
    static String normalize(String raw) {
        String digits = raw == null ? "" : raw.replaceAll("[^0-9]", "");
        if (digits.matches("254[17]\\d{8}")) return "0" + digits.substring(3);
        if (digits.matches("0[17]\\d{8}")) return digits;
        if (digits.matches("[17]\\d{8}")) return "0" + digits;
        return "";
    }

    static String money(double value) { return String.format(Locale.US, "%,.2f", value); }
}
