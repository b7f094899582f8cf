/*
 * Drives the main activity under Robolectric and checks what the gallery, big picture, button art
 * and sound player show after clicks, swipes, menu picks and waits. Each test starts a fresh
 * activity in which every sound is reported as one second long. The helpers read the selected
 * position, the drawable resource behind image1 and the buttons, and the raw resource of the
 * player kept in the activity's mp field. Timed behaviour is checked by sleeping real time and
 * then idling the main looper, so each wait must cover the app's delay with some margin.
 */
package com.appspot.exploreinandroid2010.animalkid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AnimalKidActivityTest {

    /**
     * Kept so a test can drive the lifecycle, as the last test does with pause; start() sets it
     * anew.
     */
    private ActivityController<animalkidactivity> controller;
    private animalkidactivity activity;
    private MyGallery gallery;

    @Before
    public void startApp() {
        // Every sound is reported as 1000 ms long with no preparation delay, so players can
        // prepare and play without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        start();
        // The start-up sound would come at a point of each test that depends on the machine's speed.
        activity.t.cancel();
    }

    private void start() {
        // setup() runs create, start, resume and visible, so the layout holding the gallery exists
        // when the next line looks it up.
        controller = Robolectric.buildActivity(animalkidactivity.class).setup();
        activity = controller.get();
        gallery = activity.findViewById(R.id.gallery);
    }

    /** Waits on the app's timers, which run on real time, then runs what they posted. */
    private static void waitMillis(long millis) throws InterruptedException {
        // The order matters: the sleep lets the real-time timers post their work, and only the
        // idle that follows runs that work on the main thread.
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click handler posted to the main looper, so the assertions see
        // its result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MediaPlayer player() {
        // Reads the private field mp by reflection; it stays null until the app first plays a
        // sound, as the first test checks.
        return ReflectionHelpers.getField(activity, "mp");
    }

    /** The raw sound that plays now, or 0. */
    private int soundPlaying() {
        MediaPlayer mp = player();
        // A player that exists but is not playing counts as 0, the same as no player.
        return mp != null && mp.isPlaying() ? shadowOf(mp).getSourceResId() : 0;
    }

    private int bigPicture() {
        // getCreatedFromResId gives the drawable resource the image was loaded from, so tests
        // compare it with R.drawable constants.
        return shadowOf(((ImageView) activity.findViewById(R.id.image1)).getDrawable()).getCreatedFromResId();
    }

    private int art(int buttonId) {
        return shadowOf(activity.findViewById(buttonId).getBackground()).getCreatedFromResId();
    }

    private void assertShows(int position, int picture, int sound) {
        assertEquals(position, gallery.getSelectedItemPosition());
        assertEquals(picture, bigPicture());
        assertEquals(sound, soundPlaying());
    }

    private void swipe(float fromX, float toX) {
        // The down, midpoint move and up events share the down time t and come 20 ms apart; for
        // example, swipe(300, 60) passes x 300, 180 and 60, all at y 250.
        long t = SystemClock.uptimeMillis();
        float y = 250;
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsTheMainScreenAndPlaysTheFirstAnimalAfterOneSecond() throws Exception {
        // A second start gives an activity whose start-up timer is not cancelled, unlike the one
        // from startApp.
        start();
        // 34 animals; the thumbnail width is 85 dp in pixels, for example 85 at density 1.0 or 170
        // at density 2.0, truncated by the int cast.
        assertEquals(34, gallery.getAdapter().getCount());
        View thumb = gallery.getAdapter().getView(0, null, gallery);
        assertEquals((int) (85 * activity.getResources().getDisplayMetrics().density), thumb.getLayoutParams().width);
        assertEquals(R.drawable.play, art(R.id.playstop));
        assertEquals(R.drawable.unmuted, art(R.id.muteunmute));
        // No player exists yet, because the first sound comes only after about one second, which
        // the 1100 ms wait covers.
        assertNull(player());

        waitMillis(1100);
        assertShows(0, R.drawable.bearcub, R.raw.bearcub);
    }

    @Test
    public void tappingAnAnimalShowsItPlaysItAndStopsTheSlideshow() throws Exception {
        click(R.id.playstop);
        waitMillis(100);
        assertEquals(R.drawable.stop, art(R.id.playstop));

        // performItemClick with a null view goes straight to the item click listener, so no
        // laid-out child has to be touched.
        gallery.performItemClick(null, 5, 5);
        assertEquals(R.drawable.dogpuppies, bigPicture());
        assertEquals(R.raw.dogpuppy, soundPlaying());
        assertEquals(R.drawable.play, art(R.id.playstop));
    }

    @Test
    public void prevAndNextMoveOneAnimal() {
        click(R.id.next);
        assertShows(1, R.drawable.camelcalf, R.raw.camelcalf);
        MediaPlayer camel = player();
        click(R.id.prev);
        assertShows(0, R.drawable.bearcub, R.raw.bearcub);
        // The camel player is captured before prev because prev replaces the mp field; its END
        // state shows that it was released.
        assertEquals("the previous sound's player is released", ShadowMediaPlayer.State.END, shadowOf(camel).getState());
    }

    @Test
    public void prevStaysAtTheFirstAnimalAndNextAtTheLast() {
        // At position 0, prev neither moves nor plays anything, so mp stays null.
        click(R.id.prev);
        assertEquals(0, gallery.getSelectedItemPosition());
        assertNull(player());

        // 34 taps from position 0 would reach index 34, one past the end; ending at 33 shows that
        // next stops at the last animal.
        for (int i = 0; i < 34; i++) {
            click(R.id.next);
        }
        assertShows(33, R.drawable.zebrafoal, R.raw.zebrafoal);
    }

    @Test
    public void swipingLeftOrRightShowsTheNextOrThePreviousAnimal() {
        // A leftward drag from x 300 to x 60 moves forward one animal, and the rightward drag
        // moves back.
        swipe(300, 60);
        assertShows(1, R.drawable.camelcalf, R.raw.camelcalf);
        swipe(60, 300);
        assertShows(0, R.drawable.bearcub, R.raw.bearcub);
    }

    @Test
    public void muteTogglesTheSoundAndTheArt() {
        click(R.id.muteunmute);
        assertEquals(R.drawable.muted, art(R.id.muteunmute));
        click(R.id.next);
        assertEquals(R.drawable.camelcalf, bigPicture());
        // While muted, the picture still changes but no player is created at all.
        assertNull("no sound while muted", player());

        click(R.id.muteunmute);
        assertEquals(R.drawable.unmuted, art(R.id.muteunmute));
        click(R.id.next);
        assertShows(2, R.drawable.catkitten, R.raw.catkitten);
    }

    @Test
    public void playShowsAnAnimalEveryEightSecondsAndStopRewinds() throws Exception {
        click(R.id.playstop);
        waitMillis(100);
        assertShows(0, R.drawable.bearcub, R.raw.bearcub);
        assertEquals(R.drawable.stop, art(R.id.playstop));
        // With the 100 ms before it, 8100 ms have passed since play, just past one eight-second
        // step, so exactly one advance is seen.
        waitMillis(8000);
        assertShows(1, R.drawable.camelcalf, R.raw.camelcalf);

        click(R.id.playstop);
        assertEquals(R.drawable.play, art(R.id.playstop));
        // Playing again after stop starts from the first animal, not from where the slideshow
        // stopped.
        click(R.id.playstop);
        waitMillis(100);
        assertShows(0, R.drawable.bearcub, R.raw.bearcub);
    }

    @Test
    public void theSlideshowEndsAtTheLastAnimalOrOnNavigationAndOneTapStartsItAgain() throws Exception {
        // Setting the private playposition field to the last index starts the slideshow at the
        // zebra without 33 eight-second steps.
        ReflectionHelpers.setField(activity, "playposition", 33);
        click(R.id.playstop);
        waitMillis(100);
        assertShows(33, R.drawable.zebrafoal, R.raw.zebrafoal);
        // There is no animal past 33, so this step ends the slideshow and the button returns to
        // the play art.
        waitMillis(8000);
        assertEquals(R.drawable.play, art(R.id.playstop));

        click(R.id.playstop);
        waitMillis(100);
        assertShows(0, R.drawable.bearcub, R.raw.bearcub);
        // Moving by hand ends the slideshow.
        click(R.id.next);
        assertEquals(R.drawable.play, art(R.id.playstop));

        // The gallery now shows position 1, yet play shows animal 0 again, so the slideshow starts
        // from its own beginning, not from the selection.
        click(R.id.playstop);
        waitMillis(100);
        assertEquals(R.drawable.stop, art(R.id.playstop));
        assertShows(0, R.drawable.bearcub, R.raw.bearcub);
    }

    @Test
    public void menuShowsAboutAndQuits() {
        // RoboMenu stands in for the menu the system would build, so onCreateOptionsMenu can
        // inflate the about and quit items into it.
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        activity.onOptionsItemSelected(menu.findItem(R.id.about));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About me", shadowOf(about).getTitle());

        activity.onOptionsItemSelected(menu.findItem(R.id.quit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingStopsTheSoundResetsTheSlideshowAndFinishes() throws Exception {
        click(R.id.playstop);
        waitMillis(100);
        MediaPlayer sound = player();
        assertTrue(sound.isPlaying());

        // Pausing alone releases the player, resets the play art and finishes the activity.
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertEquals(R.drawable.play, art(R.id.playstop));
        assertTrue(activity.isFinishing());
    }
}
