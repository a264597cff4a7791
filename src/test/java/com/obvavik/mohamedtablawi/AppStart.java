/*
 * Launches the app's launcher activity under Robolectric, with a local audio server running, and
 * prints the action bar title, each list row and the player controls. The server starts first and
 * streams track1.wav, so the screen can reach its remote rows as soon as it opens. The launch
 * intent from the package manager names the activity class, which Robolectric builds through
 * setup, and host.pump then runs the work queued by the launch before anything is read. The
 * finally block tears down the host and stops the server even when a lookup or cast throws.
 */
package com.obvavik.mohamedtablawi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import audiohost.AudioHostServer;

/**
 * Starts the app as Android would, with Robolectric as its host: the launcher activity from the
 * manifest, its services run by RobolectricHost, and the loopback stand-in server for its remote
 * tracks. Prints what the screen shows. Not a test: run
 * it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        RobolectricHost host = new RobolectricHost();
        // The server serves the same audio assets the app ships.
        AudioHostServer server = new AudioHostServer(new File("src/main/assets/audio"));
        server.streamFile = "track1.wav";
        server.start();
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // asSubclass throws a ClassCastException if the manifest's launcher is not an
            // Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup drives the activity through create, start, post-create, resume and visible, as
            // a real launch would.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            host.pump();
            System.out.println("Title: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
            RecyclerView list = activity.findViewById(R.id.recycler);
            // A RecyclerView has no child rows until it is measured and laid out; the 480 by 4000
            // pixel box gives it room to lay out the rows that fit, which then print below.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 4000);
            // getChildCount counts only the rows laid out above, not the adapter's full item
            // count.
            for (int i = 0; i < list.getChildCount(); i++) {
                View row = list.getChildAt(i);
                System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                        + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
            }
            System.out.println("Controls: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                    + " " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                    + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                    + ", play " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                    + ", pause " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        } finally {
            // The host is destroyed before the server stops, while the services can still reach
            // it.
            host.destroy();
            server.stop();
        }
    }
}
