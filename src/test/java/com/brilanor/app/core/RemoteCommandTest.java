/*
 * Follows a remote command from the server queue to the device and back. An internet-capable
 * network is reported, a newly signed-up account is saved as the session, and a blacklist command
 * is queued for it. The app's own background work must fetch, apply and report the command. The
 * test only idles the main looper and polls the server for the result.
 */
package com.brilanor.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.brilanor.app.data.AppDatabase;
import com.brilanor.stubs.server.AccountServer;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class RemoteCommandTest {
    @Rule public final AccountServer server = new AccountServer();

    @Test
    public void aQueuedBlacklistCommandIsAppliedAndItsResultRecorded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // Gives the active network the internet capability, so the app's connectivity checks see a
        // usable network.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
        AccountApi api = new AccountApi(app);
        api.signup("0711222333", "1357", new JSONArray());
        JSONObject login = api.login("0711222333", "1357");
        new AccountSession(app).saveLoginFromServer("0711222333", login.getString("token"),
                login.optLong("subscriptionExpiresAt"), login.optString("subscriptionPlan"), login.optLong("serverTime"));


        String id = server.queueCommand("0711222333", "BLACKLIST_ADD",
                new JSONObject().put("number", "0722000111").put("note", "chargeback"));
        JSONObject result = null;
        // Up to 200 rounds of a 50 ms sleep, about 10 s plus idle time. Each round runs queued
        // main-looper work before asking the server, and the loop stops as soon as a result
        // exists.
        for (int i = 0; i < 200 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            result = server.commandResult(id);
        }

        assertNotNull("The command result must reach the server", result);
        assertEquals("APPLIED", result.getString("status"));
        assertEquals("Number blacklisted", result.getJSONObject("result").getString("message"));
        assertTrue(AppDatabase.get(app).isBlacklisted(PhoneNumbers.normalize("0722000111")));
        // The device must also have reported a remote state for this account.
        assertNotNull(server.remoteState("0711222333"));
    }
}
