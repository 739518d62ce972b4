/*
 * Robolectric tests for sign-up, sign-out, sign-in and PIN reset against AccountServer, a stub
 * account service run as a JUnit rule. The Screens helpers fill fields by their labels and tap
 * buttons by their text. opened checks which activity a screen started, and AccountSession shows
 * the saved login state.
 */
package com.brilanor.app.ui;

import static com.brilanor.app.ui.Screens.PHONE;
import static com.brilanor.app.ui.Screens.confirm;
import static com.brilanor.app.ui.Screens.dialog;
import static com.brilanor.app.ui.Screens.tap;
import static com.brilanor.app.ui.Screens.type;
import static com.brilanor.app.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.brilanor.app.core.AccountApi;
import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.SubscriptionGuard;
import com.brilanor.stubs.server.AccountServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
    /**
     * As a JUnit rule it is set up again for each test, so accounts made in one test do not carry
     * into another.
     */
    @Rule public final AccountServer server = new AccountServer();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signUpSignOutThenSignInRefusesAWrongPin() throws Exception {
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        View root = auth.getWindow().getDecorView();
        tap(root, "Create account");
        // The number is typed with a country code and spaces, and the session is expected to hold
        // it as Screens.PHONE.
        type(root, "Phone number", "+254 712 345 678");
        type(root, "PIN", "2468");
        type(root, "Security question 1", "First school?");
        type(root, "Answer 1", "Kilimani");
        type(root, "Security question 2", "Favourite food?");
        type(root, "Answer 2", "Ugali");
        tap(root, "Create account");
        waitFor(() -> opened(auth, MainActivity.class));
        AccountSession session = new AccountSession(app);
        assertTrue(session.loggedIn());
        assertEquals(PHONE, session.phone());
        JSONArray questions = server.account(PHONE).getJSONArray("questions");
        assertEquals("Favourite food?", questions.getJSONObject(1).getString("question"));
        // A new account has no active subscription.
        assertFalse(SubscriptionGuard.isActive(app));

        Activity account = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
        tap(account.getWindow().getDecorView(), "Sign out");
        // confirm answers the sign-out confirmation dialog.
        confirm();
        assertFalse(session.loggedIn());
        assertTrue(opened(account, AuthActivity.class));

        Activity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        View form = again.getWindow().getDecorView();
        // A local-format number is typed here, and the later correct PIN signs in with it, so the
        // same account is accepted in this form.
        type(form, "Phone number", "0712345678");
        type(form, "PIN", "1111");
        tap(form, "Sign in");
        assertEquals("Wrong phone number or PIN", dialog("Sign in failed"));
        assertFalse(session.loggedIn());
        // A refused sign-in starts no activity.
        assertNull(shadowOf(again).peekNextStartedActivity());

        type(form, "PIN", "2468");
        tap(form, "Sign in");
        waitFor(() -> opened(again, MainActivity.class));
        assertTrue(session.loggedIn());
    }

    @Test
    public void aForgottenPinIsResetByAnsweringTheSecurityQuestions() throws Exception {
        // The account is made through the API with one security question only.
        new AccountApi(app).signup(PHONE, "2468", new JSONArray()
                .put(new JSONObject().put("question", "First school?").put("answer", "Kilimani")));
        Activity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        View root = auth.getWindow().getDecorView();
        tap(root, "Forgot PIN");
        type(root, "Phone number", PHONE);
        tap(root, "Show my questions");
        waitFor(() -> Screens.texts(root).contains("First school?"));
        // The answer differs in case and has a trailing space from the stored one, yet the reset
        // is expected to succeed.
        type(root, "Answer", "kilimani ");
        type(root, "New PIN", "9753");
        tap(root, "Reset PIN");
        waitFor(() -> opened(auth, MainActivity.class));

        assertEquals("9753", server.account(PHONE).getString("pin"));
        assertTrue(new AccountSession(app).loggedIn());
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call sees the next started
     * activity. The check is true only when that intent targets the given class.
     */
    private static boolean opened(Activity from, Class<?> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        return next != null && screen.getName().equals(next.getComponent().getClassName());
    }
}
