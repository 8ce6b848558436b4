package org.bratebex.savanefm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.facebook.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import stationapi.StationApi;

/**
 * Starts the app under Robolectric, which stands in for Android here, doing Android's part and no
 * more: the station API stand-in runs, PJSUAService is created and bound, MainActivity is launched
 * with the Login screen that it opens. It prints what the main screen shows and saves both screens
 * as target/main.png and target/login.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        MainActivity main = launch().get();
        Activity login = Robolectric.buildActivity(Login.class, shadowOf(main).getNextStartedActivity()).setup().get();
        until(() -> main.getBackground() != null);
        System.out.println("Title:   " + text(main, R.id.stationname_display));
        System.out.println("Caption: " + text(main, R.id.caption1));
        System.out.println("Info:    " + text(main, R.id.infopanel_str));
        System.out.println("Playing: " + main.playing);
        save(main, "target/main.png");
        save(login, "target/login.png");
    }

    /** Android's part of a new start of the app's process, as far as the app's own code needs it. */
    public static ActivityController<MainActivity> launch() throws Exception {
        if (MainActivity.main != null) {
            MainActivity.main.playing = MainActivity.main.processing = false;
            MainActivity.main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        }
        // A new process: nothing of the last run's static state is left.
        if (Session.getActiveSession() != null) Session.getActiveSession().closeAndClearTokenInformation();
        PJSUAService.app = null;
        PJSUAService.currentCall = null;
        MyCall.am = null;
        Call.lastInvite = null;
        Call.digitsSent = "";
        StationApi.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        Application app = RuntimeEnvironment.getApplication();
        PJSUAService service = Robolectric.buildService(PJSUAService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PJSUAService.class), service.onBind(new Intent(app, PJSUAService.class)));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> !text(main.get(), R.id.stationname_display).equals(app.getString(R.string.stationname)));
        return main;
    }

    /** Runs the main looper, as Android would, until cond holds; fails after 15 s. */
    public static void until(BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out");
    }

    /** Presses a view of activity, then runs the main looper until the main screen has settled. */
    public static void click(Activity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        until(() -> !MainActivity.main.processing
                && MainActivity.main.findViewById(R.id.station_loading).getVisibility() == View.GONE);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void save(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
