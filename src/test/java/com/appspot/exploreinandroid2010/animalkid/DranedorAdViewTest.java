/*
 * Checks the ad view against a local ad server process that is started once for the whole class
 * and whose printed request lines are collected in requests. Each test builds the main activity,
 * finds or creates an ad view for a slot, then polls until the view has either loaded its HTML or
 * hidden itself. The port that the view's requests reach follows the http.proxyPort property, so a
 * test that changes the property must put it back, as the last test does in finally.
 */
package com.appspot.exploreinandroid2010.animalkid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import com.dranedor.android.DranedorAdView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** The ad view against the stand-in ad server, which the build's http.proxyPort points the requests at. */
@RunWith(RobolectricTestRunner.class)
public class DranedorAdViewTest {

    private static Process adServer;
    /**
     * The server's output thread fills this list while tests read it, hence a copy-on-write list;
     * the last entry is the newest request.
     */
    private static final List<String> requests = new CopyOnWriteArrayList<>();

    private animalkidactivity activity;

    @BeforeClass
    public static void startAdServer() throws Exception {
        // Runs the server's single source file with the tests' own Java, relative to the working
        // directory, on the http.proxyPort port; stderr is merged into the lines read below.
        adServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/AdServer.java",
                System.getProperty("http.proxyPort")).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(adServer.getInputStream()));
        // Blocks until the server prints its first line, so no test starts before the port is
        // listening; any other first line, such as a stack trace, fails the assertion with that
        // line as its message.
        String first = out.readLine();
        assertTrue(first, first.startsWith("ad server listening"));
        // A daemon thread keeps draining the output so the server is never blocked on a full pipe,
        // and the thread does not keep the JVM alive after the tests.
        Thread reader = new Thread(() -> out.lines().forEach(requests::add));
        reader.setDaemon(true);
        reader.start();
    }

    @AfterClass
    public static void stopAdServer() {
        adServer.destroy();
    }

    @Before
    public void startApp() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        activity = Robolectric.buildActivity(animalkidactivity.class).setup().get();
    }

    private DranedorAdView adViewForSlot(String slot) {
        // The slot is given as the dranedor_adslot_id attribute, as layout XML would give it.
        return new DranedorAdView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.dranedor_adslot_id, slot).build());
    }

    /** Waits for the server's answer to reach the view; returns the page it loaded, or null. */
    private static ShadowWebView.LoadDataWithBaseURL awaitAnswer(DranedorAdView ad) throws InterruptedException {
        // Polls every 50 ms for at most 300 rounds, about 15 seconds; it stops early once a page
        // is loaded, or once the view is no longer visible, which is how the view reports that
        // there is no ad.
        for (int i = 0; i < 300 && ad.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(ad).getLastLoadDataWithBaseURL() != null) {
                break;
            }
        }
        return shadowOf(ad).getLastLoadDataWithBaseURL();
    }

    @Test
    public void theMainScreenShowsTheTextAdThatTheServerKeepsForTheAppsSlot() throws Exception {
        DranedorAdView ad = activity.findViewById(R.id.text_adview);
        // The latest dialog left by setup; the test expects it to be dismissed once the ad has
        // arrived.
        Dialog progress = ShadowDialog.getLatestDialog();

        String page = awaitAnswer(ad).data;
        assertEquals("<div align=\"center\" style=\"color:#000080;background:url(http://toys.example/background.png)"
                + " top left no-repeat;height:48px;padding:6px 56px 2px 2px;vertical-align: middle;\">Sponsored: "
                + "<a href=\"http://toys.example/wooden\" style=\"color:#000080\">Wooden toys for toddlers</a></div>", page);
        assertTrue(shadowOf(progress).hasBeenDismissed());

        String userId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // r.id must be the MD5 of ANDROID_ID, or of "Emulator" when that is null, as 32 upper-case
        // hex digits: signum 1 keeps the BigInteger positive, and %032X restores leading zeros.
        byte[] digest = MessageDigest.getInstance("MD5").digest((userId != null ? userId : "Emulator").getBytes());
        // The newest printed line is the request from this view.
        String request = requests.get(requests.size() - 1);
        assertTrue(request, request.startsWith("GET http://adserver.example/ad/animalkid-main?"));
        assertTrue(request, request.contains("s.test=1"));
        assertTrue(request, request.contains("r.id=" + String.format("%032X", new BigInteger(1, digest))));
        assertTrue(request, request.contains("h.user-agent=" + URLEncoder.encode(ad.getSettings().getUserAgentString(), "utf-8")));
    }

    @Test
    public void aTextAdWithoutBackgroundImageShowsInBlackText() throws Exception {
        DranedorAdView ad = new DranedorAdView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dranedor_adslot_id, "animalkid-plain").addAttribute(R.attr.text_colour, "#000000").build());
        assertEquals("<div align=\"center\"><a href=\"http://toys.example/blocks\" style=\"color:#000000\">Soft blocks</a></div>",
                awaitAnswer(ad).data);
    }

    @Test
    public void aBannerAdShowsAsAnImageLink() throws Exception {
        assertEquals("<div align=\"center\"><a href=\"http://books.example/\"><img border=\"0\""
                + " src=\"http://books.example/banner.png\" alt=\"sponsored ad\"/></a></div>",
                awaitAnswer(adViewForSlot("animalkid-banner")).data);
    }

    @Test
    public void theViewHidesItselfWhenTheServerHasNoAdOrCannotBeReached() throws Exception {
        DranedorAdView unknownSlot = adViewForSlot("no-such-slot");
        assertNull(awaitAnswer(unknownSlot));
        assertEquals(View.INVISIBLE, unknownSlot.getVisibility());

        String port = System.getProperty("http.proxyPort");
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so the view's request cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            DranedorAdView offline = adViewForSlot("animalkid-main");
            assertNull(awaitAnswer(offline));
            assertEquals(View.INVISIBLE, offline.getVisibility());
        } finally {
            System.setProperty("http.proxyPort", port);
        }
    }
}
