/*
 * Runs the main screen of a station player that plays the station's audio as a call through a
 * bound service, PJSUAService. It also polls a JSON API for the station title, caption, info text
 * and the flag that enables speak-to-host. The play button drives makeCall, which starts or pauses
 * the call. Timers from networkCheck and reconnect keep watching the network and re-hold the line.
 * Many public boolean flags (playing, calling, loading, processing, queued, onair) plus the static
 * curState are shared between UI handlers, timer threads and background tasks, and they decide
 * which branch each method takes. Listener tokens from Facebook or survey logins are kept in maps,
 * preferences and private files so a returning user gets the same token back.
 */
package org.bratebex.savanefm;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.StrictMode;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.util.hardware.HeadsetPlugReceiver;
import org.util.network.NetworkUtility;
import org.util.others.ImageLoadTask;

public class MainActivity extends Activity 
{
	/**
	 * Set to the newest instance in onCreate; some methods here, such as stopLoading and
	 * sendSurveyData, reach the activity through this static field instead of through this.
	 */
	public static MainActivity main;
	public boolean loadToQueue;
	private PJSUAService pjsuaService;
	public ImageView loadingImage;
	private TextView animLabel, caption, speaktohostLabel,caption1,infoPanel,title; 
	public String sipURL;
	private View speakToHost,volumeControl,queuePanel,onairPanel,onairgridPanel; 
	private AudioManager audioManager = null;
	/**
	 * Milliseconds; every HTTP client built in this activity uses it for both the connection and
	 * the socket timeout.
	 */
	private final int TIME_OUT = 30000;
	private Chronometer chronometer;
	public String lang;
	private RotateAnimation anim;
	private Timer timer1;
	private Timer networkCheck;
	private HeadsetPlugReceiver headsetPlugReceiver;
	private ImageView stationBG;
	private Bitmap background;
	public boolean speakToHostFlag;
	public TransparentProgressDialog loadDialog = null;
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;
	public static int REQUEST_CODE = 11;
	private String serverAdd, directNo, didNo;
	private Intent serviceIntent;
	private boolean networkCheckFlag;
	private Dialog dialog;
	private Dialog onairDialog;
	/**
	 * Touch-down and touch-up y positions for the swipe on the info panel. For example, down at
	 * 100 and up at 160 gives a delta of 60, which is over MIN_DISTANCE (50), so the panel closes.
	 */
	private float y1 = 0, y2 = 0;
	static final int MIN_DISTANCE = 50;
	private Handler ui;
	public SettingsContentObserver mSettingsContentObserver;
	
	public static boolean notifAllowed = true;
	
	/**
	 * Maps a Facebook user id to the listener token the API returned for that user. It is filled
	 * from storage in onCreate and written back after each successful login.
	 */
	private HashMap<String, String> fbTokens = new HashMap<String, String>();
	/**
	 * Maps a survey first name to its listener token, stored the same way as fbTokens.
	 */
	private HashMap<String, String> surveyTokens = new HashMap<String, String>();
	
	/**
	 * While true, makeCall and speaktohost return at once. runLoading(String) and the login
	 * runLoading() set it, and stopLoading clears it.
	 */
	public boolean processing = false;
	public boolean logged = false;
	public boolean checkPause = false;
	/**
	 * playing means the user has the stream on. calling means a call was started. reconnect and
	 * networkCheck read both from timer threads.
	 */
	public boolean playing = false;
	public boolean like = false;
	public boolean loading = false;
	public boolean showListeningMethod = true;
	public boolean calling = false;
	/**
	 * Listening-method choice, read from preferences with a default of 1. A value of 3 makes
	 * makeVoiceCall dial directly and skip the picker.
	 */
	public int option = -1;
	public boolean sendingSurvey;
	public boolean restarting;
	public boolean queued, onair;
	String listenerToken, publicIP;
	public String cookie, tokenWhole;
	
	public boolean onLoginPage;
	public String firstname;
	public boolean loginLoading;
	
	/**
	 * DISCON marks a loading overlay caused by lost network, LOADING a normal one, and NONE no
	 * overlay. networkCheck keeps checking in DISCON even after playing was cleared.
	 */
	public static short curState;
	public final static short DISCON = 0 , LOADING = 1 , NONE = 2;
	
	@Override
	protected void onStart() 
	{
		super.onStart();
		// A Flurry session starts here only when nothing is playing; onStop ends it under the same
		// test, so one session spans play that goes on in the background.
		if (!playing) 
		{
			String flurryID = getResources().getString(R.string.flurry_id);
			FlurryAgent.onStartSession(this, flurryID);
		}
	}
	
	@Override
	protected void onResume() 
	{
		try
		{
			super.onResume();
			
			// onPause sets checkPause while playing or disconnected, and the network timer skips
			// its checks while the flag is set. Resuming clears the flag and restarts that timer.
			if (checkPause)
			{
				checkPause = false;
				networkCheck();
			}
		}
		catch (Exception ex) {}
		
	}

	@Override
	public void onPause() 
	{
		try
		{
			super.onPause();
			// While the chronometer runs its base is earlier than now, so the difference is
			// negative. For example, base 10,000 ms and now 75,500 ms gives -65,500; dividing the
			// long by 1000 gives -65, which is stored as 65 seconds.
			editor.putLong("elapsedTime", Math.abs(
					(chronometer.getBase() - SystemClock.elapsedRealtime()) / 1000));
			editor.commit();
			if (playing || curState == DISCON) checkPause = true;
		}
		catch(Exception ex) {}
	}

	@Override
	protected void onStop() 
	{
		try
		{
			super.onStop();
			
			// Flurry and timer1 are left running during background play, so a call that continues
			// off screen keeps its hold timer.
			if (!playing) 
			{
				FlurryAgent.onEndSession(this);
				
				if (timer1 != null) 
				{
					timer1.cancel(); 
					timer1.purge();
				}
			}
		}
		catch(Exception ex) {ex.printStackTrace();}
	}

	@Override
	protected void onDestroy() 
	{
		try 
		{
			 super.onDestroy();
			 if (headsetPlugReceiver != null)
			 {
				 unregisterReceiver(headsetPlugReceiver);
				 headsetPlugReceiver = null;
			 }
			 getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
			 // The back key unbinds the service itself before it finishes.
			 if (!isFinishing()) unbindService(mConnection);
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	@Override
	  public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		try
		{	
			// While a call plays and nothing is being processed, back only sends the task to the
			// background and consumes the key, so the call continues. Otherwise back tears
			// everything down and finishes.
			if (keyCode == KeyEvent.KEYCODE_BACK) 
			{
				System.out.println("KEY BACK");
					
				if (playing && !processing) 
				{
					checkPause = false;
					moveTaskToBack(true);
				        return true;
				}
				else 
				{
					// timer1 is nulled so that a later reconnect starts from a clean state.
					if (timer1 != null) 
					{
						timer1.cancel(); 
						timer1.purge();
						timer1 = null;
					}
					// Timers are cancelled but the field is not nulled; networkCheck() makes a new one.
					if (networkCheck != null)
					{
						networkCheck.cancel();
						networkCheck.purge();
					}
					if (chronometer != null)
					{
						chronometer.stop();
					}
					if (headsetPlugReceiver != null)
					{
						unregisterReceiver(headsetPlugReceiver);
						headsetPlugReceiver = null;
					}
					if (networkCheck != null)
					{
						networkCheck.cancel(); 
						networkCheck.purge();
					}
					// The service is stopped and also unbound, because a bound service keeps
					// running until both have happened.
					stopService(serviceIntent);
					unbindService(mConnection);
					finish();
				}	
			} 
			else if (keyCode == KeyEvent.KEYCODE_HOME)
			{
				// Saves the elapsed play time in whole seconds, as onPause does.
				editor.putLong("elapsedTime", Math.abs((chronometer.getBase() - SystemClock.elapsedRealtime()) / 1000));
			    editor.commit();
			} 
		}
		catch (Exception ex) {}
		return super.onKeyDown(keyCode, event);	    
	}
	
	/**
	 * Each call builds a new client with 30 s timeouts and blocks the calling thread. Errors from
	 * execute are thrown to the caller, while read errors show a toast and return null.
	 */
	public String GET(String url) throws Exception
	{
       	InputStream inputStream = null;
        String result = null;
        
        HttpGet requestDetail = new HttpGet(url);
        
        HttpParams myParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
        HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
        HttpClient httpclient = new DefaultHttpClient(myParams);
        
        HttpResponse httpResponse = httpclient.execute(requestDetail);
        
        // receive response as inputStream
        inputStream = httpResponse.getEntity().getContent();
        
        try
        {
        	// convert inputstream to string
            if(inputStream != null)
            {
            	// The body is read as UTF-8 through an 8-char buffer. Each line gets a "\n"
            	// appended, so a nonempty result always ends in a newline.
            	BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"), 8);
            	StringBuilder sb = new StringBuilder();
            	String line = null;
            	
            	while ((line = reader.readLine()) != null) 
            	{
                    sb.append(line + "\n");
                }
            	
            	// result is set only after the whole body is read, so a failure partway through
            	// still returns null.
            	result = sb.toString();
            }
        }
        catch (Exception e)
        {
			runOnUiThread(new Runnable() 
	        {
		          public void run() 
		          {
		        	  Toast.makeText(MainActivity.this, "Error retrieving data from API", Toast.LENGTH_LONG).show();
		          }
	        });
        }
        finally
        {
        	if (inputStream != null) inputStream.close();
        }
        return result;
    }
	
	/**
	 * Sets the default locale and the base context's configuration, saves the code under
	 * "language", and reloads the two localized texts. It also assigns the title field, so it must
	 * run in onCreate before the title touch listener is attached.
	 */
	public void updateLanguage(String lang)
	{
		FlurryAgent.logEvent("UPDATE LANGUAGE");
		
		Locale locale = new Locale(lang);
	    Locale.setDefault(locale);
	    Configuration config = new Configuration();
	    config.locale = locale;
	    main.getBaseContext().getResources()
	    	.updateConfiguration(config, main.getBaseContext().getResources().getDisplayMetrics());
	    
	    editor.putString("language", lang);
	    editor.commit();
	    
	    title = (TextView)findViewById(R.id.stationname_display);
		
		caption1 = (TextView)findViewById(R.id.caption1);
		caption1.setText(getResources().getString(R.string.caption1));
		
		infoPanel = (TextView)findViewById(R.id.infopanel_str);
		infoPanel.setText(getResources().getString(R.string.info_str));
	}
	
	/**
	 * Leaves any data call before going to the phone call. It returns early while the service
	 * reports processing; a null service throws into the outer catch, which shows a toast.
	 */
	public void makeVoiceCall(View v)
	{
		
		try 
		{
			if (pjsuaService.isProcessing()) 
			{
				Toast.makeText(this, getResources().getString(R.string.processing_message), Toast.LENGTH_SHORT).show();
				return;
			}
			
			FlurryAgent.logEvent("CLICKED VOICE CALL OPTION");
			
			Button playButton = (Button) findViewById(R.id.playbutton);
			
			try
			{
				// Here reconnect runs while calling is still true and playing is false, so it
				// schedules a 60 s timer. That timer's tick, finding playing false, stops the
				// service and clears calling.
				if (calling && playing)
	    		{
	    			pjsuaService.stop();
	    			displayVolumeControl();
	    			playing = false;
	    			reconnect();
	    			
	    			pjsuaService.setTimerValue(chronometer.getBase());
	    			editor.putLong("elapsedTime", Math.abs((chronometer.getBase() - SystemClock.elapsedRealtime()) / 1000));
	    		    editor.commit(); 
	    			
	    			chronometer.stop();
	    		}
	    		else if (loading)
	    		{
					stopLoading(MainActivity.LOADING);
	    		}
			}
			catch (Exception e) { Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
				
			// These run on both branches, so the button and panels always show the stopped state
			// before dialing.
			playing = false;
			playButton.setBackgroundResource(R.drawable.playbutton1);
			displayVolumeControl();
			
			// showListeningMethod starts true and is cleared by onActivityResult, so the method
			// picker only shows until the first result, unless option is 3.
			if (showListeningMethod && option != 3) 
			{
				FlurryAgent.logEvent("POPUP DATA OPTION");
				
				Intent i = new Intent(this, ListeningMethod.class);
			    startActivityForResult(i, REQUEST_CODE);
			    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
			else 
			{
				FlurryAgent.logEvent("VOICE CALL");
				
				Intent intent = new Intent(Intent.ACTION_CALL);
				// directNo comes from a string resource set in onCreate. ACTION_CALL dials it
				// without a confirmation screen.
				intent.setData(Uri.parse("tel:" + directNo));
			
				startActivity(intent);
			}
		} 
		catch (Exception e) { Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show(); }
	}
	
	/**
	 * Only resets the toggle and the playing flag; it does not touch the service.
	 */
	public void makeDataCall(View v)
	{
		FlurryAgent.logEvent("CLICKED DATA CALL OPTION");
		
		ToggleButton playButton = (ToggleButton) findViewById(R.id.playbutton);
		
		playButton.setChecked(false);
		playing = false;
	}
	
	public void showPopup(View v) 
	{
		 Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		 intent.setType("text/plain");
		 
		 // The shared text is a store address built from the station name with spaces removed and
		 // lower-cased, so "Savane FM" becomes "savanefm".
		 String stationname = getResources().getString(R.string.stationname);
		 
		 intent.putExtra(android.content.Intent.EXTRA_TEXT,
	               "https://play.google.com/store/apps/details?id=org.bratebex." + 
				   stationname.replace(" ","").toLowerCase());
		 intent.putExtra(android.content.Intent.EXTRA_SUBJECT, stationname);
		 startActivity(Intent.createChooser(intent, "Share with"));
    } 
	
	public void showSettings(View v) 
	{
		FlurryAgent.logEvent("CLICKED SETTING BUTTON");
		
	    Intent i = new Intent(this, SettingMain.class);
	    startActivity(i);
	    overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
	}
	
	/**
	 * playing is set to the opposite of status and makeCall then toggles it. So status true leads
	 * into the start branch and status false into the pause branch.
	 */
	public void makeDataCall(boolean status) 
	{
		Button playbutton = (Button) findViewById(R.id.playbutton);
		
		playing = !status;
		makeCall(playbutton);
	} 
	
	/**
	 * Three cases: no network (reset, or show a toast), not playing (start the call), playing
	 * (pause it). A second tap while processing is true is ignored.
	 */
	public void makeCall(View v)
	{
		if (processing) return;
		
		try
		{
			Button play = (Button)v;
			// With no network, an active or loading call is cleared and its overlay hidden. When
			// there is no call, the user only gets a toast.
			if (!NetworkUtility.isNetworkAvailable(this))
	    	{
	    		try 
	    		{
	    			if (loading || playing) 
	    			{
	    				loading = false; playing = false; calling = false;
	    				chronometer.stop();
	    				stopLoading(MainActivity.LOADING);
	    			}
	    			else Toast.makeText(this, getResources().getString(R.string.network_con), Toast.LENGTH_SHORT).show();
	    			
	    			play.setBackgroundResource(R.drawable.playbutton1);
				    displayVolumeControl();
				} 
	    		catch (Exception e) { Toast.makeText(this, "ERROR CHECKING NETWORK: " + e.getMessage(), Toast.LENGTH_LONG).show(); e.printStackTrace();}
	    	}
			else if (!playing)
		    { 
				// Audio goes to the speakerphone unless a wired headset is plugged in; the
				// receiver gets the manager so it can switch routes later.
				if (!audioManager.isWiredHeadsetOn())
				{
					audioManager.setSpeakerphoneOn(true);
				}
				headsetPlugReceiver.setAudioManager(audioManager);
				
				try
			    {
					runLoading(getResources().getString(R.string.loading), MainActivity.LOADING);
					
				    sipURL = "sip:" + didNo + "@" + serverAdd;
				    
				    // If the bind has not finished, pjsuaService is still null, so only
				    // startService is called here and play is not.
				    if (pjsuaService == null) startService(serviceIntent);
				    else pjsuaService.play(sipURL);
					    
				    calling = true;
					playing = true;
				    
					play.setBackgroundResource(R.drawable.pausebutton1);
					initialSpeakToHost();
					// After calling and playing are true, reconnect schedules its 14-minute hold
					// cycle and networkCheck starts the 5 s poll.
					reconnect();
					
					networkCheck();
					chronometer.start();
					
					FlurryAgent.logEvent("MAKE DATA CALL");
					
					fetchServer();
			    }
			    catch (Exception e) 
			    {
			    	Toast.makeText(this, "PLAY WHEN MAKING CALL: " + e.getMessage(), Toast.LENGTH_LONG).show(); 
			    	e.printStackTrace();
			    }
			    
				loading = false;
		    }
			else 
			{
				FlurryAgent.logEvent("DATA CALL PAUSED");
				
				playing = false;
				// This variant sets processing, so further play taps are ignored until stopLoading
				// runs.
				runLoading("Disconnecting...");
				pjsuaService.stop();
				
				playing = false;
				calling = false;
				play.setBackgroundResource(R.drawable.playbutton1);
					
				displayVolumeControl();	
					
				// The chronometer base is passed to the service before the elapsed seconds are
				// saved and the chronometer stops.
				pjsuaService.setTimerValue(chronometer.getBase());
				editor.putLong("elapsedTime", Math.abs((chronometer.getBase() - SystemClock.elapsedRealtime()) / 1000));
			    editor.commit();
			    
				chronometer.stop();
			}
		} 
		catch (Exception e) {Toast.makeText(this, "PLAY ERROR: " + e.getMessage(), Toast.LENGTH_LONG).show();}
	}
	
	public void selectOption(int option)
	{
		FlurryAgent.logEvent("UPDATE PREFERENCE");
		this.option = option;
		editor.putInt("option", option);
		editor.commit();
	}
	
	public void selectLocation(boolean switchAction)
	{
		FlurryAgent.logEvent("UPDATE LOCATION");
		
		editor.putBoolean("location", switchAction);
		editor.commit();
	}
	
	/**
	 * Registers the headset receiver and makes the volume keys act on the voice-call stream, which
	 * SettingsContentObserver also reads.
	 */
	public void initAudioSettings()
	{
		headsetPlugReceiver = new HeadsetPlugReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
		registerReceiver(headsetPlugReceiver, intentFilter);
		
		audioManager = (AudioManager)getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
		audioManager.setMode(AudioManager.MODE_NORMAL);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        if (!audioManager.isWiredHeadsetOn()) audioManager.setSpeakerphoneOn(true);
        headsetPlugReceiver.setAudioManager(audioManager);
	}
	
	public void showInfo(boolean action)
	{
		View infoPanel = findViewById(R.id.info_panel);
		View captionPanel = findViewById(R.id.caption_panel);
		View bottomPanel = findViewById(R.id.bottom_panel);
			
    	// The panel's height is the sum of the caption and bottom panels' heights at the time of
    	// the call.
    	infoPanel.getLayoutParams().height = captionPanel.getHeight() + bottomPanel.getHeight();
    	
    	Animation anim;
		if (action) 
		{
			FlurryAgent.logEvent("SHOW INFO");
			
			anim = AnimationUtils.loadAnimation(infoPanel.getContext(), R.anim.slideup);
	        infoPanel.startAnimation(anim);
	        infoPanel.setVisibility(View.VISIBLE);
		}
		else
		{
			anim = AnimationUtils.loadAnimation(infoPanel.getContext(), R.anim.slidedown);
			infoPanel.startAnimation(anim);
			infoPanel.setVisibility(View.GONE);
		}	
	}
	
	/**
	 * Saves the current session values under their own keys, separate from the account keys that
	 * saveFBAccount and saveSurveyAccount write.
	 */
	private void updateListenerToken()
	{
		try
		{
			editor.putString("listenerToken", listenerToken);
			editor.putString("persistentCookie",cookie);
			editor.putString("publicIP", publicIP);
			editor.putString("firstname", firstname);
			editor.commit();
		}
		catch (Exception ex) {ex.printStackTrace();}
	}
	
	/**
	 * For example, {A: t1, B: t2} is written as "A-t1", the separator, then "B-t2", in the map's
	 * iteration order.
	 */
	private void updateFBToken()
	{
		try
		{
			String data = "";
			Object[] keys = fbTokens.keySet().toArray();
			for (int i = 0; i < keys.length; i++) 
			{
				// The format is key-value pairs joined by "<zeno>". A "-" inside a value breaks
				// parsing later, because retrieval splits each entry at its last "-".
				if (i < keys.length - 1) data += keys[i] + "-" + fbTokens.get(keys[i]) + "<zeno>";
				else data += keys[i] + "-" + fbTokens.get(keys[i]);
			}
			
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			  
			// The mounted state of external storage picks the target: a file in the app's private
			// files directory, which is overwritten each time, or a preference entry.
			if (isSDPresent) 
			{
				File filesDir = getFilesDir();
				File myFile = new File(filesDir, getResources().getString(R.string.fb_filename));
				
				try 
				{
					FileOutputStream fOut = new FileOutputStream(myFile.getAbsoluteFile());
				    OutputStreamWriter myOutWriter =  new OutputStreamWriter(fOut);
				    myOutWriter.write(data);
				    myOutWriter.close();
				    fOut.close();
				} 
				catch (IOException e) { e.printStackTrace(); }
			}
			else
			{
				editor.putString(getResources().getString(R.string.fb_preference), data);
				editor.commit();
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Same format and storage choice as updateFBToken, keyed by survey first name.
	 */
	private void updateSurveyToken()
	{
		try
		{
			String data = "";
			Object[] keys = surveyTokens.keySet().toArray();
			for (int i = 0; i < keys.length; i++) 
			{
				if (i < keys.length - 1) data += keys[i] + "-" + surveyTokens.get(keys[i]) + "<zeno>";
				else data += keys[i] + "-" + surveyTokens.get(keys[i]);
			}
			
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			  
			if (isSDPresent) 
			{
				File filesDir = getFilesDir();
				File myFile = new File(filesDir, getResources().getString(R.string.survey_filename));
				
				try 
				{
					FileOutputStream fOut = new FileOutputStream(myFile.getAbsoluteFile());
				    OutputStreamWriter myOutWriter =  new OutputStreamWriter(fOut);
				    myOutWriter.write(data);
				    myOutWriter.close();
				    fOut.close();
				} 
				catch (IOException e) { e.printStackTrace(); }
			}
			else
			{
				editor.putString(getResources().getString(R.string.survey_preference), data);
				editor.commit();
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Rebuilds fbTokens from the store that updateFBToken wrote. If the file is missing, an empty
	 * one is created and the map stays empty.
	 */
	public void retrieveFBToken()
	{
		try
		{
			fbTokens.clear();
			
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			String data = "";
			 
			if (isSDPresent) 
			{
				File filesDir = getFilesDir();
				File myFile = new File(filesDir, getResources().getString(R.string.fb_filename));
				  
				try 
				{
					if (!myFile.exists()) myFile.createNewFile();
					 
					FileInputStream fis = new FileInputStream(myFile);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader bufferedReader = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					 
					String line;
					while ((line = bufferedReader.readLine()) != null)
					{
						 // Lines are joined without separators, so any newline inside the stored
						 // data is dropped.
						 sb.append(line);
					}
					data = sb.toString();
					isr.close();
				    bufferedReader.close();
				    fis.close();
				} 
				catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
			}
			else
			{
				SharedPreferences myPreference = 
			    		PreferenceManager.getDefaultSharedPreferences(this);
				data = myPreference.getString(getResources().getString(R.string.fb_preference), "");
			}
		    
		    String[]tokenGroup = data.split("<zeno>"); 
		    
		    for (int i = 0; i < tokenGroup.length; i++) 
			{
				// Split at the last "-", so a key may hold one; a value may not.
				String[]tokenItem = tokenGroup[i].split("-(?=[^-]*$)");
				// An entry with no "-" splits into one part and is skipped. Empty data splits into
				// one empty entry, which leaves the map empty.
				if (tokenItem.length == 2) fbTokens.put(tokenItem[0], tokenItem[1]);
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Mirrors retrieveFBToken for surveyTokens and their file or preference.
	 */
	private void retrieveSurveyToken()
	{
		try
		{			
			surveyTokens.clear();
			
			Boolean isSDPresent = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
			String data = "";
			 
			if (isSDPresent) 
			{
				File filesDir = getFilesDir();
				File myFile = new File(filesDir, getResources().getString(R.string.survey_filename));
				  
				try 
				{
					if (!myFile.exists()) myFile.createNewFile();
					 
					FileInputStream fis = new FileInputStream(myFile);
					InputStreamReader isr = new InputStreamReader(fis);
					BufferedReader bufferedReader = new BufferedReader(isr);
					StringBuilder sb = new StringBuilder();
					 
					String line;
					while ((line = bufferedReader.readLine()) != null)
					{
						 sb.append(line);
					}
					data = sb.toString();
					isr.close();
				    bufferedReader.close();
				    fis.close();
				} 
				catch (Exception e) { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); }
			}
			else
			{
				SharedPreferences myPreference = 
			    		PreferenceManager.getDefaultSharedPreferences(this);
				data = myPreference.getString(getResources().getString(R.string.survey_preference), "");
			}
		    
		    String[]tokenGroup = data.split("<zeno>"); 
		    
		    for (int i = 0; i < tokenGroup.length; i++) 
			{
				String[]tokenItem = tokenGroup[i].split("-(?=[^-]*$)");
				if (tokenItem.length == 2) surveyTokens.put(tokenItem[0], tokenItem[1]);
			}
		}
		catch (Exception e) {e.printStackTrace();}
	}
	
	private void updatePreference()
	{
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to 1 when no option was saved.
		option = myPreference.getInt("option", 1);
	}
	
	private void getLikeState()
	{
		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		like = myPreference.getBoolean("like", false);
	}
	
	public void makeFavorite(View v)
	{
		ToggleButton favoriteButton = (ToggleButton) v;
		if (favoriteButton.isChecked()) like = true;
		else like = false;
		editor.putBoolean("like", like);
		editor.commit();
	}
	
	/**
	 * Logs a base64 SHA-1 digest of each signing certificate of the named package. A missing
	 * package is only printed.
	 */
	void logKeyHash() 
    {
        try 
        {
            PackageInfo info = getPackageManager().getPackageInfo(
                    "org.bratebex.ruftaradio", 
                    PackageManager.GET_SIGNATURES);
            
            for (Signature signature : info.signatures) 
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("KeyHash:",Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
            
        } 
        catch (PackageManager.NameNotFoundException e) 
        {
            e.printStackTrace();
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
		}
    }
	 /** Called when the activity is first created. */
    @Override protected void onCreate(Bundle savedInstanceState) 
    {
        // Opens the Login screen on top at once, then builds this screen beneath it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        main = this;
        
        Intent i = new Intent(this, Login.class);
		startActivity(i);
        
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();
        
        showInfo(false);
        
        initAudioSettings();
        
        System.out.println("Starting service");
        serviceIntent = new Intent(this, PJSUAService.class);
	    // The bind is asynchronous, so pjsuaService is null until onServiceConnected runs. Calls
	    // on it before then throw into the callers' catch blocks.
	    bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
	    System.out.println("Service binded");

	    ui = new Handler();
	    
        View infoPanel = findViewById(R.id.info_panel);
        // swiping down on the info panel closes it
        infoPanel.setOnTouchListener(new View.OnTouchListener() 
		{    
		    public boolean onTouch(View arg0, MotionEvent event) 
		    {
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
				        y1 = event.getY();
				        break;
				        
				    case MotionEvent.ACTION_UP:
				        y2 = event.getY();
				        float deltaY = y2 - y1;
				        if (y2 > y1 && Math.abs(deltaY) > MIN_DISTANCE) 
				        {
				            showInfo(false);
				        }
				break;
			}
			return true;
		   }
		});
        
        chronometer = (Chronometer) findViewById(R.id.timer);
        
        // Saved tokens, option and favorite state are loaded before the views that show them are
        // set up.
        retrieveSurveyToken();
        retrieveFBToken();
        updatePreference();
        getLikeState();
        
        ToggleButton favoriteButton = (ToggleButton) findViewById(R.id.favorite);
		favoriteButton.setChecked(like);
        
        this.didNo = getResources().getString(R.string.did);
        
        this.serverAdd = getResources().getString(R.string.server);
        
        this.directNo = getResources().getString(R.string.phoneno);
        // sipURL is "sip:" + DID + "@" + server, all from string resources; makeCall builds it
        // again the same way.
        this.sipURL = "sip:" + didNo + "@" + serverAdd;
        
        //LOAD STRING
        this.lang = PreferenceManager.getDefaultSharedPreferences(this).getString("language", "default choice");
		updateLanguage(lang);
        
        // Starts the first API poll on a background thread while the rest of the screen is built.
        fetchData();
        
        this.loadDialog = new TransparentProgressDialog(this);
        
        TextView caption1 = (TextView)findViewById(R.id.caption1);
        caption1.setOnTouchListener(new View.OnTouchListener() 
		{
			private volatile boolean  pressed;
			public boolean onTouch(View v, MotionEvent event) 
			{
				final HorizontalScrollView captionScroll = (HorizontalScrollView) findViewById(R.id.caption_scroll);
				boolean consumed = true;
			    // Each event but a move resets pressed. The background thread that the down event
			    // starts has the caption scrolled 1 px every 20 ms until an up event posts
			    // pressed = false.
			    if (event.getAction() != MotionEvent.ACTION_MOVE) pressed = false;
			    
			    switch (event.getAction()) 
				{
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_DOWN:
						// Posting to the scroll view sets pressed on the UI thread after this
						// event has been handled, then a worker thread drives the scrolling.
						captionScroll.post(new Runnable() 
				        {
							
					        @Override
					        public void run() 
				        	{
					            pressed = true;
					            new Thread(new Runnable() 
					            {
					                @Override
					                public void run() {
					                	while(pressed) 
					                    {
							                try 
						                    {
							                    Thread.sleep(20);
							                    captionScroll.post(new Runnable() 
							                    {
							                    	@Override public void run() { captionScroll.smoothScrollBy(1, 0); }
							                    });
						                    }
						                    catch(InterruptedException ex) {
						                        ex.printStackTrace();
				                    
						                    }
						                }
					                }
					            }).start();
					        }
					    });
						break;
				    case MotionEvent.ACTION_UP:
				    	// Stopping and rewinding also go through the UI queue, so they run after
				    	// any scroll steps already posted.
				    	captionScroll.post(new Runnable() 
				        {
							@Override
					        public void run() 
					        {
						        try 
						        {
						            pressed = false;
						            captionScroll.smoothScrollTo(0, 0);
						        }
						        catch (Exception e) {}
						    }
				        });
					    break;
				    default:
				    	consumed=false;
				        break;
			    }
			    return consumed;
			}
		});
        
        // Same press-to-scroll behavior as the caption, applied to the title field that
        // updateLanguage set.
        title.setOnTouchListener(new View.OnTouchListener() 
		{
			private volatile boolean  pressed;
			public boolean onTouch(View v, MotionEvent event) 
			{
				final HorizontalScrollView titleScroll = (HorizontalScrollView) findViewById(R.id.title_scroll);
				boolean consumed = true;
			    if (event.getAction() != MotionEvent.ACTION_MOVE) pressed = false;
			    
			    switch (event.getAction()) 
				{
					case MotionEvent.ACTION_MOVE:
						break;
					case MotionEvent.ACTION_DOWN:
					     titleScroll.post(new Runnable() 
				        {
							
					        @Override
					        public void run() 
					        {
					            pressed = true;
					            new Thread(new Runnable() 
					            {
					                @Override
					                public void run() 
					                {
					                	while(pressed) 
					                    {
							                try 
						                    {
							                    Thread.sleep(20);
							                    titleScroll.post(new Runnable() 
							                    {
							                    	@Override public void run() { titleScroll.smoothScrollBy(1, 0); }
							                    });
						                    }
						                    catch(InterruptedException ex) {
						                        ex.printStackTrace();
				                    
						                    }
						                }
					                }
					            }).start();
					        }
					    });
						break;
				    case MotionEvent.ACTION_UP:
				    	titleScroll.post(new Runnable() 
				         {
					         @Override
					         public void run() 
					         {
					        	 try 
					        	 {
					            pressed = false;
					            titleScroll.smoothScrollTo(0, 0);
					        	 }
					        	 catch (Exception e) {}
				         	}
				         });
					    break;
				    default:
				    	consumed=false;
				        break;
			    }
			    return consumed;
			}
		});
        
        loadingImage = (ImageView)findViewById(R.id.loadimage);
        stationBG = (ImageView) findViewById(R.id.station_logo);
        caption = (TextView) findViewById(R.id.caption1);
        speakToHost = findViewById(R.id.speaktohost);
        speaktohostLabel = (TextView) findViewById(R.id.speaktohost_label);
        volumeControl = findViewById(R.id.volume_control);
        queuePanel = findViewById(R.id.queue_panel);
        onairPanel = findViewById(R.id.onair_panel);
        onairgridPanel = findViewById(R.id.onairgrid_panel);
        TextView queueTxt = (TextView)findViewById(R.id.queue_text);
        Button queueBtn = (Button)findViewById(R.id.queue_btn);
        
        TextView onairTxt = (TextView)findViewById(R.id.onair_text);
        Button onairBtn = (Button)findViewById(R.id.onair_btn);
        
        // The typeface is read from assets once and shared by the queue and on-air labels and
        // buttons.
        Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/ClearSans-Regular.ttf");
        queueTxt.setTypeface(custom_font);
        queueBtn.setTypeface(custom_font); 
        
        onairTxt.setTypeface(custom_font);
        onairBtn.setTypeface(custom_font); 
       
        // A dialog with no title and a transparent background, showing the off-air layout;
        // endOnAir shows it. A tap anywhere on the layout closes it.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	     
	    dialog.setContentView(R.layout.off_air2);
	    View offGrid2 = dialog.findViewById(R.id.off_air2);
	    offGrid2.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v) 
	    	{
				dialog.dismiss();
			}
		});
	    
	    // Returning true for every key means back dismisses the dialog and all other keys are
	    // swallowed while it shows.
	    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
	    {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK) 
				{
					dialog.dismiss();
				}
				return true;
			}
		});
	    
	    // Built the same way as the off-air dialog, with the on-air layout.
	    onairDialog = new Dialog(this);
	    onairDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    onairDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
	     
	    onairDialog.setContentView(R.layout.onair);
	    View onair = onairDialog.findViewById(R.id.onair);
	    onair.setOnClickListener(new View.OnClickListener() 
		{
	    	public void onClick(View v) 
	    	{
	    		onairDialog.dismiss();
			}
		});
	    
	    onairDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
	    {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK) 
				{
					dialog.dismiss();
				}
				return true;
			}
		});
	    
        // speakToHostFlag is still false here, so the panel starts in its inactive look until the
        // API answers.
        initialSpeakToHost();
        
        // Shows the cached background and caption at once, before fetchData brings fresh ones.
        getImageBitmap(this,"background");
        
        animLabel = (TextView) findViewById(R.id.loadlabel);
        // One full turn about the image's center every 3 s, at constant speed and with no end;
        // runLoading attaches it to the loading image.
        this.anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, 
        					Animation.RELATIVE_TO_SELF, 0.5f);
        this.anim.setInterpolator(new LinearInterpolator());
        this.anim.setRepeatCount(Animation.INFINITE);
        this.anim.setDuration(3000);
        
        // permitAll lifts StrictMode checks on the UI thread, where checkFBTokenValidity and
        // sendInfoToAPI make blocking HTTP calls when called from there.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy); 
        
        mSettingsContentObserver = new SettingsContentObserver( this,new Handler() );
        // Watches every system setting, descendants included, so volume changes reach
        // madeAdjustment.
        this.getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver );
        logKeyHash();    
    }
    
    /**
     * Turns the voice-call volume step into a level that is passed to adjustTxLevel each time a
     * system setting changes.
     */
    public class SettingsContentObserver extends ContentObserver 
    {
    	Context context;
    	 AudioManager audio;
    	
         public SettingsContentObserver(Context c, Handler handler) 
         {
             super(handler);
             context = c;
             audio= (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
             initValue();
             madeAdjustment();
         }

         @Override
         public boolean deliverSelfNotifications() {
             return super.deliverSelfNotifications();
         }

         @Override
         public void onChange(boolean selfChange) {
             super.onChange(selfChange);
             madeAdjustment();
         }
         
         private int getMax() 
         {
     			return audio.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);	
         }
         
         float[] value;
         static final float MIN = 0.1f , HIGHMID = 1.1f , LOWMID = 1.f , MAX = 2.5f; 
         
         /**
          * With a maximum of 5 steps the increment is 1/4, giving 0.25, 0.5, 0.75, 1.0 and 1.25;
          * the table starts at one increment and does not start at zero.
          */
         private void initValue() 
 		{
 			int max = getMax();
 			value = new float[max];
 			float inc = 1f / (max - 1);
 			float curVal = inc;
 			for (int i = 0 ; i < value.length; i++) 
 			{
 				value[i] = curVal;
 				curVal += inc;
 			}
 		}
 		
 		public void madeAdjustment()
 		{
 			try 
 			{
 				int currentVolume = audio.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
 				
 				// Step n uses value[n-1], so step 5 of 5 gives 1.25. This is skipped while
 				// MyCall.am is null, and a step of 0 ends in the catch with nothing changed.
 				if (MyCall.am != null && currentVolume <= value.length) 
 				{
	 				MyCall.am.adjustTxLevel(value[currentVolume-1]);
 				}
 			} 
 			catch (Exception ex) {}
 		}
    }
    
    /**
     * Takes the service object from the local binder once the bind from onCreate completes.
     */
    private ServiceConnection mConnection = new ServiceConnection() 
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			try 
			{
				System.out.println("on service....");
				
				// called when the connection is made
				PJSUAService.LocalBinder binder = (PJSUAService.LocalBinder) service;
				pjsuaService = binder.getService();
				
				if (pjsuaService == null) 
				{
					System.out.println("pjsua service not started");
					// With no service instance, the saved elapsed time is reset to 0.
					editor.putLong("elapsedTime", 0);
					editor.commit();
				}
			} 
			catch (Exception e) { e.printStackTrace(); }
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {}
	};
	
	/**
	 * Decodes the private file with the given name, if any, into the station image and restores
	 * the caption saved under "metadata". It returns the "station_bg" preference ("default" if
	 * unset), or null only when an error escapes.
	 */
	public String getImageBitmap(Context context, String name) 
	{
		try 
		{
			background = null;
			SharedPreferences mySharedPreference = PreferenceManager.getDefaultSharedPreferences(this);
			  
			try 
			{
				FileInputStream fis = context.openFileInput(name);
				background = BitmapFactory.decodeStream(fis);
				fis.close();
			} 
			catch (Exception e) {}
			
			if (background != null) stationBG.setImageBitmap(background);
			if (!mySharedPreference.getString("metadata", "").isEmpty())
			{
				caption.setText(mySharedPreference.getString("metadata", ""));
			}
			
			return mySharedPreference.getString("station_bg", "default");
		} 
		catch (Exception e) {}
		
		return null;
	}
    
	public int dpToPx(int dp)
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics(); 
		// The scale is the display density (its dpi over 160). For example, 320 dpi maps 10 dp
		// to 20 px.
		return  Math.round(dp * displayMetrics.density); 
	}
	
	public void showInfo(View info)
	{
		showInfo(true);
	}
	
	public void closeInfo(View info)
	{
		showInfo(false);
	}
	
	/**
	 * fetchData fills these on a background thread and its UI runnable reads them; they keep the
	 * last values when a later poll lacks a field.
	 */
	public String imgURL = "";
	public String msg = "", captionStr = "" , infoStr = "" , titleStr = "";
    
	/**
	 * The endpoint is the API link resource with the DID appended.
	 */
	private String getAPILink()
    {
    	String apiLink = getResources().getString(R.string.api_link);
    	String callDID = getResources().getString(R.string.did);
    	
    	return apiLink + callDID;
    }
    
    @SuppressWarnings("unused")
	private String getAPILink2()
    {
    	String apiLink = getResources().getString(R.string.api_link2);
    	String callDID = getResources().getString(R.string.did);
    	
    	return apiLink + callDID;
    }
    
    /**
     * networkCheckFlag stops a second run from starting while one is in flight. Every exception in
     * doInBackground is caught, so the reset at its end is always reached.
     */
    public void fetchUpdate()
    {
    	if (networkCheckFlag) return;
    	
    	networkCheckFlag = true;
    	
    	new AsyncTask<Object, Object, Object>() 
		{
			private String infoStr = "", titleStr = "" , captionStr = "";
			@Override
			protected Object doInBackground(Object... arg0) 
			{
				try 
				{
					String rawData = GET(getAPILink());
					if (rawData != null && !rawData.isEmpty())
					{
						try 
						{
							// Expected shape: station.channels[0].content, holding onair.active,
							// onair.message, info and title. If onair is missing, none of the four
							// values are set.
							JSONObject jsonObject = new JSONObject(rawData).getJSONObject("station");
							JSONArray jsonArray = jsonObject.getJSONArray("channels");
							
							JSONObject channel = jsonArray.getJSONObject(0);
							JSONObject content = channel.getJSONObject("content");
							
							try
							{
								JSONObject onair = content.getJSONObject("onair");
								String active = onair.getString("active");
								// Only the text "0" turns speak-to-host off; any other value,
								// including an empty one, turns it on.
								speakToHostFlag = !active.equals("0");
								captionStr = onair.getString("message");
								infoStr = content.getString("info");
								titleStr = content.getString("title");
							} 
							catch (JSONException e) {e.printStackTrace();}
						} 
						catch (JSONException e) { e.printStackTrace(); }
					}
				}
				catch (Exception e1) {e1.printStackTrace();}
				try
				{
					runOnUiThread(new Runnable() 
			        {
						public void run()
						{
							try 
							{
								initialSpeakToHost();
								
								// getString returns the text "null" for a JSON null, so that value
								// counts as missing just like an empty one.
								if (!titleStr.isEmpty() && !titleStr.trim().equalsIgnoreCase("null"))
								{
									title.setText(titleStr);
									// saveStationName saves the activity's titleStr, hidden here by the task's own.
									MainActivity.this.titleStr = titleStr;
									saveStationName();
								}
								 
								if ((!captionStr.isEmpty()) && !captionStr.trim().equalsIgnoreCase("null"))
								{
									caption1.setText(captionStr);
								}
								else 
								{
									// With no caption from the API, the caption is built from two
									// string resources around the title now shown.
									caption1.setText(getResources().getString(R.string.metadata_p1) + 
												" " + title.getText() + " " + 
												getResources().getString(R.string.metadata_p2));
								}
							
								System.out.println("INFO STR: " + infoStr);
								if (!infoStr.isEmpty() && !infoStr.trim().equalsIgnoreCase("null")) 
								{
									infoPanel.setText(infoStr);
								}
								
							}
							catch (Exception e) {e.printStackTrace();}
			        	}
			        });
				} catch (Exception e) {e.printStackTrace();}
				
		        networkCheckFlag = false;
				return null;
			}
		}.execute(null, null, null);
	}
    
    public void fetchServer()
    {
    	new AsyncTask<Object, Object, Object>() 
		{
			private String msg = "";
			@Override
			protected Object doInBackground(Object... arg0) 
			{
				return msg;
			}
		}.execute(null, null, null);
    }
    
    /**
     * Polls the same endpoint as fetchUpdate, but writes the activity's own fields and also reads
     * player.backgroundUrl. It has no overlap guard, so networkCheck starts a new task on every
     * tick while playing.
     */
    public void fetchData()
    {
    	new AsyncTask<Object, Object, Object>() 
		{
			@Override
			protected Object doInBackground(Object... arg0) 
			{
				try 
				{
					String rawData = GET(getAPILink());
					if (rawData != null && !rawData.isEmpty())
					{
						// A missing "station" key throws outside the inner tries and lands in the
						// outer catch, which logs the Flurry error event.
						JSONObject jsonObject = new JSONObject(rawData).getJSONObject("station");
						try 
						{
							JSONArray jsonArray = jsonObject.getJSONArray("channels");
							try 
							{
								JSONObject content = jsonArray.getJSONObject(0).getJSONObject("content");
								try
								{
									JSONObject onair = content.getJSONObject("onair");
									String active = onair.getString("active");
									speakToHostFlag = !active.equals("0");
									captionStr = onair.getString("message");
									infoStr = content.getString("info");
									titleStr = content.getString("title");
								} 
								catch (JSONException e) {e.printStackTrace();}
								
								try 
								{
									JSONObject player = content.getJSONObject("player");
									imgURL = player.getString("backgroundUrl");
								} 
								catch (JSONException e) { e.printStackTrace(); }
							} 
							catch (JSONException e) {e.printStackTrace();}
						} 
						catch (JSONException e) { e.printStackTrace(); }
					}
				}
				catch (Exception e1) 
				{
					e1.printStackTrace();
					FlurryAgent.logEvent("ERROR IN LOADING DATA");
				}
				
				try
				{  
					runOnUiThread(new Runnable() 
				     {
				        public void run()
				        {
				        	try 
				        	{
				        		initialSpeakToHost(); 
				        		
				        		if (!titleStr.isEmpty() && !titleStr.trim().equalsIgnoreCase("null"))
								{
									title.setText(titleStr);
									saveStationName();
								}
								 
								if ((!captionStr.isEmpty()) && !captionStr.trim().equalsIgnoreCase("null"))
								{
									caption1.setText(captionStr);
								}
								else 
								{
									caption1.setText(getResources().getString(R.string.metadata_p1) + 
												" " + title.getText() + " " + 
												getResources().getString(R.string.metadata_p2));
								}
								
				        		if (!infoStr.isEmpty() && !infoStr.trim().equalsIgnoreCase("null")) 
								{
									infoPanel.setText(infoStr);
								}
				        		
					    		if (imgURL != null && !imgURL.isEmpty()) 
					    		{
					    			// The loader gets the image view, the caption and the value
					    			// from getImageBitmap, which also reloads the cached file
					    			// first.
					    			ImageLoadTask imageLoadTask = 
					    					new ImageLoadTask(MainActivity.this, imgURL, stationBG , caption, 
					    							getImageBitmap(MainActivity.this, "background"));
									imageLoadTask.execute(new Void[] { null, null });
								}

				        	}
				        	catch (Exception e) {e.printStackTrace();}
				        }
				    });
					
					
				} 
				catch (Exception e) {e.printStackTrace();}
				
				return msg;
			}
		}.execute(null, null, null);
    }
	
    /**
     * Posts to the UI thread, so it can be called from background tasks and timer threads.
     */
    protected void displayMessage(final String msgs) 
    {
        runOnUiThread(new Runnable() 
        {
          public void run() 
          {
        	  Toast mytoast = Toast.makeText(MainActivity.this, msgs, Toast.LENGTH_LONG);
        	  mytoast.setGravity(Gravity.CENTER, 0, 0);
              mytoast.show();
          }
        });
    }
    
    /**
     * Acts only while the API flag, calling and playing are all true. It runs the Facebook check
     * first, ignores its result, and queues the user if logged in or if a survey name is known;
     * otherwise it opens MicNotification.
     */
    public void speaktohost(View v)
    {
    	if (processing) return;
    	
    	//SPEAK TO HOST CLICKED...
    	if (this.speakToHostFlag && this.calling && this.playing)
    	{
    		checkFBTokenValidity();
    		if (!logged)
    		{
    			if (firstname != null && !firstname.isEmpty())
    			{
    				displayQueuePanel();
    			}
    			else
    			{
    				Intent i = new Intent(this, MicNotification.class); 
    			    startActivity(i);
    			}
    		}
    		else displayQueuePanel();
    	}
    	
    }
    
    /**
     * Makes a network call only when a session exists, logged is true and no first name is known.
     * It returns true only when the Graph API reply has success set to true; a false reply, or one
     * it cannot parse, resets the user attributes.
     */
    private boolean checkFBTokenValidity()
    {
    	boolean valid = false;
		
	    Session session = Session.getActiveSession();
		
		if (session != null)
	    {
	    	if (logged)
	    	{
				if (firstname == null || firstname.isEmpty())
				{
					try 
			        {
			        	HttpParams myParams = new BasicHttpParams();
			            HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
			            HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
			            HttpClient httpclient = new DefaultHttpClient(myParams);
				        
				        HttpPost httppost = new HttpPost("https://graph.facebook.com/me?access_token=" + 
				        										session.getAccessToken());
				                
				        // The request blocks the calling thread; a network error only shows a
				        // message and valid stays false.
				        HttpResponse response = httpclient.execute(httppost);
				        String responseBody = EntityUtils.toString(response.getEntity());
				        
				        try
				        {
				        	JSONObject tokenData = new JSONObject(responseBody);
				        	boolean success = tokenData.getBoolean("success");
				        	if (!success)
				        	{
				        		resetBasicAtt();
				        		loadToQueue = false;
				        	}
				        	else valid = true;
				        }
				        catch (Exception e) 
				        {
				        	logged = false;
				        	resetBasicAtt();
				        	loadToQueue = false;
						}
			        
			        }
					catch (Exception ex) {displayMessage(ex.getMessage());}
				}
	    	}
		}
		
		return valid;
    }
    
    /**
     * Every 5 s, after a first 5 s wait, the UI thread checks the link. With the network lost
     * while playing, runLoading(DISCON) stops the call, clears playing and sets curState to
     * DISCON. When the network is back and loading is still true, stopLoading(DISCON) calls
     * makeCall, which starts the call again.
     */
    public void networkCheck()
	{
		final int timeRate = 5000;
		
		try 
		{
			// Each call replaces the Timer, and with it the task of an earlier call, so one check
			// runs per period.
			if (networkCheck != null) networkCheck.cancel();
			networkCheck = new Timer(); 
			networkCheck.scheduleAtFixedRate(new TimerTask() 
			{
				@Override public void run() 
				{
					runOnUiThread(new Runnable() 
					{
						@Override public void run()
						{
							try 
							{
								if ((playing || curState == MainActivity.DISCON) && !checkPause)
								{
									if (NetworkUtility.isNetworkAvailable(MainActivity.this))
						            {
										if (loading)
										{
											stopLoading(MainActivity.DISCON);
										}
						            }
						            else 
						            {
						            	if (playing) runLoading(getResources().getString(R.string.reconnect), MainActivity.DISCON);
						            }
								}
								// The station info is refreshed on each tick only while playing.
								if (playing) fetchData();
							} 
							catch (Exception e) {}
						}
					});
				}
			}, timeRate, timeRate);
		}
		catch (Exception ex) {}
	}
    
    /**
     * Cancels any earlier hold timer and, while calling, schedules a new one. The UI step at the
     * end of each tick calls reconnect again, so while playing, each timer fires only once before
     * it is replaced.
     */
    public void reconnect()
	{
    	try
    	{
    		if (timer1 != null) 
    		{
    			timer1.cancel();
    			timer1.purge();
    		}
    		if (calling)
    		{
    			// 14 × 60 × 1000 = 840,000 ms while playing; 60,000 ms otherwise.
    			int period = playing ? 14 * 60 * 1000 : 60 * 1000;
    			(timer1 = new Timer()).scheduleAtFixedRate(new TimerTask() 
    			{
    				@Override public void run() 
    				{
    					try 
    					{
    						if (playing)
    						{
    							// put the call on hold, then take it off hold again
    							int onHoldCount = 20;
		    				    			
		    				    		// Retries the hold up to 21 times (counts 20 down to 0),
		    				    		// 200 ms apart, until onhold() returns 0. The waits run
		    				    		// here on the timer's thread and each try on the UI thread,
		    				    		// so the screen is never blocked.
		    				    		while (onHoldCount-- >= 0 && holdStep(true) != 0)
										{
											try {Thread.sleep(200);} catch (Exception ex) {}
										}
		    				    		
		    				    		// Then tries the unhold once a second, stopping on the
		    				    		// first 0. The do/while makes at most 11 attempts.
		    				    		int unholdCount = 10;
		    				    		do
								    		{
								    			try {Thread.sleep(1000);} catch (Exception ex) {}
								    			if (holdStep(false) == 0) break;
								    		} 
		    				    		while (unholdCount-- > 0);
    						}
    					}
    					catch (Exception e) {}
    					runOnUiThread(new Runnable() 
    					{
    						@Override public void run()
    						{
    							try 
    							{
    								// If play stopped during the hold cycle, the call is stopped
    								// and calling is cleared, so no further timer is scheduled.
    								if (playing)
    								{
		    				    		if (!audioManager.isWiredHeadsetOn() && !audioManager.isSpeakerphoneOn())
		 	                	   		{
		 	                	   				audioManager.setSpeakerphoneOn(true);
		 	                	   		}
		    				    		reconnect();
    								}
    								else 
    								{
    									pjsuaService.stop();
    									displayVolumeControl();
    									calling = false;
    								}
    							} 
    							catch (Exception e) {}   
    						}
    					});
    				}
    			}, period, period);
    		}	
    	} 
    	catch (Exception e) {e.printStackTrace();}
	}
    
    /** Runs one hold (or unhold) try on the UI thread, where the SIP calls are made, and waits for its result. */
    private int holdStep(final boolean hold) throws Exception
    {
    	// get() blocks the timer thread until the UI thread has run the step. An exception from
    	// onhold or unhold comes back wrapped and ends the loop through the caller's catch.
    	FutureTask<Integer> step = new FutureTask<Integer>(new Callable<Integer>() 
    	{
    		@Override public Integer call() { return hold ? pjsuaService.onhold() : pjsuaService.unhold(); }
    	});
    	runOnUiThread(step);
    	return step.get();
    }
    
    /**
     * The picker passes true to request a voice call. Because onActivityResult has already cleared
     * showListeningMethod, makeVoiceCall then dials and does not reopen the picker.
     */
    public void makeCall(boolean status) 
    {
    	if (status) 
		{
			Button voicecall = (Button)findViewById(R.id.voicecall);
			makeVoiceCall(voicecall);
		}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	 super.onActivityResult(requestCode, resultCode, data);
    	 // Any result, even a cancel, stops the picker from showing again.
    	 showListeningMethod = false;
    	 
    	 if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE && this.option != 3) 
    	 {
    		if (data.hasExtra("result")) 
    		{
            	Bundle resultBundle = data.getExtras();
            	boolean status = resultBundle.getBoolean("result");
            	makeCall(status);
    		}
    	 }
    }
    
    //STATUS -> 0 FOR DISCONNECTED
    //STATUS -> 1 FOR LOADING
    public void runLoading(final String message, final short action)
    {
    	try
    	{
    		// curState is set at once on the calling thread, while the overlay appears through a 1
    		// ms post on the UI handler.
    		curState = action;
    		runOnUiThread(new Runnable() 
        	{
    			public void run() 
    			{
    				try
    				{
    					ui.postDelayed(new Runnable() 
    					{
    			            public void run() 
    			            {
    			            	try
			    				{
				    				findViewById(R.id.station_loading).setVisibility(View.VISIBLE);
				    				animLabel.setText(message);
				    				loadingImage.requestLayout();
			    					loadingImage.setAnimation(anim);
			    					loadingImage.startAnimation(anim);
			    				}
			    				catch (Exception ex) {}
    			            }
    			     }, 1);
    				}
    				catch (Exception e) {e.printStackTrace();}	
    			}
	        });
    		loading = true;
    		
    		// A DISCON overlay also ends the call and saves the elapsed time; this variant leaves
    		// processing unchanged.
    		if (action == MainActivity.DISCON)
    		{
    			pjsuaService.stop();
    			displayVolumeControl();
    			
    			playing = false;
    			calling = false;
    			
    			pjsuaService.setTimerValue(chronometer.getBase());
    			editor.putLong("elapsedTime", Math.abs((chronometer.getBase() - SystemClock.elapsedRealtime()) / 1000));
    		    editor.commit(); 
    			
    			chronometer.stop();
    		}
    	}
    	catch (Exception ex) {}
    }
    
 	/**
 	 * Shows the overlay and sets processing, leaving loading and curState unchanged.
 	 */
 	public void runLoading(final String message)
 	{
 		processing = true;
 		runOnUiThread(new Runnable() 
     	{
 			public void run() 
 			{
 				try
 				{
 					ui.postDelayed(new Runnable() 
 					{
 			            public void run() 
 			            {
 			            	try
				    		{
 			            		findViewById(R.id.station_loading).setVisibility(View.VISIBLE);
				    			animLabel.setText(message);
				    			loadingImage.requestLayout();
						    	loadingImage.setAnimation(anim);
						    	loadingImage.startAnimation(anim);
				    		}
 			            	catch (Exception ex) {}
 			            }
 			     }, 1);
 				}
 				catch (Exception e) {e.printStackTrace();}	
 			}
     	});
 	}
    
    //STATUS -> 0 FOR DISCONNECTED
    //STATUS -> 1 FOR LOADING
    public void stopLoading(final short action)
    {
    	// Hides the overlay and resets to NONE. With DISCON it calls makeCall on the play button;
    	// playing is false by then, so the call starts again. processing is cleared first so that
    	// makeCall does not return early.
    	try 
    	{
    		processing = false;
    		loadingImage.clearAnimation();
    		main.findViewById(R.id.station_loading).setVisibility(View.GONE);
    		curState = MainActivity.NONE;
    		
    		if (action == MainActivity.DISCON)
    		{
    			View play = findViewById(R.id.playbutton);
    			makeCall(play);
	    	}
		} 
    	catch (Exception e) {}
    }
    
    public void displayQueuePanel()
    {
    	if (calling && playing)
    	{
    		queued = true;
	    	// Sends DTMF digit "5" through the service to join the queue, then shows only the
	    	// queue panel.
	    	pjsuaService.dtmfCall("5");
	    	
	    	speakToHost.setVisibility(View.INVISIBLE);
			volumeControl.setVisibility(View.INVISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.VISIBLE);
			onairgridPanel.setVisibility(View.INVISIBLE);
			
			processing = false;
    	}
    	else cancelQueue(null);
    }
    
    /**
     * Clears queued and puts speak-to-host back to its inactive look, hiding the queue and on-air
     * panels.
     */
    public void displayVolumeControl()
    {
    	try 
    	{
    		queued = false;
    		speakToHost.setVisibility(View.VISIBLE);
    		speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
    		speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
    		speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
    		
    		queuePanel.setVisibility(View.INVISIBLE);
    		onairPanel.setVisibility(View.INVISIBLE);
        	onairgridPanel.setVisibility(View.INVISIBLE);
    	} 
    	catch (Exception ex) {}
    }
    
    public void cancelQueue(View v)
    {
    	queued = false;

    	this.onair = false;
    	
    	// With speak-to-host on, the active look returns and restart() stops a running call; with
    	// it off, only the inactive look is shown.
    	if (speakToHostFlag)
    	{
    		speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
    		speaktohostLabel.setBackgroundResource(R.color.s2h_active);
    		speaktohostLabel.setText(getResources().getString(R.string.speaktohost));
    		
			speakToHost.setVisibility(View.VISIBLE);
	    	volumeControl.setVisibility(View.INVISIBLE);
	    	queuePanel.setVisibility(View.INVISIBLE);
	    	onairPanel.setVisibility(View.INVISIBLE);
	    	onairgridPanel.setVisibility(View.INVISIBLE);
	    	
	    	restart();
    	}
    	else
    	{
			speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
			speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
			speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
			
	    	speakToHost.setVisibility(View.VISIBLE);
	    	volumeControl.setVisibility(View.INVISIBLE);
	    	queuePanel.setVisibility(View.INVISIBLE);
	    	onairPanel.setVisibility(View.INVISIBLE);
	    	onairgridPanel.setVisibility(View.INVISIBLE);
    	}
    }
    
    public void displayOnAir(View v)
    {
    	playAudio();
    	
    	// The notification sound plays before the grid is shown and the toast is posted.
    	displayOnAirGrid(v);
    	displayMessage("You're On Air with the host.");
    	
    }
    
    public void playAudio()
    {
    	// Each play creates a new player and releases it when the sound ends.
    	MediaPlayer mPlayer= MediaPlayer.create(MainActivity.this, R.raw.notif_audio);
    	mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
    	{
    	    @Override
    	    public void onCompletion(MediaPlayer mp) 
    	    {
    	        mp.release();
    	    }

		});
		mPlayer.start();
    }
    
    /**
     * Leaves the air: clears the queue and on-air flags, restores the active speak-to-host look
     * and stops the running call through restart().
     */
    public void hangupOnAir(View v)
    {
    	playAudio();
    	queued = false;
    	this.onair = false;
    	displayMessage("You are no longer on air");
    	
    	this.onairPanel.setVisibility(View.INVISIBLE);
    	
    	speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
		speaktohostLabel.setText(getResources().getString(R.string.speaktohost));
		speaktohostLabel.setBackgroundResource(R.color.s2h_active);
    	
    	speakToHost.setVisibility(View.VISIBLE);
    	volumeControl.setVisibility(View.INVISIBLE);
    	queuePanel.setVisibility(View.INVISIBLE);
    	onairgridPanel.setVisibility(View.INVISIBLE);
    	
    	restart();
    }
    
    public void endOnAir(View v)
    {
    	cancelQueue(null);
    	dialog.show();
    }
    
	public void displayOnAirGrid(View v)
	{
		// Shows only the on-air grid and moves the state from queued to on air. Outside a live
		// call it cancels instead.
		if (calling && playing)
    	{
			onairgridPanel.setVisibility(View.VISIBLE);
			onairPanel.setVisibility(View.INVISIBLE);
			
			speakToHost.setVisibility(View.INVISIBLE);
			volumeControl.setVisibility(View.INVISIBLE);
			queuePanel.setVisibility(View.INVISIBLE);
			
			this.queued = false;
	    	this.onair = true;
    	}
    	else cancelQueue(null);
	}
    
    public void initialSpeakToHost()
    {
    	// While queued or on air, polls leave the panels alone, so a refresh does not hide the
    	// queue or on-air view.
    	if (queued || onair) return;
    	
    	if (this.speakToHostFlag)
    	{
    		if (this.calling && this.playing) 
    		{
    			speakToHost.setBackgroundResource(R.drawable.speaktohost_bg);
    			speaktohostLabel.setBackgroundResource(R.color.s2h_active);
    			speaktohostLabel.setText(getResources().getString(R.string.speaktohost));
    		}
    		else 
    		{
        		speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
        		speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
        		speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
    		}
    		
			speakToHost.setVisibility(View.VISIBLE);
	    	volumeControl.setVisibility(View.INVISIBLE);
	    	queuePanel.setVisibility(View.INVISIBLE);
	    	onairPanel.setVisibility(View.INVISIBLE);
	    	onairgridPanel.setVisibility(View.INVISIBLE);
    	}
    	else 
    	{
    		volumeControl.setVisibility(View.INVISIBLE);
    		speakToHost.setBackgroundResource(R.drawable.speaktohost_bg0);
    		speaktohostLabel.setBackgroundResource(R.color.s2h_inactive);
    		speaktohostLabel.setText(getResources().getString(R.string.notspeaktohost));
	    	queuePanel.setVisibility(View.INVISIBLE);
	    	onairPanel.setVisibility(View.INVISIBLE);
	    	onairgridPanel.setVisibility(View.INVISIBLE);
    	}
    }
    
    public void restart()
    {
    	// Sets restarting, then stops the service, but only during a live call; restart2 plays
    	// sipURL again through the service.
    	if (calling && playing) 
    	{
    		restarting = true;
    		pjsuaService.stop();
    	}
    }
    
    public void restart2()
    {
    	pjsuaService.play(sipURL);
    }
    
    /**
     * Shows the overlay and posts the survey through sendInfoToAPI on the calling thread. A name
     * seen before reuses its token, and the cookie becomes that token plus "|": {A: t1} gives
     * token "t1" and cookie "t1|".
     */
    public void sendSurveyData(String firstname)
    {
    	try
    	{
        	resetBasicAtt();
        	
        	main.runLoading("Sending user data.");
        	if (firstname != null)
        	{
        		if (surveyTokens.get(firstname) != null)
        		{
    				listenerToken = surveyTokens.get(firstname);
        			cookie = surveyTokens.get(firstname) + "|";
        		}
        		
        		JSONObject userSurvey = new JSONObject();
    			userSurvey.put("firstName", firstname);
    		    userSurvey.put("lastName", "");
    		    userSurvey.put("email", "");
    		    userSurvey.put("zip", "");
    		        
    		    JSONObject survey = new JSONObject();
    		    survey.put("survey", userSurvey);
    		    // The cookie goes out only when there is one, so a first-time user is sent without
    		    // persistenceCookie.
    		    if (cookie != null && !cookie.isEmpty()) survey.put("persistenceCookie", cookie);
    		    
    		    sendInfoToAPI(survey , false);
        	}
    	}
    	catch (Exception ex) {resetSurveyAtts();}
    }
    
    /**
     * Same flow as sendSurveyData, for a Facebook login keyed by the user id; nothing is sent when
     * the token or the id is null.
     */
    public void sendFBAccessToken(String accessToken, String userID)
    {
    	try
    	{
        	resetBasicAtt();
        	
        	if (accessToken != null && userID != null)
        	{
        		if (fbTokens.get(userID) != null)
        		{
    				listenerToken = fbTokens.get(userID);
        			cookie = fbTokens.get(userID) + "|";
        		}
        		
        		JSONObject facebooklogin = new JSONObject();
        		facebooklogin.put("login", 1);
        		facebooklogin.put("id", userID);
        		facebooklogin.put("accessToken",  accessToken);
        		
        		JSONObject holder = new JSONObject();
        		holder.put("facebook", facebooklogin);
        		if (cookie != null && !cookie.isEmpty()) holder.put("persistenceCookie", cookie);
        		
        		sendInfoToAPI(holder, true);
        	}
    	}
    	catch (Exception ex) {resetFBAtts();}
    }
    
    /**
     * Besides the common reset, it closes the Facebook session and shows the Facebook error text.
     */
    private void resetFBAtts()
    {
    	resetBasicAtt();
		clearGUIStuffs();
		logoutFB();
		displayMessage(getResources().getString(R.string.fb_error));
    }
    
    private void resetSurveyAtts()
    {
    	resetBasicAtt();
    	clearGUIStuffs();
    	sendingSurvey = false;
    	displayMessage(getResources().getString(R.string.survey_error));
    }
    
    /**
     * Login overlay: sets processing and loginLoading. stopLoading() later hides it only while
     * loginLoading is set, so overlays with other causes are left in place.
     */
    public void runLoading()
    {
    	processing = true; loginLoading = true;
    	runLoading(getResources().getString(R.string.sending_fb), MainActivity.LOADING);
    }
    
    public void stopLoading()
    {
    	if (loginLoading) 
    	{
    		stopLoading(MainActivity.LOADING);
    		processing= false; loginLoading = false; loading = false;
    	}
    }
    
    private void resetBasicAtt()
    {
    	listenerToken = null;
		cookie = null;
		firstname = null;
    }
    
    private void clearGUIStuffs()
    {
    	// NONE is not DISCON, so hiding the overlay here never restarts the call.
    	stopLoading(MainActivity.NONE); loadToQueue = false; processing = false;
    }

    private void sendInfoToAPI(JSONObject object, boolean isFB)
    {
    	try 
    	{
    		// The user is marked logged in before the request goes out. Any failure clears the mark
    		// and resets the user's attributes through the catch below.
    		logged = true;
    		
    		String URL = getResources().getString(R.string.api_link3);
    		
            HttpParams myParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
            HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
            HttpClient httpclient = new DefaultHttpClient(myParams);
        	
    		String json = object.toString();
    		
    		HttpPost httppost = new HttpPost(URL);
            httppost.setHeader("Content-type", "application/json");
            
            StringEntity se = new StringEntity(json);  
            se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            
            httppost.setEntity(se);
            HttpResponse response = httpclient.execute(httppost);
            String responseBody = EntityUtils.toString(response.getEntity());
            
            String fbID = "";
            // Computed from the caller's values before the response overwrites them. It is false
            // only when the cookie or the token is an empty string, so both a null (new user) and
            // a reused token pass.
            boolean saveCond = !((cookie != null && cookie.isEmpty()) || 
              		  (listenerToken != null && listenerToken.isEmpty()));
          		      
            // Expected reply: listener.token, listener.location.ip and persistence.cookie. If any
            // is missing, the catch below resets everything.
            JSONObject token = new JSONObject(responseBody);
            JSONObject listener = token.getJSONObject("listener");
            this.listenerToken = listener.getString("token");
            
            JSONObject location = listener.getJSONObject("location");
            this.publicIP = location.getString("ip");
            
            JSONObject persistence = token.getJSONObject("persistence");
            this.cookie = persistence.getString("cookie");
            
            updateListenerToken();
            
            if (saveCond)
            {
            	if (isFB)
            	{
            		// The token map is keyed by the id taken from the request that was sent, not
            		// from the reply.
            		fbID = object.getJSONObject("facebook").getString("id");
            		fbTokens.put(fbID, listenerToken);
            		updateFBToken();
            	}
            	else 
            	{
            		this.firstname = object.getJSONObject("survey").getString("firstName");
            		surveyTokens.put(firstname, listenerToken);
            		updateSurveyToken();
				}
            	
        		if (isFB) saveFBAccount(fbID, listenerToken, cookie, publicIP); 
        		else saveSurveyAccount(firstname, listenerToken, cookie, publicIP);
            }
            
            // Stops the running call, if any, through restart() once the new token is stored.
            main.restart();
    	}
    	catch (Exception e)
    	{
    		logged = false;
    		if (isFB) resetFBAtts();
    		else resetSurveyAtts();
    	}
    }
    
    private void logoutFB()
    {
    	Session session =  Session.getActiveSession();
		// Closes the Facebook session and clears its cached token information, but only when a
		// session is open.
		if (session != null && !session.isClosed()) session.closeAndClearTokenInformation();
    }
    
  	private void fbLogout()
  	{
  		// Posts a logout with the current cookie on a background thread. Only after it succeeds
  		// are the stored Facebook account and the skip flag cleared; errors show a message.
  		new AsyncTask<Void, Void, Void>() 
  		{
  			@Override
  			protected Void doInBackground(Void... param) 
  			{
  				try 
  				{	
  		          JSONObject facebooklogin = new JSONObject();
  		          facebooklogin.put("logout", 1);
  		            
  		          JSONObject holder = new JSONObject();
  		          holder.put("facebook",facebooklogin);
  		          holder.put("persistenceCookie",cookie);
  		          
  		          HttpParams myParams = new BasicHttpParams();
  		          HttpConnectionParams.setConnectionTimeout(myParams, TIME_OUT);
  		          HttpConnectionParams.setSoTimeout(myParams, TIME_OUT);
  		          HttpClient httpclient = new DefaultHttpClient(myParams);
  		            
  		          String json = holder.toString();
  		          HttpPost httppost = new HttpPost(getResources().getString(R.string.api_link3));
  		          
  		          httppost.setHeader("Content-type", "application/json");
  		          
  		          StringEntity se = new StringEntity(json);  
  		          se.setContentEncoding(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
  		          
  		          httppost.setEntity(se);
  		          HttpResponse response = httpclient.execute(httppost);
  		          EntityUtils.toString(response.getEntity());
  				
  				logged = false;
  				deleteFBAccount();
  				
  				saveSkip(false);
				} 
  				catch (Exception e) 
  				{
  					displayMessage("Error " + e.getMessage());
  				}
  				
  				return null;
  			}
  		}.execute(null, null, null);
  	}
  	
  	public void setFBLogout() 
  	{
  		// The flag is cleared before the async logout request completes.
  		logged = false; fbLogout(); runLoading("Disconnecting..."); stopPlayButton();
	}
  	
  	public boolean isUserDataLogged()
  	{
  		return firstname != null && !firstname.isEmpty();
  	}
  	
  	public void logoutUserData()
  	{
  		// Clears the survey login at once, with no request, then stops playback.
  		logged = false; firstname = null; deleteSurveyAccount(); saveSkip(false); stopPlayButton();
  	}
  	
  	public void stopPlayButton()
  	{
  		// Posted to the UI thread, so it can be called from the background logout task.
  		main.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				try
				{
					Button play = (Button) findViewById(R.id.playbutton);
					pjsuaService.stop();
					playing = false;
					
					play.setBackgroundResource(R.drawable.playbutton1);
					displayVolumeControl();
					
					pjsuaService.setTimerValue(chronometer.getBase());
					editor.putLong("elapsedTime", Math.abs((chronometer.getBase() - SystemClock.elapsedRealtime()) / 1000));
				    editor.commit();
					
					chronometer.stop();
				}catch (Exception e) {}
				
			}
		});
  	}	
  	
  	/**
  	 * The "token", "cookie" and "publicIP" keys are shared with the survey account, so saving
  	 * either account overwrites the other's values.
  	 */
  	private void saveFBAccount(String fbID, String listenerToken, String cookie, String publicIP)
  	{
  		editor.putString("fbUser", fbID);
		editor.putString("token", listenerToken);
		editor.putString("cookie", cookie);
		editor.putString("publicIP", publicIP);
		editor.commit();
  	}
  	
  	private void deleteFBAccount()
  	{
  		// A null value removes the key from the preferences.
  		editor.putString("fbUser", null);
		editor.putString("token", null);
		editor.putString("cookie", null);
		editor.putString("publicIP", null);
		editor.commit();
  	}
  	
  	private boolean hasFBAccount()
  	{
  		boolean hasAccount = false;
  		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		String fbUser = myPreference.getString("fbUser", "");
  			
  		if (fbUser != null && !fbUser.trim().isEmpty()) 
		{
			// A stored id counts only if checkFBTokenValidity returns true; the saved session
			// values are then loaded into the fields.
			if (checkFBTokenValidity()) hasAccount = true;
		}
		
  		if (hasAccount)
  		{
  			logged = true;
  			listenerToken = myPreference.getString("token", "");
  			cookie = myPreference.getString("cookie", "");
  			publicIP = myPreference.getString("publicIP", "");
  		}
  		
  		return hasAccount;
  	}
  	
  	private void saveSurveyAccount(String firstname, String listenerToken, String cookie, String publicIP)
  	{
  		editor.putString("surveyFirstname", firstname);
		editor.putString("token", listenerToken);
		editor.putString("cookie", cookie);
		editor.putString("publicIP", publicIP);
		editor.commit();
  	}
  	
  	private void deleteSurveyAccount()
  	{
  		editor.putString("surveyFirstname", null);
		editor.putString("token", null);
		editor.putString("cookie", null);
		editor.putString("publicIP", null);
		editor.commit();
  	}
  	
  	private boolean hasSurveyAccount()
  	{
  		boolean hasAccount = false;
  		SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		// This local shadows the field, so the field's first name is left unchanged while a
		// nonblank stored name marks the user as logged.
		String firstname = myPreference.getString("surveyFirstname", "");
  			
  		if (firstname != null && !firstname.trim().isEmpty()) hasAccount = true;
		
  		if (hasAccount)
  		{
  			logged = true;
  			listenerToken = myPreference.getString("token", "");
  			cookie = myPreference.getString("cookie", "");
  			publicIP = myPreference.getString("publicIP", "");
  		}
  		
  		return hasAccount;
  	}
  	
  	public void saveSkip(boolean skip)
  	{
  		editor.putBoolean("skip", skip);
 		editor.commit();
  	}
  	
  	@SuppressWarnings("unused")
	private boolean isSkipped()
  	{
  		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
  		return preference.getBoolean("skip", false);
  	}
  	
  	public Bitmap getBackground()
  	{
  		return this.background;
  	}
  	
  	public void setBackground(Bitmap newBG)
  	{
  		this.background = newBG;
  	}
  	
  	public String getStationName()
  	{
  		// Returns the last title saved by saveStationName, or null if none has been saved.
  		return PreferenceManager.getDefaultSharedPreferences(this).getString("stationname", null);
  	}
  	
  	private void saveStationName()
  	{
  		// Writes the activity's titleStr field, which fetchData sets directly and fetchUpdate
  		// copies in before calling.
  		editor.putString("stationname", titleStr);
  		editor.commit();
  	}
}
