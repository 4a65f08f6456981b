package uk.co.fensavan.Snooker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.samsung.zirconia.LicenseCheckListener;
import com.samsung.zirconia.Zirconia;

/**
 * Activity that starts the game either immediately or after a license check, depending on
 * ENABLE_LICENSE_SERVER.
 */
public class Main extends Activity {
    /**
     * The Google Play license key for the app.
     *
     * This string is in Base64 format.
     */
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    static {
        // The native library is loaded at class load, before any native method can run.
        System.loadLibrary("Snooker"); 
    }

    // Generate 20 random bytes, and put them here.
    private static final byte[] SALT = new byte[] {
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
        (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0
    };

    // Not including any licensing code? Set to '0'.
    // Using Google Play licensing? Set to '1'.
    // Using Samsung Zirconia licensing? Set to '2'.
    private static int ENABLE_LICENSE_SERVER = 1;
    
    /**
     * Display widths above this are rendered at this width and scaled up.
     */
    public  static int MAXIMUM_SCREEN_WIDTH  = 1024;
    
    private GEGLSurfaceView m_GLView = null;
    private DisplayMetrics  m_metrics = new DisplayMetrics();
    
    private LicenseCheckerCallback  m_LicenseCheckerCallback = null;
    private LicenseChecker          m_Checker = null;
    
    private Handler                 m_Handler = null;
    private Zirconia                m_Zirconia = null;
    private MyLicenseCheckListener  m_LicenseCheckListener = null;
    
    /**
     * Static handle used by GERenderer.OpenMarket. It is set first in onCreate.
     */
    public  static Main App = null;
    private int m_nZirconiaCheckLevel   = 0;
    private boolean m_bShowingUnlicensedDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App = this;
        super.onCreate(savedInstanceState);

        // Request a fullscreen display with no title bar that keeps the screen on
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Window features and flags must be set before any setContentView call.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Grab metrics
        getWindowManager().getDefaultDisplay().getMetrics(m_metrics);
        
        // Either get the automatic game running or set up licensing
        switch(ENABLE_LICENSE_SERVER) {
        // With licensing, the view is created only after a successful check, through LaunchGame.
        case 1:     // Google
            m_Handler                   = new Handler();
            final String deviceId       = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            m_LicenseCheckerCallback    = new MyLicenseCheckerCallback(this);

            m_Checker = new LicenseChecker(
                    this, new ServerManagedPolicy(this,
                    new AESObfuscator(SALT, getPackageName(), deviceId)),
                    BASE64_PUBLIC_KEY);
            m_Checker.checkAccess(m_LicenseCheckerCallback);
            
            break;
        
        case 2:     // Zirconia
            m_Handler               = new Handler();
            m_Zirconia              = new Zirconia(this);

            m_Zirconia.doVariablesTest();

            m_LicenseCheckListener  = new MyLicenseCheckListener();  
            m_LicenseCheckListener.m_context = this;
            m_Zirconia.setLicenseCheckListener(m_LicenseCheckListener);
            m_Zirconia.checkLicense(true, true);  
            
            m_Zirconia.doVariablesTest();

            break;
        
        default:    // Not doing any licensing
            // Without licensing, the game view is created immediately.
            m_GLView = new GEGLSurfaceView(this, m_metrics.widthPixels, m_metrics.heightPixels);
            setContentView(m_GLView);
            break;
        }

    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Every key is consumed by returning true. Volume keys therefore need manual handling, and
	    // Back never finishes the activity directly.
	    AudioManager audioman = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
	    
		switch (keyCode) {
		    case KeyEvent.KEYCODE_BACK: 	
                // Back is ignored until the game view exists. Otherwise it is queued for native
                // code, which may move the task to the back.
                if(m_GLView != null) {
                    GERenderer Rend = m_GLView.GetRenderer();
                    if(Rend != null) 
                        Rend.OnInput(GERenderer.enumPRESSTYPE_Back, 0, 0.0f, 0.0f);
                }
			break;
			
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioman.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioman.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
		}
	    return true;
	}
	
    /**
     * License callbacks can arrive off the UI thread, so view creation is posted to the Handler
     * made in onCreate.
     */
    private void LaunchGame(final Context context) {
        // Create and show the view on the UI thread
        m_Handler.post(new Runnable() {
            public void run() {
                m_GLView = new GEGLSurfaceView(context, m_metrics.widthPixels, m_metrics.heightPixels);
        
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // SYSTEM_UI_FLAG_LOW_PROFILE - Request low profile mode.
                    m_GLView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
                
                setContentView(m_GLView);
            }
        });
    }
    
    //----------------------------------------------------------------
    // ACTIVITY MAINTENANCE
    @Override
    protected void onResume() {
        super.onResume();
        if (m_GLView != null)
            m_GLView.onResume();
     }

    @Override
    protected void onPause() {
        super.onPause();
        if (m_GLView != null) {
            m_GLView.onPause();
        }
        
        // Pausing while a license dialog is showing ends the activity.
        if(m_bShowingUnlicensedDialog == true)
            close();
     }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The checker is shut down so it can release its resources.
        if (m_Checker != null)
            m_Checker.onDestroy();

        if (m_GLView != null) {
            m_GLView.onDestroy();
            m_GLView = null;
        }
    }

    private void close() {
        finish();
    }
    
    /**
     * Zirconia builds open nothing. Builds without licensing open the Amazon store page.
     */
    public void ViewMarket() {
        Intent androidIntent;
        
        switch(ENABLE_LICENSE_SERVER) {
        case 1:     // Play
            androidIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getPackageName()));
            startActivity(androidIntent);
            break;
            
        case 2:     // Zirconia
            break;
        
        default:    // Not doing any licensing, must be for Amazon
            androidIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName() + "&showAll=1"));
            startActivity(androidIntent);
            break;
        }    
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The flag is set for any dialog id and is never cleared.
        m_bShowingUnlicensedDialog = true;

        AlertDialog.Builder alrtDialog = new AlertDialog.Builder(this);

        // Dialog IDs
        // 1 = unlicensed application
        // 2 = connection to license server problem
        // anything else = string resource ID of an error message
        if(id == 1) {
            alrtDialog.setTitle(R.string.unlicensed_dialog_title);
            alrtDialog.setMessage(R.string.unlicensed_dialog_body);
        }
        // Offer to reconnect
        else if(id == 2) {  
            alrtDialog.setTitle(R.string.connect_dialog_title);
            alrtDialog.setMessage(R.string.connect_dialog_body);
            
            alrtDialog.setPositiveButton(R.string.connect_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    m_Zirconia.checkLicense(false, false);//checks the license
                }
            });  
            
            alrtDialog.setNegativeButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Main.this.finish();
                }
            });
        }
        // Give error message
        else {
            alrtDialog.setTitle(R.string.error_title);
            alrtDialog.setMessage( getString(id) );
        }
        
        // Dialog 2 has its own buttons. Every other dialog gets only a Quit button.
        if(id != 2) {
            alrtDialog.setPositiveButton(R.string.quit_button, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Main.this.finish();
                }
            });
        }
        
        // Back on any dialog quits the activity.
        alrtDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if( keyCode==KeyEvent.KEYCODE_BACK ) {
                    Main.this.finish();
                    return true;
                }
                
                return false;
            }
        });

        return alrtDialog.create();
    }
    
    
    //----------------------------------------------------------------
    // GOOGLE LICENSING
    class MyLicenseCheckerCallback implements LicenseCheckerCallback {
        private Context m_context = null;
        
        public MyLicenseCheckerCallback(Context context) {
            m_context = context;          
        }
        
        public void allow(int policyReason) {
            // Callbacks arriving while finishing are ignored, so no game or dialog starts on a
            // dying activity.
            if (Main.this.isFinishing()) {
                // Ignore callbacks, we're finishing
                return;
            }
            
            // Game is licensed at this point, launch the game
            Log.d("JAVALOG", "*** Application passed verification OK!");
            LaunchGame(m_context);
        }

        public void dontAllow(int policyReason) {
            if (Main.this.isFinishing()) {
                // Ignore callbacks, we're finishing
                return;
            }

            Log.d("JAVALOG", "*** Application failed verification!");
            // Should not allow access, display the 'failed verification' dialog
            Main.this.showDialog(1);
        }

        public void applicationError(int errorCode) {
            if (Main.this.isFinishing()) {
                // Ignore callbacks, we're finishing
                return;
            }

            Log.d("JAVALOG", "*** Application encountered an error!");

            // This is a polite way of saying the developer made a mistake
            // while setting up or calling the license checker library.
            int nError = 0;
            // Maps the checker's error code to a string resource id, which is then shown as an
            // error dialog.
            switch(errorCode) {
            case ERROR_CHECK_IN_PROGRESS:
                nError = R.string.error_body_CHECK_IN_PROGRESS;
                break;
            
            case ERROR_INVALID_PACKAGE_NAME:
                nError = R.string.error_body_INVALID_PACKAGE_NAME;
                break;
                
            case ERROR_INVALID_PUBLIC_KEY:
                nError = R.string.error_body_INVALID_PUBLIC_KEY;
                break;
                
            case ERROR_MISSING_PERMISSION:
                nError = R.string.error_body_MISSING_PERMISSION;
                break;
                
            case ERROR_NON_MATCHING_UID:
                nError = R.string.error_body_NON_MATCHING_UID;
                break;
                
            case ERROR_NOT_MARKET_MANAGED:
                nError = R.string.error_body_NOT_MARKET_MANAGED;
                break;

            default:
                nError = R.string.error_body_UNKNOWN;
                break;
            }
            
            Main.this.showDialog(nError);
        }
    } /* MyLicenseCheckerCallback() */
    
    
    //----------------------------------------------------------------
    // SAMSUNG ZIRCONIA LICENSING
    class MyLicenseCheckListener implements LicenseCheckListener {  
        public Context m_context = null;
        
        //the license was checked as valid by the samsung server and allows
        //the application to be run normally.

        public void licenseCheckedAsValid() {
            if (Main.this.isFinishing()) {
                // Ignore callbacks, we're finishing
                return;
            }
            
            // Game is licensed at this point, launch the game
            Log.d("JAVALOG", "*** Application passed verification OK!");
            
            LaunchGame(m_context);
        }
        
        //The license was checked as invalid by the samsung server.
        public void licenseCheckedAsInvalid() {
            if (Main.this.isFinishing()) {
                // Ignore callbacks, we're finishing
                return;
            }

            Log.d("JAVALOG", "*** Application failed verification!");
            
            int errorCode = m_Zirconia.getError();  
            Log.d("JAVALOG", "Zirconia error " + errorCode);  
            
            // The listed codes show the unlicensed dialog. Codes not listed, such as 0, 101 and
            // 102, do nothing.
            switch(errorCode) {
            // Give dialog for any error information
            case 21:
            case 22:
            case 23:
            case 31:
            case 50:
            case 61:
            case 62:
            case 71:
            case 81:
            case 82:
                Activity activity = (Activity)m_context;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        //update UI widgets here
                        Main.this.showDialog(1);
                    }
                });
                break;
                
            // If first connection failed, give user a chance to connect. If second connection failed, quit.
            case 11:
                if(m_nZirconiaCheckLevel == 0) {
                    m_nZirconiaCheckLevel++;
                    showDialog(2);
                }
                else {
                    activity = (Activity)m_context;
                    
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            //update UI widgets here
                            Main.this.showDialog(1);
                        }
                    });
                }
                break;
            }
        }
    } /* MyLicenseCheckListener */   
}

/*
 * 0 General Error 
11 Network access not allowed 
21 Invalid application 
22 Signature verification failed 
23 Authentication failed 
31 Internal server error 
50 Write unsuccessful (Reserved for internal use) 
61 Read unsuccessful (Reserved for internal use) 
62 Invalid status (Reserved for internal use) 
71 Insert error (Reserved for internal use) 
81 Update error (Reserved for internal use) 
82 Invalid license (Reserved for internal use) 
101 Socket connection error (Reserved for internal use) 
102 Connect time-out (Reserved for internal use)
 */
