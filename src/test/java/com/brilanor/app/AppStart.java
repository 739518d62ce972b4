/*
 * Each screen is reached the way the app would reach it. The launcher activity's class is loaded
 * by name through reflection and launched with the launcher intent. If that activity finishes
 * itself while starting another one, the second activity is loaded and launched the same way, and
 * its window is the one printed and drawn. The server rule runs around the whole test method, so
 * its address can be printed first.
 */
package com.brilanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilanor.stubs.phone.Phone;
import com.brilanor.stubs.server.AccountServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: Robolectric creates the application class that the manifest names,
 * this gets the phone stand-in ready (SIMs, USSD, SMS, the app's permissions granted), launches
 * the activity that the launcher intent resolves to, prints the texts on that
 * screen and saves it as target/launcher-screen.png. The account server stand-in is up before the
 * activity launches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
public class AppStart {
    /**
     * JUnit runs this rule around each test method, so the server is listening before the first
     * line of start() runs.
     */
    @Rule public final AccountServer server = new AccountServer();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Account server: " + server.address() + ":443");
        System.out.println("Application: " + app.getClass().getName());
        // Permissions are granted before any activity is built, so checks made in onCreate already
        // see them.
        Phone.install(app).grantRequestedPermissions();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo resolved = app.getPackageManager().resolveActivity(launcher, 0);
        System.out.println("Launcher activity: " + resolved.activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(resolved.activityInfo.name);
        // setup() drives create, start, postCreate, resume and visible, so the window is attached
        // and laid out afterwards. The idle then runs whatever those callbacks posted.
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // An activity that forwards elsewhere finishes itself and leaves a started intent. The
        // target is launched only when all three conditions hold; otherwise the first activity is
        // kept and inspected.
        if (activity.isFinishing() && next != null && next.getComponent() != null) {
            System.out.println("It opened: " + next.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> nextType = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            activity = Robolectric.buildActivity(nextType, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("Texts on " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        File png = new File("target/launcher-screen.png");
        // An unmeasured view reports 0 by 0, and createBitmap rejects a zero size, so each side is
        // at least 1 pixel. With the w400dp-h800dp-xhdpi qualifiers (2x density), a window filling
        // the screen gives 800 by 1600 pixels.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved: " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth-first in child order. A view that is not VISIBLE is skipped together
     * with its whole subtree, since an INVISIBLE or GONE parent hides its children. Empty texts
     * are left out of the listing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println("  " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
