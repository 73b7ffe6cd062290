/*
 * Drives PingScreen through Robolectric and checks what it shows, how its static fields change and
 * which threads it leaves running, while every HTTP request the app makes lands on loopback
 * sockets opened by serve. Each test launches screens so that they are recorded in the screens
 * list, and destroyScreens ends them afterwards; freshProcess resets PingScreen's static fields
 * before each test. Timing is real: tick sleeps so the app's timer threads can work, then idles
 * the main looper so their posted UI updates run, so assertions depend on waits of hundreds of
 * milliseconds.
 */
package galranor.easyping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// runs PingScreen as it is launched, with every http connection kept on this machine
@RunWith(RobolectricTestRunner.class)
public class PingScreenTest {

    /**
     * Every controller a test builds; destroyScreens walks this list after each test, so a screen
     * that is not added here keeps running.
     */
    private final List<ActivityController<PingScreen>> screens = new ArrayList<>();

    @BeforeClass
    public static void keepHttpOnThisMachine() throws IOException {
        // the default url goes through a proxy on loopback; localhost and *.invalid go direct
        System.setProperty("http.proxyHost", "localhost");
        // The proxy is a counting server whose counter is never read; it only has to accept, so
        // requests to the default url connect without leaving the machine.
        System.setProperty("http.proxyPort", String.valueOf(serve(new AtomicInteger()).getLocalPort()));
        // Hosts matching these patterns skip the proxy: a .invalid name never resolves, which
        // gives the unknown-host case, and localhost ports reach the servers from serve, or a
        // closed port, directly.
        System.setProperty("http.nonProxyHosts", "localhost|*.invalid");
    }

    @Before
    public void freshProcess() throws Exception {
        // PingScreen's fields are static: each test starts from them as a new process does
        field("showAd").set(null, true);
        field("enableAds").set(null, true);
        PingScreen.sum = 0;
        PingScreen.count = 0;
        PingScreen.readyToUpdateLog = false;
    }

    @After
    public void destroyScreens() {
        // a finished test's screens would otherwise go on ticking into the next test's fields
        for (ActivityController<PingScreen> screen : screens) {
            screen.destroy();
        }
    }

    @Test
    public void launchShowsScreenAndStartsPingTest() throws Exception {
        // Threads are counted before launching, so ones left by earlier tests cancel out of the
        // comparison.
        long before = threads(PingTest.class.getName());
        long timersBefore = threads("java.util.TimerThread");
        ActivityController<PingScreen> controller = Robolectric.buildActivity(PingScreen.class).setup();
        PingScreen screen = controller.get();
        screens.add(controller);
        assertEquals("http://www.google.com", text(screen, R.id.editText));
        Typeface font = view(screen, R.id.pingText).getTypeface();
        // The ping text uses a loaded font rather than the default, and the outline text shares
        // that same Typeface object.
        assertNotSame(Typeface.DEFAULT, font);
        assertSame(font, view(screen, R.id.outlineText).getTypeface());
        assertNotNull(screen.findViewById(R.id.innerCircleView).getAnimation());
        assertNotNull(screen.findViewById(R.id.outerCircleView).getAnimation());
        tick(200);
        assertEquals(before + 1, threads(PingTest.class.getName()));
        controller.recreate(); // as on a rotation: the old screen's thread and timer end
        tick(200);
        assertEquals(before + 1, threads(PingTest.class.getName()));
        // Relative to the start, exactly one PingTest thread and one Timer thread remain after
        // recreate, so the destroyed instance's thread and timer must have ended rather than
        // piling up.
        assertEquals(timersBefore + 1, threads("java.util.TimerThread"));
    }

    @Test
    public void adsToggleFlipsAdsWithToast() {
        TextView toggle = view(launch(), R.id.adsToggle);
        // The first click turns ads off and the second turns them back on, each announced by its
        // own toast.
        toggle.performClick();
        assertEquals(":(", ShadowToast.getTextOfLatestToast());
        toggle.performClick();
        assertEquals("Thank you!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void interstitialShowsOnceOnFirstTickWhenAdsEnabled() throws Exception {
        // Only create runs here, so the toggle can be clicked before start and resume lead to the
        // first tick.
        ActivityController<PingScreen> off = Robolectric.buildActivity(PingScreen.class).create();
        screens.add(off);
        view(off.get(), R.id.adsToggle).performClick(); // ads off before the first tick
        off.start().postCreate(null).resume().visible();
        tick(300);
        assertEquals(0, interstitialsShown());
        // Ads go back on before the next launch, so the 1 that follows comes from that screen.
        view(off.get(), R.id.adsToggle).performClick();
        launch();
        tick(300);
        assertEquals(1, interstitialsShown());
        // A further launch with ads on leaves the count at 1.
        launch();
        tick(300);
        assertEquals(1, interstitialsShown());
    }

    @Test
    public void showsPingColouredWithAverage() throws Exception {
        PingScreen screen = launch();
        // Thirty steps of 50 ms cover about 1.5 s of readings.
        for (int i = 0; i < 30; i++) { // small steps, so that each tick is seen
            tick(50);
            assertFalse(text(screen, R.id.avgPingView).contains("NaN"));
        }
        String shown = text(screen, R.id.pingText);
        assertTrue(shown, shown.matches("\\d+ ms"));
        assertEquals(shown, text(screen, R.id.outlineText));
        // For example, 120 ms gives n = 120 and rgb(60, 195, 0), while any reading of 510 ms or
        // more is clamped to n = 510 and gives rgb(255, 0, 0).
        int n = Math.min(510, Integer.parseInt(shown.split(" ")[0]));
        assertEquals(Color.rgb(n / 2, 255 - n / 2, 0), view(screen, R.id.pingText).getCurrentTextColor());
        // The pattern accepts averages such as 12.50 ms or .50 ms, because the digits before the
        // point may be absent.
        assertTrue(text(screen, R.id.avgPingView).matches("\\d*\\.\\d\\d ms"));
    }

    @Test
    public void unreachableUrlShowsNetworkErrorInRed() throws Exception {
        PingScreen screen = launch();
        tick(600); // a first reading
        // The port is bound and then closed, so a connection to it is refused instead of finding
        // no host.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
        closed.close();
        // An unresolvable host must leave ping at -1, and a refused connection must leave it at
        // -2.
        Object[][] cases = {{"nohost.invalid", -1}, {"localhost:" + closed.getLocalPort(), -2}};
        for (Object[] c : cases) {
            view(screen, R.id.editText).setText((String) c[0]);
            screen.findViewById(R.id.confirmUrlButton).performClick();
            tick(1200);
            assertEquals(c[1], PingScreen.ping);
            assertEquals("Network Error", text(screen, R.id.pingText));
            assertEquals("Network Error", text(screen, R.id.outlineText));
            assertEquals(Color.RED, view(screen, R.id.pingText).getCurrentTextColor());
            assertFalse(text(screen, R.id.avgPingView).contains("NaN"));
        }
    }

    @Test
    public void confirmButtonSetsUrl() throws Exception {
        PingScreen screen = launch();
        checkUrlChange(screen, () -> screen.findViewById(R.id.confirmUrlButton).performClick());
    }

    @Test
    public void keyboardEnterSetsUrl() throws Exception {
        PingScreen screen = launch();
        checkUrlChange(screen, () -> view(screen, R.id.editText).onEditorAction(EditorInfo.IME_ACTION_DONE));
    }

    // types a url without and then with "http" and confirms it; PingTest must reach it next
    private void checkUrlChange(PingScreen screen, Runnable confirm) throws Exception {
        AtomicInteger hits = new AtomicInteger();
        String host = "localhost:" + serve(hits).getLocalPort();
        // The first pass uses a bare host and port, the second a full url with a trailing slash.
        for (String typed : new String[] {host, "http://" + host + "/"}) {
            tick(600); // readings under the url before
            assertTrue(PingScreen.count > 0);
            view(screen, R.id.editText).setText(typed);
            confirm.run();
            String url = typed.contains("http") ? typed : "http://" + typed;
            assertEquals(url, PingScreen.url);
            assertEquals(url, text(screen, R.id.editText));
            assertEquals("Active URL is " + url, text(screen, R.id.activeUrl));
            // Confirming a url must clear the earlier readings; the third argument makes this a
            // double comparison with zero tolerance.
            assertEquals(0, PingScreen.count, 0);
            assertEquals(0, PingScreen.sum, 0);
            int before = hits.get();
            // After 700 ms at least one request must have reached the new server.
            Thread.sleep(700);
            assertTrue(hits.get() > before);
        }
    }

    private PingScreen launch() {
        ActivityController<PingScreen> screen = Robolectric.buildActivity(PingScreen.class).setup();
        screens.add(screen);
        return screen.get();
    }

    // lets the app's timers run for a while, then runs what they posted to the main looper
    private static void tick(long millis) throws InterruptedException {
        // The sleep uses real time because the app's timers run on their own threads; idle then
        // runs the UI work they posted.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView view(PingScreen screen, int id) {
        return screen.findViewById(id);
    }

    private static String text(PingScreen screen, int id) {
        return view(screen, id).getText().toString();
    }

    private static int interstitialsShown() {
        return ShadowLog.getLogsForTag("AppLovinInterstitialAd").size();
    }

    // live threads running a class's code; a Timer runs on a java.util.TimerThread
    private static long threads(String className) {
        // Each live thread counts once if any frame in its stack belongs to the named class.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().equals(className))).count();
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = PingScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    // a server socket on loopback that accepts and counts connections
    private static ServerSocket serve(AtomicInteger accepted) throws IOException {
        // Port 0 picks a free port, and the socket is bound to localhost only.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
        Thread thread = new Thread(() -> {
            while (true) {
                // Each accepted socket closes at once, without an HTTP reply; only the count of
                // connections matters.
                try (Socket socket = server.accept()) {
                    accepted.incrementAndGet();
                } catch (IOException e) {
                    // accept throws once the server socket is closed, which ends this thread.
                    return;
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        return server;
    }
}
