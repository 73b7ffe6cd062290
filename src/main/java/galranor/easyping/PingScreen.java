package galranor.easyping;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinSdk;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

// main app to display the ping

@SuppressWarnings("unused")
@SuppressLint("SetTextI18n")
public class PingScreen extends AppCompatActivity {

    /**
     * One timer thread carries both the ad task and the half second display task, so cancelling it
     * stops both.
     */
    private Timer timer = new Timer(); // runs the ad check and the display updates
    private TimerTask timerTask;
    private Thread pingThread; // runs PingTest until the screen is destroyed

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    // initialize all xml components
    private TextView pingText;
    private TextView avgPingView;
    private TextView outlineText;
    private ImageView innerCircle;
    private ImageView outerCircle;
    private EditText urlField; //where user enters url
    private TextView activeUrl; // current url displayed
    private Button confirmUrlButton; // button to confirm user entered url
    private RotateAnimation innerRotation;
    private RotateAnimation outerRotation;
    private ToggleButton adsToggle;

    /**
     * Written by the PingTest thread and read on the UI thread; -1 and -2 are error codes and
     * anything zero or above is milliseconds.
     */
    public static int ping=0; // stores ping in milliseconds and any error codes
    public static boolean hasChecked=false; // unused for now
    private static boolean enableAds=true;
    public static String url; // variable for the url
    /**
     * Sum and count are doubles, so the average divides as floating point; it is only formatted
     * once a reading is counted, so count is never zero there.
     */
    public static double sum=0;
    public static double count=0; // these are for finding the avg
    private static boolean showAd = true; // variable used for the timer trigger of the ad
    /**
     * Stays false until the first attempt ends, so the display never shows the initial zero or an
     * average of nothing; a failed attempt sets it too, so its error shows.
     */
    public static boolean readyToUpdateLog=false; // ensures ping is initialized before doing anything

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping_screen); //related XML screen
        AppLovinSdk.initializeSdk(this);

        //make local versions for all of the xml components
        pingText = findViewById(R.id.pingText);
        outlineText = findViewById(R.id.outlineText);
        urlField = findViewById(R.id.editText);
        activeUrl = findViewById(R.id.activeUrl);
        innerCircle = findViewById(R.id.innerCircleView);
        outerCircle = findViewById(R.id.outerCircleView);
        avgPingView = findViewById(R.id.avgPingView);
        adsToggle=findViewById(R.id.adsToggle);
        adsToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                enableAds = !enableAds;
                Context context = getApplicationContext();
                CharSequence text;
                if(enableAds){
                    text="Thank you!";
                } else {
                    text=":(";
                }
                int duration = Toast.LENGTH_SHORT;
                Toast toast = Toast.makeText(context, text, duration);
                toast.show();
            }
        });

        urlField.setText("http://www.google.com"); // now the user can see

        // setup rotations
        innerRotation = new RotateAnimation(180, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        innerRotation.setDuration(16000);
        innerRotation.setRepeatCount(Animation.INFINITE);
        innerRotation.setRepeatMode(0);
        innerRotation.setInterpolator(this, android.R.anim.linear_interpolator);
        outerRotation = new RotateAnimation(360, 180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        outerRotation.setDuration(16000);
        outerRotation.setRepeatCount(Animation.INFINITE);
        outerRotation.setRepeatMode(0);
        outerRotation.setInterpolator(this, android.R.anim.linear_interpolator);
        innerCircle.startAnimation(innerRotation); // start them spinning!
        outerCircle.startAnimation(outerRotation);

        url="http://www.google.com"; // default

        urlField.setOnEditorActionListener(new TextView.OnEditorActionListener() { // if enter key is used
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                try {
                    url = urlField.getText().toString();
                    if(!url.startsWith("http://") && !url.startsWith("https://")){
                        url="http://"+url;  // prepend the scheme if it is missing
                        urlField.setText(url);
                        activeUrl.setText("Active URL is " + url);
                    }
                    activeUrl.setText("Active URL is " + url); // display current url
                    // Clearing sum and count here restarts the average, so the new url's times
                    // never mix with the old one's.
                    sum=0;
                    count=0; //get ready for a new average to be calculated
                } catch (NullPointerException e){
                    e.printStackTrace();
                    url="http://www.google.com"; // default
                    urlField.setText(url);
                    activeUrl.setText("Active URL is " + url);
                    sum=0;
                    count=0;
                }
                // Returning false lets the field also apply its default handling of the editor
                // action.
                return false;
            }
        });
        Typeface neuropol_font = Typeface.createFromAsset(getAssets(), "neuropol.ttf"); // sets font to use
        pingText.setTypeface(neuropol_font); //font change is triggered
        outlineText.setTypeface(neuropol_font);

        confirmUrlButton = findViewById(R.id.confirmUrlButton);
        confirmUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    url = urlField.getText().toString();
                    if(!url.startsWith("http://") && !url.startsWith("https://")){
                        url="http://"+url; // prepend the scheme if it is missing
                        urlField.setText(url);
                    }
                    activeUrl.setText("Active URL is " + url); // display active url
                    sum=0;
                    count=0;
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    url="http://www.google.com";
                    urlField.setText(url);
                    sum=0;
                    count=0;
                }
            }
        });

        pingThread = new Thread(new PingTest()); // initialize thread for PingTest
        pingThread.start();


        // Both timer tasks are created inside UI thread runnables, and each one posts back to the
        // UI thread because TimerTask runs on the timer's own thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        PingScreen.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The check repeats every three minutes, but once an ad has shown,
                                // showAd stays false for the life of the process because it is
                                // static.
                                if (showAd && enableAds) {
                                        if (AppLovinInterstitialAd.isAdReadyToDisplay(PingScreen.this)) {
                                            AppLovinInterstitialAd.show(PingScreen.this);
                                            showAd = false; // the ad is only shown once
                                        }
                                }
                            }
                        });
                    }
                };
                // The same timerTask field is reused below; only the timer keeps a reference to
                // this ad task after that.
                timer.schedule(timerTask, 0, 180000); // ad timer
            }
        });

        this.runOnUiThread(new Runnable(){ // main loop, updates ping and does rainbow color stuff
            public void run(){
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        PingScreen.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (readyToUpdateLog) {
                                    // Only -1 and -2 are set by PingTest, and both show the same
                                    // red "Network Error" text.
                                    if (ping < 0) {
                                        if (ping == -1) { // error code -1
                                            pingText.setTextColor(Color.RED); // make it red
                                            pingText.setText("Network Error");
                                            outlineText.setText("Network Error");
                                        } else if (ping == -2) { // error code -2.
                                            pingText.setTextColor(Color.RED);
                                            pingText.setText("Network Error");
                                            outlineText.setText("Network Error");
                                        }

                                    } else { //regular case
                                        pingText.setText(ping + " ms"); // update the text display
                                        outlineText.setText(ping + " ms");
                                        // Only non-negative readings count toward the average, and
                                        // the same value is counted again on every tick until the
                                        // next reading replaces it.
                                        count++;
                                        sum += ping;
                                        // The average is formatted once this tick's ping is counted.
                                        avgPingView.setText(new DecimalFormat("#.00").format(sum / count) + " ms");

                                        int cappedPing = 0;
                                        // Capping at 510 keeps cappedPing/2 within 0 to 255 for
                                        // Color.rgb; for example, 100 ms gives rgb(50, 205, 0) and
                                        // 600 ms gives rgb(255, 0, 0).
                                        if (ping > 510) { // sets max point for rainbow color
                                            cappedPing = 510;
                                        } else {
                                            cappedPing = ping; // lowers ping to fit scale
                                        }
                                        pingText.setTextColor(Color.rgb(cappedPing / 2, 255 - (cappedPing / 2), 0)); // green for low pings, shifting to red for high ones
                                    }
                                }
                            }
                        });
                    }
                };
                // Runs at the same half second rate as PingTest's sleep, so each tick roughly
                // matches one new measurement.
                timer.schedule(timerTask, 0, 500); // only changes ping every half second, makes things less strange
            }
        });
    }

    @Override
    protected void onDestroy() {
        timer.cancel(); // stops the ad check and the display updates
        pingThread.interrupt(); // ends PingTest's loop
        super.onDestroy();
    }
    }
