/*
 * Robolectric tests for the airtime card screen. Card images with a PIN drawn in black are picked
 * through the document picker, scanned into cards and loaded, and each card's status follows the
 * carrier's SMS reply. A second test puts a card straight into the waiting state and checks that a
 * carrier failure SMS, read by the monitor service, marks it FAILED.
 */
package com.brilanor.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.widget.Button;
import android.widget.TextView;

import com.brilanor.app.AndroidEntries;
import com.brilanor.app.data.AppDatabase;
import com.brilanor.app.model.AirtimeCard;
import com.brilanor.app.service.AirtimeLoadService;
import com.brilanor.app.service.BingwaMonitorService;
import com.brilanor.stubs.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AirtimeManagerActivityTest {
    @Test
    public void pickedCardImagesBecomeCardsThatLoadOrFailOnTheCarriersReply() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = Phone.install(app).grantRequestedPermissions();
        AndroidEntries.startRequestedService(app, BingwaMonitorService.class);
        AppDatabase db = AppDatabase.get(app);
        // stubs/carrier/carrier.json: a Ksh 100 card, and a PIN the carrier does not know.
        Uri good = cardImage(app, "good", "4821 0933 7561 0284");
        Uri bad = cardImage(app, "bad", "2468 1357 9753 8642");

        Activity screen = Robolectric.buildActivity(AirtimeManagerActivity.class).setup().get();
        Screens.find(screen, Button.class, "Upload images").performClick();
        ShadowActivity shadow = shadowOf(screen);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Intent picked = new Intent();
        // The two picked images travel as ClipData items, the way a multi-select document picker
        // returns them.
        picked.setClipData(ClipData.newRawUri("cards", good));
        picked.getClipData().addItem(new ClipData.Item(bad));
        shadow.receiveResult(picker, Activity.RESULT_OK, picked);
        Screens.find(screen, Button.class, "Advanced scan cards").performClick();
        // Both images must come out as high-confidence cards, and both must be added.
        Screens.waitFor(() -> Screens.find(screen, TextView.class, "High-confidence cards: 2 \u2022 added: 2") != null);

        Screens.find(screen, Button.class, "Load all").performClick();
        AndroidEntries.startRequestedService(app, AirtimeLoadService.class);
        // Each card waits for the carrier's SMS, which settles it, and the list shows that reply.
        Screens.waitFor(() -> Screens.find(screen, TextView.class, "SIM 1 \u2022 You have successfully recharged Ksh 100.00") != null
                && Screens.find(screen, TextView.class, "SIM 1 \u2022 Invalid recharge PIN") != null);

        List<AirtimeCard> cards = db.listAirtimeCards();
        // Cards are listed in picked order, and the PIN drawn with spaces is stored without them.
        assertEquals("4821093375610284 SUCCESS", cards.get(0).pin + " " + cards.get(0).status);
        assertEquals("2468135797538642 INVALID", cards.get(1).pin + " " + cards.get(1).status);
        // 1100.0 is SIM 1's 1000 plus the Ksh 100 card; the unknown PIN adds nothing.
        assertEquals(1100.0, phone.carrier().airtime(1), 0.001);
    }

    @Test
    public void aCarrierSmsSayingTheCardCouldNotBeRechargedFailsTheWaitingCard() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone phone = Phone.install(app).grantRequestedPermissions();
        AppDatabase db = AppDatabase.get(app);
        // The card is added, claimed and marked waiting in that order, so it sits where an
        // incoming reply can settle it without any scan or load.
        long card = db.addAirtimeCard("5930184726153049", 1, "", "Image 1");
        db.claimAirtimeCard(card);
        db.markAirtimeCardWaiting(card, "", 0L);

        // The SMS is delivered before the monitor starts, and the monitor is still expected to
        // pick it up.
        phone.deliverSms(1, "Safaricom", "Sorry, your account could not be recharged. Please try again later.");
        AndroidEntries.startRequestedService(app, BingwaMonitorService.class);
        Screens.waitFor(() -> !"WAITING_CONFIRMATION".equals(db.listAirtimeCards().get(0).status));
        assertEquals("FAILED", db.listAirtimeCards().get(0).status);
    }

    /**
     * Draws the PIN at text size 64 on a 900×300 white bitmap and writes it as a PNG in the cache
     * directory, returning a file Uri. The quality value of 100 has no effect for PNG.
     */
    private static Uri cardImage(Application app, String name, String pin) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(64);
        canvas.drawText(pin, 60, 170, paint);
        File file = new File(app.getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }
}
