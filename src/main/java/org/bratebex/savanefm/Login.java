package org.bratebex.savanefm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.Session;

/**
 * Lets the listener tell the station who they are, by first name or through Facebook, or skip it.
 * The station's answer (the listener token) is kept by MainActivity, which restarts a running call
 * so that it carries the token.
 */
public class Login extends Activity {
    private EditText firstname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        firstname = (EditText) findViewById(R.id.firstname);
    }

    /**
     * A blank or all-space name only shows a toast and stays on this screen; nothing is sent.
     */
    public void send(View v) {
        String name = firstname.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(this, "Please enter your first name", Toast.LENGTH_SHORT).show();
            return;
        }
        MainActivity main = startSending();
        // Only a running call is restarted, and only that restart clears the flag again.
        main.sendingSurvey = main.calling && main.playing;
        main.sendSurveyData(name);
        stopSending(main);
    }

    /**
     * Uses whatever Facebook session is active; its token and user id go to the station through
     * MainActivity.
     */
    public void loginFacebook(View v) {
        Session session = Session.openActiveSession();
        MainActivity main = startSending();
        main.sendFBAccessToken(session.getAccessToken(), session.getUserId());
        stopSending(main);
    }

    /**
     * Works on the single MainActivity instance, which must already exist; the loading view goes
     * up before anything is sent.
     */
    private MainActivity startSending() {
        MainActivity main = MainActivity.main;
        main.runLoading();
        return main;
    }

    private void stopSending(final MainActivity main) {
        // runLoading shows the loading view 1 ms later, so it is hidden 10 ms later, after that.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                main.stopLoading();
            }
        }, 10);
        finish();
    }

    /**
     * Skipping is saved, and a pending queue join set by MicNotification is dropped.
     */
    public void skip(View v) {
        MainActivity.main.saveSkip(true);
        MainActivity.main.loadToQueue = false;
        finish();
    }
}
