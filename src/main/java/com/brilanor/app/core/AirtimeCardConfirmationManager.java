/*
 * Matches a carrier confirmation SMS to a waiting airtime card. The classifier first filters and
 * grades the message, status maps the grade to a stored status, and the oldest waiting card on the
 * message's SIM lane is finished with that status and the raw message text. Listeners are then
 * notified and the load service is started again.
 */
package com.brilanor.app.core;

import android.content.Context;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.AirtimeCard;
import com.brilanor.app.service.AirtimeLoadService;

public final class AirtimeCardConfirmationManager {
    private AirtimeCardConfirmationManager() {
    }

    /**
     * Returns true only when a card was finished; false means no card changed.
     */
    public static boolean handleSafaricomSms(Context context, String sender, String message, int lane, long receivedAt) {
        if (!AirtimeCardResultClassifier.looksLikeAirtimeConfirmationSms(sender, message)) return false;
        AirtimeCardResultClassifier.Outcome outcome = AirtimeCardResultClassifier.classifyCarrierResponse(message);
        String status = status(outcome);
        if (status == null) return false; // Pending or ignored outcomes finish no card.
        AppDatabase db = AppDatabase.get(context);
        // Prefer the card waiting on this SIM lane; lanes 1 and 2 fall back to lane 0.
        AirtimeCard waiting = db.oldestWaitingAirtimeCard(lane);
        if (waiting == null && (lane == 1 || lane == 2)) waiting = db.oldestWaitingAirtimeCard(0);
        if (waiting == null) return false;
        db.finishAirtimeCard(waiting.id, status, message);
        AppEvents.notifyChanged(context.getApplicationContext());
        AirtimeLoadService.start(context);
        return true;
    }

    /**
     * PENDING and IGNORE map to null, which the handler treats as nothing to finish.
     */
    public static String status(AirtimeCardResultClassifier.Outcome outcome) {
        if (outcome == AirtimeCardResultClassifier.Outcome.SUCCESS) return "SUCCESS";
        if (outcome == AirtimeCardResultClassifier.Outcome.USED) return "USED";
        if (outcome == AirtimeCardResultClassifier.Outcome.INVALID) return "INVALID";
        if (outcome == AirtimeCardResultClassifier.Outcome.FAILED) return "FAILED";
        return null;
    }
}
