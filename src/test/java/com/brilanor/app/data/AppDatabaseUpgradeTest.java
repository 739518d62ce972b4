/*
 * Builds a version-4 database file by hand and checks that opening it through AppDatabase upgrades
 * it to version 31 and keeps its rows. The open instance is closed and its file deleted. The old
 * tables and three rows are then written with raw SQL and the version set to 4. The next get()
 * opens that file and runs the upgrade. The checks cover values later steps derive from old data:
 * route SIM slots, a finished row's confirmation time, and the status of a row left
 * mid-processing.
 */
package com.brilanor.app.data;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.brilanor.app.model.Offer;
import com.brilanor.app.model.TransactionStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDatabaseUpgradeTest {
    /** The version-4 tables: today's CREATE statements less every column a later step adds. */
    @Test
    public void versionFourDatabaseUpgradesWithItsOffersAndTransactions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application opened today's database at start: it is replaced by a version-4 file.
        AppDatabase.get(app).close();
        // Without the delete, openOrCreateDatabase would find today's tables in the file.
        app.deleteDatabase("bingwa_express.db");
        long now = System.currentTimeMillis();
        // try-with-resources closes this handle, so AppDatabase is the only one holding the file
        // when the upgrade runs.
        try (SQLiteDatabase v4 = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("bingwa_express.db"), null)) {
            v4.execSQL("CREATE TABLE offers (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "tier TEXT NOT NULL, category TEXT NOT NULL, name TEXT NOT NULL,"
                    + "price REAL NOT NULL, commission REAL NOT NULL DEFAULT 0, sim_slot INTEGER NOT NULL DEFAULT 1,"
                    + "active INTEGER NOT NULL DEFAULT 1,"
                    + "main_ussd TEXT, backup1_ussd TEXT, backup2_ussd TEXT,"
                    + "main_training TEXT, backup1_training TEXT, backup2_training TEXT,"
                    + "main_post_training TEXT, backup1_post_training TEXT, backup2_post_training TEXT,"
                    + "main_snapshots TEXT, backup1_snapshots TEXT, backup2_snapshots TEXT,"
                    + "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL)");
            // Only one active offer may have a given price; the offer inserted below is active at
            // price 19.
            v4.execSQL("CREATE UNIQUE INDEX idx_offer_price_active ON offers(price) WHERE active=1");
            v4.execSQL("CREATE TABLE transactions (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "offer_id INTEGER NOT NULL DEFAULT 0,payer_name TEXT, payer_number TEXT, recipient_number TEXT,"
                    + "amount REAL NOT NULL DEFAULT 0, airtime_used REAL NOT NULL DEFAULT 0, commission REAL NOT NULL DEFAULT 0,"
                    + "status TEXT NOT NULL, mpesa_message TEXT, confirmation_message TEXT, reason TEXT,"
                    + "created_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, process_after INTEGER NOT NULL DEFAULT 0,"
                    + "route_attempt INTEGER NOT NULL DEFAULT 0, hidden INTEGER NOT NULL DEFAULT 0)");
            v4.execSQL("CREATE TABLE credits (payer_number TEXT PRIMARY KEY, payer_name TEXT, total REAL NOT NULL DEFAULT 0,"
                    + " evidence TEXT, updated_at INTEGER NOT NULL)");
            // The offer has one USSD code and a single sim_slot of 2; its backup routes have no
            // code.
            v4.execSQL("INSERT INTO offers(tier,category,name,price,commission,sim_slot,active,main_ussd,created_at,updated_at)"
                    + " VALUES('NORMAL','DATA','1GB 1 hour',19,1,2,1,'*180#',?,?)", new Object[]{now, now});
            // This row's updated_at is 30 s before now; the test expects it back as confirmationAt
            // after the upgrade.
            v4.execSQL("INSERT INTO transactions(offer_id,payer_number,recipient_number,amount,airtime_used,status,"
                    + "confirmation_message,created_at,updated_at) VALUES(1,'0712345678','0712345678',19,19,'SUCCESS',"
                    + "'You have successfully purchased 1GB',?,?)", new Object[]{now - 60_000L, now - 30_000L});
            v4.execSQL("INSERT INTO transactions(offer_id,payer_number,recipient_number,amount,status,created_at,updated_at)"
                    + " VALUES(1,'0722000111','0722000111',19,'PROCESSING',?,?)", new Object[]{now, now});
            // A stored version of 4 makes the next open run the upgrade from 4 to the current
            // version.
            v4.setVersion(4);
        }

        AppDatabase db = AppDatabase.get(app);
        // 31 is the version reached after the upgrade finishes.
        assertEquals(31, db.getReadableDatabase().getVersion());
        Offer offer = db.getOffer(1);
        assertEquals(2, offer.mainSimSlot);
        // The backup 2 route takes the old single sim_slot as well, even though it has no USSD
        // code.
        assertEquals(2, offer.backup2SimSlot);
        assertEquals(now - 30_000L, db.getTransaction(1).confirmationAt);
        // A Processing row from before the dial times existed is held as Pending, never dialled again at once.
        assertEquals(TransactionStatus.PENDING, db.getTransaction(2).status);
    }
}
