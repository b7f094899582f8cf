/*
 * Launches the main activity from the package's launch intent, waits past the first sound's delay,
 * and prints the title, the gallery's count and selection, the button texts, the playing sound's
 * resource name and each ad view's page or its hiding. Nothing is asserted; the output is for a
 * person to read.
 */
package com.appspot.exploreinandroid2010.animalkid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Gallery;
import com.dranedor.android.DranedorAdView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, in Robolectric (the host here), and prints what its main
 * screen shows. Not one of the tests: run it with mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        // no device plays the sounds here: every sound is taken as one second long
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage finds the activity that the manifest marks for the launcher,
        // and passing that intent starts it as the launcher would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(animalkidactivity.class, launch).setup().get();
        // 1500 ms covers the one-second delay before the first sound, so mp has been set by the
        // time it is read below.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();

        Gallery gallery = activity.findViewById(R.id.gallery);
        System.out.println("Started " + launch.getComponent().getClassName() + ": " + activity.getTitle());
        System.out.println("Gallery: " + gallery.getCount() + " animals, showing number "
                + (gallery.getSelectedItemPosition() + 1));
        for (int id : new int[] {R.id.prev, R.id.playstop, R.id.muteunmute, R.id.next}) {
            System.out.println("Button: " + ((Button) activity.findViewById(id)).getText());
        }
        MediaPlayer sound = ReflectionHelpers.getField(activity, "mp");
        // getResourceEntryName turns the raw id into its name, such as bearcub.
        System.out.println("Sound: " + activity.getResources().getResourceEntryName(shadowOf(sound).getSourceResId()));
        ViewGroup screen = activity.findViewById(R.id.relativelayout2);
        // Looks only at the direct children of relativelayout2 for ad views.
        for (int i = 0; i < screen.getChildCount(); i++) {
            if (screen.getChildAt(i) instanceof DranedorAdView) {
                WebView ad = (WebView) screen.getChildAt(i);
                System.out.println("Ad: " + (ad.getVisibility() == View.VISIBLE
                        ? shadowOf(ad).getLastLoadDataWithBaseURL().data : "none (the view hid itself)"));
            }
        }
    }
}
