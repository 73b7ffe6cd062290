package galranor.easyping;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Starts PingScreen under Robolectric and prints what it shows every half second, as the README
// says: mvn test -Dtest=PingScreenStart [-Durl=<url to ping>] [-Dseconds=<how long>]
@RunWith(RobolectricTestRunner.class)
public class PingScreenStart {

    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out; // the app's log, the interstitial among it
        PingScreen screen = Robolectric.buildActivity(PingScreen.class).setup().get();
        TextView urlField = screen.findViewById(R.id.editText);
        if (System.getProperty("url") != null) { // typed into the field and confirmed
            urlField.setText(System.getProperty("url"));
            screen.findViewById(R.id.confirmUrlButton).performClick();
        }
        TextView pingText = screen.findViewById(R.id.pingText);
        TextView avgPingView = screen.findViewById(R.id.avgPingView);
        // Each pass sleeps half a second, so this runs for the given seconds; without -Dseconds it
        // makes 20 passes over 10 seconds.
        for (int i = 0; i < 2 * Integer.getInteger("seconds", 10); i++) {
            Thread.sleep(500);
            // Runs what the app's timers posted to the main looper, so the printed views show the
            // latest reading.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println(urlField.getText() + " | " + pingText.getText() + " (colour #"
                    + Integer.toHexString(pingText.getCurrentTextColor()) + ") | average " + avgPingView.getText());
        }
    }
}
