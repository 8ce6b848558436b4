/*
 * Settings screen that reads and drives MainActivity.main directly, so the main screen must exist
 * before this one opens. setting holds the latest created instance. The toggle is set from
 * main.playing on each resume and after each press. Log out takes the name login first and the
 * Facebook one otherwise, then hides its button.
 */
package org.bratebex.savanefm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

/**
 * The settings screen: the play state with its own toggle, the listening preference, and log out.
 */
public class SettingMain extends Activity {
    public static SettingMain setting;
    private ToggleButton bgPlayPause;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setting = this;
        setContentView(R.layout.activity_setting_main);
        bgPlayPause = (ToggleButton) findViewById(R.id.playbutton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBGPlay();
        boolean loggedIn = MainActivity.main.logged || MainActivity.main.isUserDataLogged();
        findViewById(R.id.logout).setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    public void updateBGPlay() {
        bgPlayPause.setChecked(MainActivity.main.playing);
    }

    public void clickPlayPause(View v) {
        // makeDataCall gets the toggle's new checked state, and the toggle is then reset from
        // main.playing rather than left as the click made it.
        MainActivity.main.makeDataCall(((ToggleButton) v).isChecked());
        updateBGPlay();
    }

    public void showPreference(View v) {
        startActivity(new Intent(this, PreferenceSettings.class));
    }

    public void logout(View v) {
        if (MainActivity.main.isUserDataLogged()) MainActivity.main.logoutUserData();
        else MainActivity.main.setFBLogout();
        v.setVisibility(View.GONE);
    }

    public void back(View v) {
        finish();
    }
}
