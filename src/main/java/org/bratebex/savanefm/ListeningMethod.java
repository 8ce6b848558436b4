package org.bratebex.savanefm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Asks how to listen; the boolean extra "result" is true for a voice call, which MainActivity then
 * dials.
 */
public class ListeningMethod extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listening_method);
    }

    public void chooseVoice(View v) {
        choose(true);
    }

    public void chooseData(View v) {
        choose(false);
    }

    /**
     * Both buttons end here with RESULT_OK, so only the extra tells a voice call from data.
     */
    private void choose(boolean voiceCall) {
        setResult(RESULT_OK, new Intent().putExtra("result", voiceCall));
        finish();
    }
}
