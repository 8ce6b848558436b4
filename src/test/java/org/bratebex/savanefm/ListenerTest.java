/*
 * Robolectric tests of how a listener becomes known to the station and what that changes: login,
 * skip, logout, the speak-to-host queue and on-air panels, play from the settings screens, and how
 * a voice call is placed. Each test starts from a new Start.launch, so static call state is reset
 * and the station API is running. Started screens are built from their started intent, and
 * Start.click waits until MainActivity is no longer processing or loading, so each assertion sees
 * the state its step left.
 */
package org.bratebex.savanefm;

import static org.bratebex.savanefm.Start.click;
import static org.bratebex.savanefm.Start.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.facebook.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.Call;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stationapi.StationApi;

@RunWith(RobolectricTestRunner.class)
public class ListenerTest {
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // Start.launch also presses back on the previous main screen and resets the PJSUAService
        // and Call statics, so no test sees another's call.
        main = Start.launch().get();
    }

    /** Opens the screen that the last click started, as Android would. */
    private <T extends Activity> T opened(Activity from, Class<T> screen) {
        // Takes the intent off the activity's started queue, so each call consumes one started
        // screen and the next call sees the one after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup runs create, start and resume, so the screen's views exist before the test presses
        // them.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private Login logIn(Activity from, String name) throws InterruptedException {
        Login login = opened(from, Login.class);
        ((EditText) login.findViewById(R.id.firstname)).setText(name);
        click(login, R.id.send);
        return login;
    }

    /** Runs action while the station API can't be reached. */
    private static void withoutTheApi(ThrowingRunnable action) throws Throwable {
        StationApi.stop();
        try {
            action.run();
        } finally {
            // Restarted in finally, so a failing action still leaves the API up for the rest of
            // this test and the next ones.
            StationApi.start();
        }
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    @Test
    public void loginByNameKeepsTokenAndCookieAndTheRestartedCallCarriesThem() throws Exception {
        click(main, R.id.playbutton);
        // With the call playing, send sets sendingSurvey, so the call is restarted to carry the
        // token.
        assertTrue(logIn(main, "Awa").isFinishing());
        String token = prefs().getString("token", null);
        assertNotNull(token);
        assertTrue(prefs().getString("cookie", "").startsWith(token + "|"));
        // Waiting for an invite that contains the token tells the restarted call apart from the
        // first one, whose invite had no headers.
        until(() -> PJSUAService.currentCall.isActive() && Call.lastInvite.contains(token));
        assertEquals("sip:15550100100@sip-server.example [X-ZR-call_type: ANDROID, X-ZR-token: " + token
                + ", X-ZR-auto_extension: 1]", Call.lastInvite);

        // A second login with the same name must leave the saved token as it was.
        main.startActivity(new Intent(main, Login.class));
        logIn(main, "Awa");
        assertEquals(token, prefs().getString("token", null));
    }

    @Test
    public void loginRefusesAnEmptyName() throws Exception {
        Login login = logIn(main, " ");
        // The blank name trims to empty, so Login stays open, shows the prompt and sends nothing
        // to the station.
        assertFalse(login.isFinishing());
        assertEquals("Please enter your first name", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("token", null));
    }

    @Test
    public void loginWithFacebookKeepsTheTokenAndLogoutForgetsIt() throws Exception {
        Login login = opened(main, Login.class);
        click(login, R.id.facebook);
        assertTrue(login.isFinishing());
        // Both the user id and a listener token are kept, so the station accepted the access
        // token.
        assertEquals(Session.signInUserId, prefs().getString("fbUser", null));
        assertNotNull(prefs().getString("token", null));

        click(main, R.id.settings);
        SettingMain settings = opened(main, SettingMain.class);
        settings.findViewById(R.id.logout).performClick();
        // The Facebook logout is not finished when the click returns, so until runs the looper
        // until fbUser is cleared and main no longer counts as logged.
        until(() -> prefs().getString("fbUser", null) == null && !main.logged);
        click(main, R.id.playbutton);
        assertTrue(PJSUAService.currentCall.isActive());
    }

    @Test
    public void aFailedLoginLeavesTheListenerUnknown() throws Throwable {
        click(main, R.id.playbutton);
        withoutTheApi(() -> logIn(main, "Kwame"));
        // With the API stopped the name is not accepted, so the survey error toast shows.
        assertEquals(main.getString(R.string.survey_error), ShadowToast.getTextOfLatestToast());
        click(main, R.id.speaktohost);
        // Still unknown, the listener gets the name notice again instead of joining the queue, and
        // no digit goes out on the call.
        opened(main, MicNotification.class);
        assertEquals("", Call.digitsSent);
    }

    @Test
    public void playWorksAfterAFailedFacebookLogin() throws Throwable {
        click(main, R.id.playbutton);
        withoutTheApi(() -> click(opened(main, Login.class), R.id.facebook));
        assertEquals(main.getString(R.string.fb_error), ShadowToast.getTextOfLatestToast());
        // Two presses stop and then start the call again, so the failed login must leave main
        // ready for a new call.
        click(main, R.id.playbutton);
        click(main, R.id.playbutton);
        assertTrue(main.playing && PJSUAService.currentCall.isActive());
    }

    @Test
    public void skipLeavesTheLoginAndIsKept() throws Exception {
        Login login = opened(main, Login.class);
        login.findViewById(R.id.skip).performClick();
        assertTrue(login.isFinishing());
        assertTrue(prefs().getBoolean("skip", false));
    }

    @Test
    public void logoutForgetsTheNamedListener() throws Exception {
        logIn(main, "Awa");
        click(main, R.id.settings);
        SettingMain settings = opened(main, SettingMain.class);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.logout).getVisibility());
        settings.findViewById(R.id.logout).performClick();
        assertFalse(main.logged);
        assertNull(prefs().getString("surveyFirstname", null));
        assertNull(prefs().getString("token", null));
    }

    @Test
    public void logoutAfterAFacebookLogoutForgetsTheNamedListener() throws Exception {
        click(opened(main, Login.class), R.id.facebook);
        click(main, R.id.settings);
        opened(main, SettingMain.class).findViewById(R.id.logout).performClick();
        // Waits for the Facebook logout to finish, including main's processing, before the name
        // login starts.
        until(() -> prefs().getString("fbUser", null) == null && !main.processing);
        main.startActivity(new Intent(main, Login.class));
        logIn(main, "Esi");
        click(main, R.id.settings);
        opened(main, SettingMain.class).findViewById(R.id.logout).performClick();
        // The second logout takes SettingMain's name branch, since isUserDataLogged is true after
        // the name login.
        assertFalse(main.isUserDataLogged());
        assertNull(prefs().getString("surveyFirstname", null));
    }

    @Test
    public void unknownListenerGivesANameThenJoinsTheQueueAndGoesOnAir() throws Exception {
        click(main, R.id.playbutton);
        click(main, R.id.speaktohost);
        MicNotification notice = opened(main, MicNotification.class);
        // ok sets loadToQueue and starts Login from the notice, which is why logIn below opens it
        // from there.
        notice.findViewById(R.id.ok).performClick();
        assertTrue(main.loadToQueue);
        logIn(notice, "Awa");
        // The confirmed call frees the screen at once; the queue panel follows three seconds later.
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.queue_panel).getVisibility());
        until(() -> main.findViewById(R.id.queue_panel).getVisibility() == View.VISIBLE);
        // Joining sent one digit on the call; a later join appends another to Call.digitsSent.
        assertEquals("5", Call.digitsSent);
        // The next networkCheck tick (every 5 s) leaves the listener on the call and in the queue.
        long tick = System.currentTimeMillis() + 6000;
        // Stops early if the call drops; otherwise more than 6 s pass, enough for one 5 s
        // networkCheck tick.
        until(() -> !PJSUAService.currentCall.isActive() || System.currentTimeMillis() > tick);
        assertTrue(main.playing && PJSUAService.currentCall.isActive());
        assertEquals(View.VISIBLE, main.findViewById(R.id.queue_panel).getVisibility());

        // Queue and on-air panels: cancel restarts the call; a known listener queues at once.
        click(main, R.id.queue_btn);
        assertEquals(View.VISIBLE, main.findViewById(R.id.speaktohost).getVisibility());
        click(main, R.id.speaktohost);
        // Now known, the listener joins at once with no notice, adding a second 5.
        assertEquals("55", Call.digitsSent);
        click(main, R.id.queue_text);
        assertEquals(View.VISIBLE, main.findViewById(R.id.onairgrid_panel).getVisibility());
        click(main, R.id.onair_btn);
        // The on-air button takes the listener off air and back to the speak-to-host button.
        assertFalse(main.onair);
        assertEquals(View.VISIBLE, main.findViewById(R.id.speaktohost).getVisibility());
        click(main, R.id.speaktohost);
        click(main, R.id.queue_text);
        click(main, R.id.endonair_btn);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Ending on-air from the panel leaves a dialog open and the panel INVISIBLE rather than
        // GONE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.onairgrid_panel).getVisibility());
    }

    @Test
    public void settingsAndPreferenceTogglesPlayAndStop() throws Exception {
        click(main, R.id.settings);
        SettingMain settings = opened(main, SettingMain.class);
        ToggleButton toggle = settings.findViewById(R.id.playbutton);
        assertFalse(toggle.isChecked());
        click(settings, R.id.playbutton);
        assertTrue(main.playing && PJSUAService.currentCall.isActive() && toggle.isChecked());

        click(settings, R.id.preference);
        PreferenceSettings preference = opened(settings, PreferenceSettings.class);
        // Opening its options menu, as the menu key does, leaves the screen as it is.
        preference.openOptionsMenu();
        // The preference screen's own play button stops the call, and the settings toggle follows
        // without being pressed.
        click(preference, R.id.playbutton);
        assertFalse(main.playing || PJSUAService.currentCall.isActive() || toggle.isChecked());
        click(preference, R.id.playbutton);
        assertTrue(main.playing && PJSUAService.currentCall.isActive() && toggle.isChecked());
    }

    @Test
    public void voiceCallAsksHowToListenUnlessThePreferenceIsThePhone() throws Exception {
        click(main, R.id.voicecall);
        Intent ask = shadowOf(main).getNextStartedActivityForResult().intent;
        ListeningMethod method = Robolectric.buildActivity(ListeningMethod.class, ask).setup().get();
        method.findViewById(R.id.voice).performClick();
        // Hands ListeningMethod's result back to main as Android would; a true result extra makes
        // main dial the station.
        shadowOf(main).receiveResult(ask, shadowOf(method).getResultCode(), shadowOf(method).getResultIntent());
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals(Uri.parse("tel:15550100199"), dial.getData());

        main = Start.launch().get();
        click(main, R.id.settings);
        click(opened(main, SettingMain.class), R.id.preference);
        PreferenceSettings preference = Robolectric.buildActivity(PreferenceSettings.class).setup().get();
        preference.findViewById(R.id.option3).performClick();
        assertEquals(3, prefs().getInt("option", 0));
        assertEquals(View.VISIBLE, preference.findViewById(R.id.option3_chk).getVisibility());
        click(main, R.id.voicecall);
        // With option 3 saved, voicecall places the call straight away, with no ListeningMethod
        // screen first.
        assertEquals(Intent.ACTION_CALL, shadowOf(main).getNextStartedActivity().getAction());
    }
}
