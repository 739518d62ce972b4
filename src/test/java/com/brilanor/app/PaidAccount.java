/*
 * Gives a context a signed-in account whose weekly plan is current, with access enabled for both
 * account and device, so tests can drive the app as a paying user.
 */
package com.brilanor.app;

import android.content.Context;

import com.brilanor.app.core.AccountAccessStore;
import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.AppSettings;

import org.json.JSONObject;

/** Writes what a server sync leaves for a paid week, and switches automation on. */
public final class PaidAccount {
    private PaidAccount() { }

    public static void open(Context context) throws Exception {
        long now = System.currentTimeMillis();
        // The expiry is 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms after now. The same now is also
        // given as the server's time.
        new AccountSession(context).saveLoginFromServer("0712345678", "server-token",
                now + 7L * 24L * 60L * 60L * 1000L, "WEEKLY", now);
        AccountAccessStore.capture(context, new JSONObject().put("access",
                new JSONObject().put("accountEnabled", true).put("deviceEnabled", true)));
        new AppSettings(context).setEnabled(true);
    }
}
