package org.bratebex.savanefm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Tells a listener with no name yet that speaking to the host needs one; OK goes on to Login, and
 * the listener joins the queue once the call has restarted with the new token.
 */
public class MicNotification extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mic_notification);
    }

    public void ok(View v) {
        // Set before Login opens, so the call that restarts with the token knows to join the
        // queue; cancel leaves it unchanged.
        MainActivity.main.loadToQueue = true;
        startActivity(new Intent(this, Login.class));
        finish();
    }

    public void cancel(View v) {
        finish();
    }
}
