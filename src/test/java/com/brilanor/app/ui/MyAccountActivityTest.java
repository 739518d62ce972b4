/*
 * Drives the account screen end to end under Robolectric against the AccountServer rule, with each
 * test starting signed in on a validated network through setUp. The first test changes the PIN
 * through the security question and round-trips a blacklist entry through a server backup. The
 * second shows a refused subscription that still spends airtime but leaves access as it was. The
 * third follows an update offer from its notification to the screen's dialog, through a download
 * that finishes after the screen is gone, to the install screen. Screens helpers find views by
 * text, accept dialogs and wait while advancing the main looper.
 */
package com.brilanor.app.ui;

import static com.brilanor.app.ui.Screens.PHONE;
import static com.brilanor.app.ui.Screens.confirm;
import static com.brilanor.app.ui.Screens.dialog;
import static com.brilanor.app.ui.Screens.tap;
import static com.brilanor.app.ui.Screens.texts;
import static com.brilanor.app.ui.Screens.type;
import static com.brilanor.app.ui.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.brilanor.app.core.AccountSession;
import com.brilanor.app.core.AccountSessionMonitor;
import com.brilanor.app.core.SubscriptionGuard;
import com.brilanor.app.core.UssdOperationCoordinator;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.service.SubscriptionPaymentService;
import com.brilanor.stubs.phone.Phone;
import com.brilanor.stubs.server.AccountServer;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MyAccountActivityTest {
    @Rule public final AccountServer server = new AccountServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Screens.online(app);
        // Signs up and logs in PHONE with PIN 2468, so the screen opens with a session but no
        // subscription, which the opening assertions rely on.
        Screens.signedIn(app, "2468");
    }

    @Test
    public void thePinIsChangedAndABackupIsRestored() throws Exception {
        // setup() runs the activity through resume, so the decor view holds the laid-out screen,
        // and root stays usable for the whole test.
        View root = Robolectric.buildActivity(MyAccountActivity.class).setup().get().getWindow().getDecorView();
        assertTrue(texts(root).contains(PHONE));
        assertTrue(texts(root).contains("Subscription required: purchases are paused"));

        tap(root, "Change PIN");
        // The question is the one registered at signup in setUp, so the screen must fetch it
        // before the answer field is filled.
        waitFor(() -> texts(root).contains("First school?"));
        type(root, "Answer", "Kilimani");
        type(root, "New PIN", "1122");
        tap(root, "Save new PIN");
        dialog("PIN changed");
        // Checked on the server's copy rather than on screen, so the new PIN must actually have
        // been sent.
        assertEquals("1122", server.account(PHONE).getString("pin"));

        AppDatabase db = AppDatabase.get(app);
        db.addBlacklistedNumber("0722000111", "chargeback");
        // The backup is taken while the local blacklist holds the number, so the snapshot must
        // contain it.
        tap(root, "Back up now");
        dialog("Backup saved");
        assertNotNull(server.snapshot(PHONE));
        // Removed locally, so only the restore below can bring the entry back.
        db.removeBlacklistedNumber("0722000111");
        tap(root, "Restore backup");
        confirm();
        dialog("Backup restored");
        assertTrue(db.isBlacklisted("0722000111"));
    }

    @Test
    public void aSubscriptionIsRefusedAndAccessStaysAsItWas() throws Exception {
        Phone phone = Phone.install(app).grantRequestedPermissions();
        View root = Robolectric.buildActivity(MyAccountActivity.class).setup().get().getWindow().getDecorView();
        tap(root, "Daily — KSh 20");
        confirm();
        assertEquals("No subscription is offered for this account", dialog("Subscription not started"));
        assertTrue(texts(root).contains("No active subscription"));

        // The payment as a remote SUBSCRIBE hands it on with a server's instructions: the airtime
        // leaves SIM 1, and the server still refuses to activate.
        shadowOf(app).clearStartedServices();
        // Clearing started services first makes the next started service this one; the arguments
        // are the plan, SIM slot 1, the USSD code to dial and a payment id.
        SubscriptionPaymentService.start(app, "daily", 1, "*140*20*0733000999#", "pay-1");
        // The recorded start intent is replayed into a service built by Robolectric, which is then
        // created and given its start command.
        Robolectric.buildService(SubscriptionPaymentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Each round idles the main looper a further 100 ms on top of waitFor's own idling, so the
        // service's delayed steps run until notification 813 is posted.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(notifications).getNotification(813) != null;
        });
        assertEquals("Subscription not activated: Subscription activation was refused",
                shadowOf(notifications).getNotification(813).extras.getString(Notification.EXTRA_TEXT));
        // SIM 1 starts with Ksh 1,000 in the carrier setup these tests share, so 980 means the Ksh
        // 20 payment was dialled despite the refusal.
        assertEquals(980.0, phone.carrier().airtime(1), 0.001);
        // An empty owner shows the USSD coordinator was released after the failure.
        assertEquals("", UssdOperationCoordinator.activeOwner(app));
        assertFalse(SubscriptionGuard.isActive(app));
        // A zero expiry confirms the refused activation gave the session no subscription.
        assertEquals(0L, new AccountSession(app).subscriptionExpiresAt());
    }

    @Test
    public void aNewerReleaseRaisesTheUpdateOffer() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        // The release carries the bytes {1, 2, 3}, which the finished download must supply below.
        server.publishRelease(262, "0.5.51.0", "Faster menus", false, new byte[]{1, 2, 3});
        AccountSessionMonitor.checkNow(app);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        waitFor(() -> shadowOf(notifications).getNotification(76131) != null);
        Notification offer = shadowOf(notifications).getNotification(76131);
        assertEquals("Version 0.5.51.0 is ready.", offer.extras.getString(Notification.EXTRA_TEXT));

        // The notification's own content intent opens the screen, so the dialog proves the offer
        // is routed there.
        Intent open = shadowOf(offer.contentIntent).getSavedIntent();
        ActivityController<MyAccountActivity> screen = Robolectric.buildActivity(MyAccountActivity.class, open).setup();
        assertEquals("Version 0.5.51.0\n\nFaster menus", dialog("Update available"));
        // The download finishes after the screen is gone and is still verified; the stand-in's
        // first id is 0, which no real download has.
        DownloadManager downloads = app.getSystemService(DownloadManager.class);
        // Enqueued before the update is confirmed, this unrelated request takes the first id, so
        // the update's download is the request with id 1 that the lines below complete.
        downloads.enqueue(new DownloadManager.Request(Uri.parse("http://localhost/other.apk")));
        confirm();
        // The screen is torn down before the download finishes, so completion must be handled
        // without it.
        screen.pause().stop().destroy();
        shadowOf(shadowOf(downloads).getRequest(1L)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Serves the same three bytes the release published at the content URI for download 1.
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://downloads/all_downloads/1"), new ByteArrayInputStream(new byte[]{1, 2, 3}));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 1L));
        waitFor(() -> shadowOf(notifications).getNotification(76132) != null);

        Activity install = Robolectric.buildActivity(AppUpdateInstallActivity.class,
                shadowOf(shadowOf(notifications).getNotification(76132).contentIntent).getSavedIntent()).setup().get();
        // The install screen only forwards: it finishes at once and starts a VIEW intent.
        assertTrue(install.isFinishing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(install).getNextStartedActivity().getAction());
    }
}
