/*
 * Runs the account API against the local account server rule. One test signs up, signs in and
 * stores the login reply in the session, then expects the server to know this device. The other
 * expects a token the server never issued to raise an error and clear the session.
 */
package com.brilanor.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.brilanor.stubs.server.AccountServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSignInTest {
    @Rule public final AccountServer server = new AccountServer();

    @Test
    public void signUpThenSignInSavesTheSession() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AccountApi api = new AccountApi(app);
        // Signup takes a list of question-and-answer objects.
        JSONArray questions = new JSONArray().put(new JSONObject().put("question", "First school?").put("answer", "Kilimani"));
        api.signup("0712345678", "2468", questions);
        JSONObject login = api.login("0712345678", "2468");
        AccountSession session = new AccountSession(app);
        // optLong gives 0 and optString gives an empty string when the login reply lacks those
        // keys.
        session.saveLoginFromServer(login.getString("phone"), login.getString("token"),
                login.optLong("subscriptionExpiresAt"), login.optString("subscriptionPlan"), login.optLong("serverTime"));

        assertTrue(session.loggedIn());
        assertEquals("0712345678", session.phone());
        assertEquals("0712345678", api.me().getString("phone"));
        // The session's device id must be a key in the account's devices object on the server,
        // which shows the login registered this device.
        assertTrue(server.account("0712345678").getJSONObject("devices").has(session.deviceId()));
        // A new signup is expected to carry no active subscription.
        assertFalse(SubscriptionGuard.isActive(app));
    }

    @Test
    public void aRejectedTokenSignsTheDeviceOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AccountSession session = new AccountSession(app);
        // saveLogin stores the session without contacting the server, so the token is first
        // checked when me() sends it.
        session.saveLogin("0712345678", "a-token-the-server-never-issued", 0L, "");
        try {
            new AccountApi(app).me();
            fail("A 401 must be reported");
        } catch (SecurityException expected) {
            assertFalse(session.loggedIn());
        }
    }
}
