/*
 * Settings screen where exactly one of three options is highlighted. The chosen number is stored
 * under "option" in the default shared preferences and passed on to
 * MainActivity.main.selectOption. Its play toggle mirrors MainActivity.main.playing and forwards
 * changes to makeDataCall, then refreshes SettingMain.setting. It requires MainActivity.main to be
 * non-null.
 */
package org.bratebex.savanefm;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ToggleButton;

public class PreferenceSettings extends Activity {
    View option1V;
    View option2V;
    View option3V;
    View option1Chk;
    View option2Chk;
    View option3Chk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preference_settings);

        option1V = findViewById(R.id.option1);
        option2V = findViewById(R.id.option2);
        option3V = findViewById(R.id.option3);
        option1Chk = findViewById(R.id.option1_chk);
        option2Chk = findViewById(R.id.option2_chk);
        option3Chk = findViewById(R.id.option3_chk);

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored values 1 to 3 select that option. Anything else, including the default 0, selects
        // option 2, which selectOption then saves and reports, so the first visit stores 2.
        int option = mPrefs.getInt("option", 0);

        if (option == 1) {
            selectOption1(null);
        } else if (option == 2) {
            selectOption2(null);
        } else if (option == 3) {
            selectOption3(null);
        } else {
            selectOption2(null);
        }

        ToggleButton bgPlayPause = (ToggleButton) findViewById(R.id.playbutton);
        bgPlayPause.setChecked(MainActivity.main.playing);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        // No menu is inflated on this screen, so the item may be missing.
        if (settingsItem != null) settingsItem.setVisible(false);
        // Returning false keeps the options menu from being shown on this screen.
        return false;
    }

    public void back(View v) {
        finish();
    }

    /**
     * Resets all three rows before one is highlighted, which keeps exactly one row marked.
     */
    public void clearSelection()
    {
        option1V.setBackgroundResource(R.color.unselected);
        option2V.setBackgroundResource(R.color.unselected);
        option3V.setBackgroundResource(R.color.unselected);
        option1Chk.setVisibility(View.GONE);
        option2Chk.setVisibility(View.GONE);
        option3Chk.setVisibility(View.GONE);
    }

    public void selectOption1(View v)
    {
        clearSelection();
        option1V.setBackgroundResource(R.color.selected);
        option1Chk.setVisibility(View.VISIBLE);
        selectOption(1);
    }

    public void selectOption2(View v)
    {
        clearSelection();
        option2V.setBackgroundResource(R.color.selected);
        option2Chk.setVisibility(View.VISIBLE);
        selectOption(2);
    }

    public void selectOption3(View v)
    {
        clearSelection();
        option3V.setBackgroundResource(R.color.selected);
        option3Chk.setVisibility(View.VISIBLE);
        selectOption(3);
    }

    public void selectOption(int option)
    {
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prefsEditor = mPrefs.edit();
        prefsEditor.putInt("option", option);
        // commit writes to storage synchronously on the calling thread before the main activity is
        // told.
        prefsEditor.commit();

        MainActivity.main.selectOption(option);
    }

    public void clickPlayPause(View v) {
        // v must be the ToggleButton itself; its checked state after the click decides whether
        // makeDataCall starts or stops playback.
        final ToggleButton bgPlayPause = (ToggleButton) v;

        MainActivity.main.makeDataCall(bgPlayPause.isChecked());

        SettingMain.setting.updateBGPlay();
    }
}
