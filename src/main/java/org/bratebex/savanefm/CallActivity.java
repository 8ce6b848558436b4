package org.bratebex.savanefm;

import android.os.Handler;

/**
 * Holds the handler that PJSUAService forwards call states to, while a call screen sets one.
 */
public class CallActivity {
    /**
     * Static, so it outlives any one screen; null until a call screen sets it.
     */
    public static Handler handler_ = null;
}
