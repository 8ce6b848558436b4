/*
 * Runs one SIP call that plays station audio, and passes SIP events from the library back to the
 * screens. The static app, currentCall, account and accCfg fields outlive any single service
 * instance. onCreate builds and initializes the library object once, picks the first account or
 * adds one, and prepares audio-only call parameters in prm. onStartCommand then calls play, which
 * dials the URI, adding custom headers when MainActivity.main has a listener token. The notify
 * callbacks post Messages to the handler, and handleMessage reacts to call states by updating
 * MainActivity.main's processing flag, loading view and play button.
 */
package org.bratebex.savanefm;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.CallSetting;
import org.pjsip.pjsua2.SipHeader;
import org.pjsip.pjsua2.SipHeaderVector;
import org.pjsip.pjsua2.SipTxOption;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsip_status_code;

public class PJSUAService extends Service implements Handler.Callback, MyAppObserver {
    /**
     * Static, so a service that is destroyed and created again, and other classes, see the same
     * library object, call and account.
     */
    public static MyApp app = null;
    public static MyCall currentCall = null;
    public static MyAccount account = null;
    public static AccountConfig accCfg = null;
    /**
     * Holds one audio stream and no video, sometimes with transmit headers. play and initCall
     * replace or change it, and both makeCall and hangup in stop use it.
     */
    private CallOpParam prm;
    /**
     * Handler(Callback) uses the looper of the thread that constructs the service, so the notify
     * methods' messages are handled there.
     */
    private final Handler handler = new Handler(this);
    private final IBinder mBinder = new LocalBinder();
    private int counter = 0;
    private long timerValue;
    private int playStatus;
    /**
     * Saved in onCreate so that onStartCommand and play still have a URI once MainActivity.main is
     * gone.
     */
    private String sipURL;


    @Override

	public IBinder onBind(Intent arg) {
		return mBinder;
	}

	/**
	 * Calls app.init again without checking for null, so onCreate must already have created app.
	 * After that it runs the same account, call and parameter setup as onCreate.
	 */
	public void reinitialize() {
		app.init(this, getFilesDir().getAbsolutePath());
        // Only the first account is used. If none exists, one is added with the activity's URI or
        // a fixed default; otherwise account and accCfg come from accList.get(0).
        if (app.accList.size() == 0) {
            accCfg = new AccountConfig();
            if (MainActivity.main != null && MainActivity.main.sipURL != null) {
                accCfg.setIdUri(MainActivity.main.sipURL);
            } else {
                accCfg.setIdUri("sip:15550100100@sip-server.example");
            }
            // 24 * 60 * 60 = 86400 seconds, so both the minimum session timer and the session
            // expiry are one day.
            accCfg.getCallConfig().setTimerMinSESec(24 * 60 * 60);
            accCfg.getCallConfig().setTimerSessExpiresSec(24 * 60 * 60);
            accCfg.getNatConfig().setIceEnabled(true);
            account = app.addAcc(accCfg);
        } else {
            account = app.accList.get(0);
            accCfg = account.cfg;
        }

        // The call object is only created when it is null, so this setup never replaces a call
        // that already exists.
        if (currentCall == null) {
            currentCall = new MyCall(account, 1);
        }

        // A fresh parameter with no headers; play rebuilds it before each call.
        prm = new CallOpParam();
        CallSetting opt = prm.getOpt();
        opt.setAudioCount(1);
        opt.setVideoCount(0);
	}
    @Override
    public void onCreate() {
        System.gc();
        if (MainActivity.main != null) {
            sipURL = MainActivity.main.sipURL;
        }

        //initalize sip object
        if (app == null) {
            app = new MyApp();
            if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {}
            }
            app.init(this, getFilesDir().getAbsolutePath());
        }
        if (app.accList.size() == 0) {
            accCfg = new AccountConfig();
            if (MainActivity.main != null && MainActivity.main.sipURL != null) {
                accCfg.setIdUri(MainActivity.main.sipURL);
            } else {
                accCfg.setIdUri("sip:15550100100@sip-server.example");
            }
            accCfg.getCallConfig().setTimerMinSESec(24 * 60 * 60);
            accCfg.getCallConfig().setTimerSessExpiresSec(24 * 60 * 60);
            accCfg.getNatConfig().setIceEnabled(true);
            account = app.addAcc(accCfg);
        } else {
            account = app.accList.get(0);
            accCfg = account.cfg;
        }

        if (currentCall == null) {
            currentCall = new MyCall(account, 1);
        }
        prm = new CallOpParam();
        CallSetting opt = prm.getOpt();
        opt.setAudioCount(1);
        opt.setVideoCount(0);

        // Writes the chosen identity URI to standard output.
        System.out.println("***************************\n" + accCfg.getIdUri());
    }

    /**
     * Makes sure an account and a call exist, then sets the transmit headers on prm from the
     * listener token. An account added here gets the identity "sip:localhost" and not the
     * activity's URI. With a token, the headers are set on the existing prm, so onCreate must have
     * created it. Any exception during setup is shown as a "Header Error" toast when
     * MainActivity.main is set.
     */
    public void initCall() {
        try {
            if (app.accList.size() == 0) {
                accCfg = new AccountConfig();
                accCfg.setIdUri("sip:localhost");
                accCfg.getCallConfig().setTimerMinSESec(24 * 60 * 60);
                accCfg.getCallConfig().setTimerSessExpiresSec(24 * 60 * 60);
                accCfg.getNatConfig().setIceEnabled(true);
                account = app.addAcc(accCfg);
            } else {
                account = app.accList.get(0);
                accCfg = account.cfg;
            }

            if (currentCall == null) {
                currentCall = new MyCall(account, 1);
            }

            // Three headers are added in this order: call type, the listener token itself, and
            // auto extension "1". With no token, prm is replaced by a plain audio-only parameter.
            if (MainActivity.main.listenerToken != null && !MainActivity.main.listenerToken.isEmpty()) {
                SipTxOption txOption = new SipTxOption();
                SipHeaderVector hdrs = new SipHeaderVector();
                SipHeader callTypeHdr = new SipHeader();

                callTypeHdr.setHName("X-ZR-call_type");
                callTypeHdr.setHValue("ANDROID");

                SipHeader tokenHdr = new SipHeader();
                tokenHdr.setHName("X-ZR-token");
                tokenHdr.setHValue(MainActivity.main.listenerToken);

                SipHeader autoExtensionHdr = new SipHeader();
                autoExtensionHdr.setHName("X-ZR-auto_extension");
                autoExtensionHdr.setHValue("1");

                hdrs.add(callTypeHdr);
                hdrs.add(tokenHdr);
                hdrs.add(autoExtensionHdr);

                txOption.setHeaders(hdrs);
                prm.setTxOption(txOption);
            } else {
                prm = new CallOpParam();
                CallSetting opt = prm.getOpt();
                opt.setAudioCount(1);
                opt.setVideoCount(0);
            }
        } catch (Exception e) {
            if (MainActivity.main != null) {
                Toast.makeText(MainActivity.main, "Header Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
	public int onStartCommand(Intent intent, int  flags, int startId){
        // Each start plays the activity's URI if the activity exists, otherwise the one saved in
        // onCreate. START_STICKY asks the system to create the service again if it is killed.
        play(MainActivity.main != null ? MainActivity.main.sipURL : sipURL);
        return START_STICKY;
	}

	public int getCounter() {

		return counter;
	}

    //play station audio
    public int play(String sipURL) {
        try {
                // Path with the activity: prm is rebuilt each time, and the activity's URI is used
                // when the argument is null or empty. Path without it: prm is left as the last
                // setup made it.
                if (MainActivity.main != null) {
                    if (currentCall == null) {
                        initCall();
                    }
                    if (sipURL == null || sipURL.isEmpty()) {
                        sipURL = MainActivity.main.sipURL;
                    }

                    if (MainActivity.main.listenerToken != null && !MainActivity.main.listenerToken.isEmpty()) {
                        prm = new CallOpParam();
                        CallSetting opt = prm.getOpt();
                        opt.setAudioCount(1);
                        opt.setVideoCount(0);
                        SipTxOption txOption = new SipTxOption();
                        SipHeaderVector hdrs = new SipHeaderVector();
                        SipHeader callTypeHdr = new SipHeader();
                        callTypeHdr.setHName("X-ZR-call_type");
                        callTypeHdr.setHValue("ANDROID");

                        SipHeader tokenHdr = new SipHeader();
                        tokenHdr.setHName("X-ZR-token");
                        tokenHdr.setHValue(MainActivity.main.listenerToken);

                        SipHeader autoExtensionHdr = new SipHeader();
                        autoExtensionHdr.setHName("X-ZR-auto_extension");
                        autoExtensionHdr.setHValue("1");


                        hdrs.add(callTypeHdr);
                        hdrs.add(tokenHdr);
                        hdrs.add(autoExtensionHdr);

                        txOption.setHeaders(hdrs);
                        prm.setTxOption(txOption);
                    } else {
                        prm = new CallOpParam();
                        CallSetting opt = prm.getOpt();
                        opt.setAudioCount(1);
                        opt.setVideoCount(0);
                    }
                    // A call that is already active is left alone, so calling play repeatedly
                    // never dials twice. processing stays true until handleMessage sees CONFIRMED
                    // or DISCONNECTED.
                    if (!currentCall.isActive()) {
                        try {
                            currentCall.makeCall(sipURL, prm);
                            setProcessing(true);
                        } catch (Error ex) {
                            // initCall runs again so prm and the call are set up for the next
                            // attempt, and the play button returns to stopped.
                            initCall();
                            MainActivity.main.stopPlayButton();
                            MainActivity.main.displayMessage(getResources().getString(R.string.sip_failed) + ", " +ex.getMessage());
                            setProcessing(false);
                        }
                    }

                } else {
                    // Dials only when a URI is given and the call is inactive. In every other case
                    // the service hangs up, deletes the call and stops itself.
                    if (sipURL != null && !sipURL.isEmpty() && !currentCall.isActive()) {
                        try {
                            currentCall.makeCall(sipURL, prm);
                            setProcessing(true);
                        } catch (Error ex) {
                            initCall();
                            if (MainActivity.main != null) {
                                MainActivity.main.stopPlayButton();
                                MainActivity.main.displayMessage(getResources().getString(R.string.sip_failed) + ", " +ex.getMessage());
                            }
                            setProcessing(false);
                        }
                    } else {
                        stop();
                        destroyCall();
                        stopSelf();
                    }
                }

        } catch (Exception e) {
            if (MainActivity.main != null) {
                MainActivity.main.displayMessage("Play error: " + e.getMessage());
            }
            e.printStackTrace();
            setProcessing(false);
        }
        return 0;
    }

    //send DTMF tones on the active call
    public int dtmfCall(String tone) {
        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.dialDtmf(tone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }


    /**
     * A fresh parameter is used for the hold request, not prm. The loading view is hidden
     * afterwards whether or not a call was active.
     */
    public int onhold() {
        CallOpParam prm = new CallOpParam(true);

        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.setHold(prm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        stopLoading();

        return 0;
    }

    /**
     * Sends a re-INVITE with the flag set. Unlike onhold it leaves the loading view as it is.
     */
    public int unhold() {
        CallOpParam prm = new CallOpParam(true);
        // unhold flag
        prm.getOpt().setFlag(1L);

        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.reinvite(prm);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    //stop SIP Call
    public int stop() {
        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.hangup(prm);
                setProcessing(true);
            } else {
                // With no active call no DISCONNECTED event will arrive, so processing is cleared
                // here, and with a restart pending playback starts again right away.
                setProcessing(false);
                if (MainActivity.main != null && MainActivity.main.restarting) {
                    MainActivity.main.restarting = false;
                    MainActivity.main.runLoading(MainActivity.main.getResources().getString(R.string.loading));
                    play(MainActivity.main.sipURL);
                }
            }
        } catch (Exception e) {
            setProcessing(false);
            e.printStackTrace();
        }
        // Runs after either branch and after an exception, so the loading view is always hidden.
        stopLoading();
        return 0;
    }

    //check is the SIP call is active
    public boolean isCallActive() {
        if (currentCall != null && currentCall.isActive()) {
            return true;
        }
        return false;
    }

    //destroy data call
    public void destroyCall() {
        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.delete();
                // The deleted call is let go, so the next play creates a new one.
                currentCall = null;
                setProcessing(false);
            }
        } catch (Exception e) {
            setProcessing(false);
            e.printStackTrace();
        }
    }


    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            setProcessing(false);
        } catch (Exception e) {
            setProcessing(false);
            e.printStackTrace();
        }

    }


	public int getPlayStatus() {
		return playStatus;
	}

	public long getTimerValue() {
		// The value set earlier comes back unchanged.
		return timerValue;
	}

	public void setTimerValue(long timerValue) {
		this.timerValue = timerValue;
	}


	/**
	 * Values of Message.what for the handler. handleMessage also treats 0 as a request to shut
	 * down the library and kill the process.
	 */
	public class MSG_TYPE {
		public static final int INCOMING_CALL = 1;
        public static final int CALL_STATE    = 2;
        public static final int REG_STATE     = 3;
        public static final int BUDDY_STATE   = 4;
	}

    @Override
	public void notifyRegState(pjsip_status_code code, String reason, int expiration) {
        try {
            String msg_str = "";
            if (expiration == 0) {
                msg_str += "Unregistration";
            } else {
                msg_str += "Registration";
            }

            if (code.swigValue()/100 == 2) {
                msg_str += " successful";
            } else {
                msg_str += " failed: " + reason;
            }

            // Posted as REG_STATE; handleMessage accepts it but takes no action.
            Message m = Message.obtain(handler, MSG_TYPE.REG_STATE, msg_str);
            m.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
	}

	@Override	
	public void notifyIncomingCall(MyCall call) {
        try {
            Message m = Message.obtain(handler, MSG_TYPE.INCOMING_CALL, call);
            m.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void notifyCallState(MyCall call) {
        // If getInfo throws, ci stays null and is still posted. In handleMessage, ci.getState()
        // then throws, and that method's catch block resets the play button.
        CallInfo ci = null;
        try { ci = call.getInfo(); } catch (Exception e) {}
        
        try {
            // Posting means the state is handled on the handler's looper thread and not inside the
            // library callback.
            Message m = Message.obtain(handler, MSG_TYPE.CALL_STATE, ci);
            m.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void notifyBuddyState(MyBuddy buddy) {
        try {
            Message m = Message.obtain(handler, MSG_TYPE.BUDDY_STATE, buddy);
            m.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
	public boolean handleMessage(Message m) {
        boolean result = true;
        try {
            // what 0 shows a toast, deinitializes the library, requests garbage collection and
            // then kills the whole process.
            if (m.what == 0) {
                Toast.makeText(this, "Deinitialization happen", Toast.LENGTH_LONG).show();
                app.deinit();
                Runtime.getRuntime().gc();
                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (m.what == MSG_TYPE.CALL_STATE) {
                CallInfo ci = (CallInfo)m.obj;
                // The call info is forwarded to the call screen's handler first, when that screen
                // has one.
                if (CallActivity.handler_ != null) {
                    Message m2 = Message.obtain(CallActivity.handler_, m.what, ci);
                    m2.sendToTarget();
                }
                // On DISCONNECTED with a restart pending, the flag is cleared and playback starts
                // again. A pending sendingSurvey flag is used up once instead of clearing
                // processing.
                if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                    if (MainActivity.main != null && MainActivity.main.restarting) {
                        MainActivity.main.restarting = false;
                        MainActivity.main.runLoading(MainActivity.main.getResources().getString(R.string.loading));
                        if (MainActivity.main.sendingSurvey) {
                            MainActivity.main.sendingSurvey = false;
                        } else {
                            setProcessing(false);
                        }
                        play(MainActivity.main.sipURL);
                    } else {
                        stopLoading();
                        if (MainActivity.main != null && MainActivity.main.sendingSurvey) {
                            MainActivity.main.sendingSurvey = false;
                        } else {
                            setProcessing(false);
                        }
                        if (MainActivity.main != null && MainActivity.main.playing) {
                            MainActivity.main.stopPlayButton();
                            MainActivity.main.displayMessage(getResources().getString(R.string.sip_failed));
                        }
                    }
                } else if (ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
                    stopLoading();
                    // loadToQueue is used up on the first CONFIRMED state, so the queue panel is
                    // scheduled once per request.
                    if (MainActivity.main != null && MainActivity.main.loadToQueue) {
                        // The queue panel is shown three seconds later, posted on the handler so
                        // that neither the screen nor other SIP events wait for it.
                        MainActivity.main.loadToQueue = false;
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // MainActivity.main is checked again because the activity may be
                                // gone after the 3000 ms delay.
                                if (MainActivity.main != null) MainActivity.main.displayQueuePanel();
                            }
                        }, 3000);
                    }

                    MainActivity.main.mSettingsContentObserver.madeAdjustment();
                    setProcessing(false);
                }
            }  else if (m.what != MSG_TYPE.BUDDY_STATE && m.what != MSG_TYPE.REG_STATE && m.what != MSG_TYPE.INCOMING_CALL) {
                result = false;
            }
        } catch (Exception e) {
            if (MainActivity.main != null && MainActivity.main.playing) {
                MainActivity.main.stopPlayButton();
                MainActivity.main.displayMessage("Sorry, Error in making SIP call.");
            }
            setProcessing(false);
            e.printStackTrace();
        }
        return result;
	}

    /**
     * Switches to the UI thread, where new Handler() binds to the main looper, then hides the
     * loading view 10 ms later. The inner Runnable reads MainActivity.main only when it runs.
     */
    public void stopLoading() {
        try {
            if (MainActivity.main != null) {
                MainActivity.main.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Handler procHandler = new Handler();

                            procHandler.postDelayed(new Runnable() {
                                public void run() {
                                    MainActivity.main.findViewById(R.id.station_loading).setVisibility(View.GONE);
                                }
                            }, 10);
                        } catch (Exception e) {
                            setProcessing(false);
                        }
                    }
                });
            }
        } catch (Exception e) {
            setProcessing(false);
            e.printStackTrace();
        }
    }
	
	/**
	 * Uses the same UI-thread hop and 10 ms delay as stopLoading to show a long toast that starts
	 * with "Message: ".
	 */
	public void displayMessage(final String msg) {
        if (MainActivity.main != null) {
            MainActivity.main.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Handler procHandler = new Handler();

                        procHandler.postDelayed(new Runnable() {
                            public void run() {
                                Toast.makeText(MainActivity.main, "Message: " + msg, Toast.LENGTH_LONG).show();
                            }
                        }, 10);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

	}
	
	/**
	 * The flag lives on the activity, so without it isProcessing returns false and setProcessing
	 * does nothing.
	 */
	public boolean isProcessing() {
        return (MainActivity.main != null ? MainActivity.main.processing : false);
	}
	public void setProcessing(boolean processing) {
        if (MainActivity.main != null) {
            MainActivity.main.processing = processing;
        }
	}


    // Class used for the client Binder.
    public class LocalBinder extends Binder {
        PJSUAService getService() {
            // Return this service instance so clients can call public methods
            return PJSUAService.this;
        }
    }

    /**
     * Deletes an active call and deinitializes the library, and any Error from deinit is ignored.
     * app itself stays non-null, so a later onCreate skips creating and initializing it, and
     * reinitialize is the method that calls app.init again.
     */
    public void deinitialize()
    {
        try {
            if (currentCall != null && currentCall.isActive()) {
                currentCall.delete();
                currentCall = null;
            }
            try {
                if (app != null) {
                    app.deinit();
                }
            } catch (Error e) {}
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
