/*
 * Robolectric tests of the main screen after it has loaded the station data: what it shows and
 * keeps across starts, the play and stop cycle of the station call, volume and the periodic hold
 * reaching the call, touch handling on the caption and info panel, network loss and return,
 * headset routing, back, favourite and share. Waiting goes through Start.until, which pumps the
 * main looper in 20 ms steps with short real sleeps for up to 15 s, so both posted work and the
 * app's own threads and timers get to run.
 */
package org.bratebex.savanefm;

import static org.bratebex.savanefm.Start.click;
import static org.bratebex.savanefm.Start.text;
import static org.bratebex.savanefm.Start.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        main = Start.launch().get();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    @Test
    public void showsTheStationDataAndBackgroundFromTheApi() throws Exception {
        assertEquals("Savane FM Live", text(main, R.id.stationname_display));
        assertEquals("Morning Show with Awa - call in now", text(main, R.id.caption1));
        assertTrue(text(main, R.id.infopanel_str).startsWith("Savane FM broadcasts news"));
        // The background arrives later than the station data that launch waits for, so it is
        // waited for before its saved address is checked.
        until(() -> main.getBackground() != null);
        assertEquals("http://127.0.0.1:18080/stationapi/background.png", prefs().getString("station_bg", null));
        // The next start shows the saved background before the API answers.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).create().get();
        assertNotNull(((ImageView) next.findViewById(R.id.station_logo)).getDrawable());
    }

    @Test
    public void whilePlayingTheCaptionFollowsTheStationsMessage() throws Exception {
        until(() -> main.getBackground() != null);
        click(main, R.id.playbutton);
        // The message is changed in the station data file while the call plays; only the caption's
        // text is swapped.
        Path data = Paths.get("stubs/stationapi/15550100100.json");
        String saved = new String(Files.readAllBytes(data), "UTF-8");
        try {
            Files.write(data, saved.replace("Morning Show with Awa - call in now", "News at noon").getBytes("UTF-8"));
            until(() -> text(main, R.id.caption1).equals("News at noon"));
        } finally {
            // Restored in finally, so later tests see the original caption even if the wait times
            // out.
            Files.write(data, saved.getBytes("UTF-8"));
        }
    }

    @Test
    public void playCallsTheStationStopHangsUpAndPlayWorksAgain() throws Exception {
        click(main, R.id.playbutton);
        assertEquals("sip:15550100100@sip-server.example []", Call.lastInvite);
        assertTrue(PJSUAService.currentCall.isActive());
        assertEquals(R.drawable.pausebutton1, shadowOf(main.findViewById(R.id.playbutton).getBackground()).getCreatedFromResId());
        // The timer view has no public started flag, so its private mStarted field is read by
        // reflection.
        assertTrue((Boolean) ReflectionHelpers.getField(main.findViewById(R.id.timer), "mStarted"));

        click(main, R.id.playbutton);
        assertFalse(PJSUAService.currentCall.isActive());
        assertFalse(main.playing);
        assertEquals(R.drawable.playbutton1, shadowOf(main.findViewById(R.id.playbutton).getBackground()).getCreatedFromResId());

        // Cleared first, so a non-null invite proves the third press sent a new one.
        Call.lastInvite = null;
        click(main, R.id.playbutton);
        assertNotNull(Call.lastInvite);
        assertTrue(PJSUAService.currentCall.isActive());
    }

    @Test
    public void volumeSetsTheCallLevelAndHoldReachesTheCall() throws Exception {
        click(main, R.id.playbutton);
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
        audio.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
        // Raises the change notice on the system settings, which the volume observer reacts to.
        main.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        // The transmit level is the volume over one less than the maximum: with a maximum of 7,
        // level 3 gives 3/6 = 0.5.
        until(() -> Math.abs(MyCall.am.txLevel - 3f / (max - 1)) < 1e-6);

        // The 14-minute cycle, run as its Timer does: the hold, then a second later the unhold,
        // with the screen free in between.
        Object tasks = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "timer1"), "queue");
        // java.util.Timer keeps its tasks in a heap array that starts at index 1, so this is
        // timer1's next-due task.
        TimerTask cycle = ((TimerTask[]) ReflectionHelpers.getField(tasks, "queue"))[1];
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The hold and unhold are seen only through the lines the pjsua2 library prints, so stdout
        // is captured.
        System.setOut(new PrintStream(out, true));
        try {
            // Run on its own thread, as the Timer would, so the test thread stays free to pump the
            // looper between the two steps.
            new Thread(cycle).start();
            until(() -> out.toString().contains("pjsua2: hold"));
            // Checked between the waits, so the unhold must come after the hold and not with it.
            assertFalse(out.toString().contains("pjsua2: unhold"));
            until(() -> out.toString().contains("pjsua2: unhold"));
        } finally {
            System.setOut(stdout);
        }
        assertEquals("pjsua2: hold\npjsua2: unhold\n", out.toString());
        assertTrue(PJSUAService.currentCall.isActive());
    }

    @Test
    public void draggingOverTheCaptionScrollsItFromOneThreadUntilLetGo() throws Exception {
        View caption = main.findViewById(R.id.caption1);
        long now = SystemClock.uptimeMillis();
        // A press, then four moves from x 6 to 9, each of which reaches the caption's touch
        // listener.
        caption.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        for (int x = 6; x < 10; x++) caption.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, 5, 0));
        until(() -> scrollers() > 0);
        // After 100 ms the moves have had time to start more threads; still only one may run.
        Thread.sleep(100);
        assertEquals(1, scrollers());
        caption.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 5, 0));
        // Letting go must end the scrolling thread itself.
        until(() -> scrollers() == 0);
    }

    /** The threads that the main screen's touch listeners have started and that are still running. */
    private static long scrollers() {
        // Thread-N is Java's default name for an unnamed thread; a stack frame in a MainActivity$
        // class ties it to the screen's listeners.
        return Thread.getAllStackTraces().entrySet().stream().filter(t -> t.getKey().getName().startsWith("Thread-")
                && Arrays.stream(t.getValue()).anyMatch(f -> f.getClassName().startsWith(MainActivity.class.getName() + "$"))).count();
    }

    @Test
    public void networkLostStopsTheCallAndItsReturnCallsAgain() throws Exception {
        click(main, R.id.playbutton);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes NetworkUtility.isNetworkAvailable false, which the next network
        // check acts on.
        shadowOf(cm).setActiveNetworkInfo(null);
        until(() -> !PJSUAService.currentCall.isActive());
        assertEquals(main.getString(R.string.reconnect), text(main, R.id.loadlabel));
        assertFalse(main.playing);

        // A connected Wi-Fi network again; the call comes back on its own, with no press.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        until(() -> PJSUAService.currentCall.isActive() && main.playing);
    }

    @Test
    public void headsetPlugTurnsTheSpeakerphoneOffAndUnplugOn() throws Exception {
        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        // until runs the looper, which delivers the broadcast to HeadsetPlugReceiver; state 1
        // means plugged in.
        until(() -> !audio.isSpeakerphoneOn());
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        until(audio::isSpeakerphoneOn);
    }

    @Test
    public void backWhilePlayingKeepsTheCallAndOtherwiseFinishes() throws Exception {
        click(main, R.id.playbutton);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While playing, back is consumed and the screen stays, keeping the call.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(main.isFinishing());
        assertTrue(PJSUAService.currentCall.isActive());

        click(main, R.id.playbutton);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void favouriteIsKeptForTheNextStart() throws Exception {
        main.findViewById(R.id.favorite).performClick();
        assertTrue(prefs().getBoolean("like", false));
        main = Start.launch().get();
        assertTrue(((android.widget.ToggleButton) main.findViewById(R.id.favorite)).isChecked());
    }

    @Test
    public void shareOffersTheStoreLink() {
        main.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=org.bratebex.savanefm",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void infoPanelOpensAndClosesByButtonOrALongSwipeDown() {
        View panel = main.findViewById(R.id.info_panel);
        main.findViewById(R.id.info).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        main.findViewById(R.id.info_close).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        main.findViewById(R.id.info).performClick();
        // A 30-pixel drag down leaves the panel open and a 100-pixel one closes it, so the close
        // threshold lies between the two.
        swipe(panel, 100, 130);
        assertEquals(View.VISIBLE, panel.getVisibility());
        swipe(panel, 100, 200);
        assertEquals(View.GONE, panel.getVisibility());
    }

    private static void swipe(View view, float fromY, float toY) {
        long now = SystemClock.uptimeMillis();
        // A press and a release with no move in between, at the same x, so only the vertical
        // distance differs.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, toY, 0));
    }
}
