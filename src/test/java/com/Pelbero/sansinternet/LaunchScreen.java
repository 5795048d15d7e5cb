package com.Pelbero.sansinternet;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import station.Station;

/**
 * The app's start, left out of the test run (surefire runs only *Test classes):
 * {@code mvn -q test -Dtest=LaunchScreen -Dscreen=Audio553973}
 * launches the screen the way the host does, through its MAIN/LAUNCHER entry in the manifest, with
 * the stand-in station on localhost:8765 and the audio service bound to it. It writes a screenshot
 * (target/&lt;screen&gt;.png, or -Dscreenshot=file.png) and prints the screen's title and rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchScreen {

    @Test
    public void launch() throws Exception {
        // Both properties have defaults; only -Dscreen changes the screen.
        String screen = System.getProperty("screen", "Audio553973");
        File png = new File(System.getProperty("screenshot", "target/" + screen + ".png"));
        // Port 8765 is the one the test playlists name.
        Station station = Station.start(8765, new File("stubs/station-media"));
        try {
            AudioService service = Robolectric.buildService(AudioService.class).create().get();
            Activity activity = start(screen, service).get();
            RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
            // Runs the services the screen starts (its playlist manager loads or expands the list)
            // as the system would, one instance per class, and delivers what they broadcast, until
            // the list has rows.
            Map<String, ServiceController<? extends Service>> running = new HashMap<>();
            // Up to 30 rounds, stopping as soon as the list has rows.
            for (int i = 0; i < 30 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
                for (Intent intent : deliver(service))
                    running.computeIfAbsent(intent.getComponent().getClassName(), LaunchScreen::buildService).withIntent(intent).startCommand(0, i);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Real time as well, for work done off the main looper.
                Thread.sleep(100);
            }

            View decor = activity.getWindow().getDecorView();
            // The size comes from the laid-out decor view. NATIVE graphics mode draws real pixels.
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("Title: " + activity.getActionBar().getTitle());
            RecyclerView.Adapter<?> rows = list.getAdapter();
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                View row = rows.getView(i, null, list);
                TextView title = (TextView) row.findViewById(R.id.row_title);
                // A bold title marks the current track, printed with "> ".
                boolean current = title.getTypeface() != null && title.getTypeface().isBold();
                System.out.println((current ? "> " : "  ") + i + ". " + title.getText() + " - "
                        + ((TextView) row.findViewById(R.id.row_description)).getText());
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // Stops the station even when the launch fails.
            station.stop();
        }
    }

    /**
     * Hands the intents the code under test started for the playback service to service, as the
     * system would, and runs the main looper.
     * @return the intents that started other services
     */
    static List<Intent> deliver(AudioService service) {
        List<Intent> others = new ArrayList<>();
        Intent intent;
        // Drains every queued start, not just the first.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
            else
                others.add(intent);
        }
        // Runs what the service posted while handling the intents.
        shadowOf(Looper.getMainLooper()).idle();
        return others;
    }

    static ServiceController<? extends Service> buildService(String className) {
        try {
            // Only created. The caller delivers the commands.
            return Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Starts a screen from its launcher entry, the playback service bound to it as the system
     * would bind it.
     */
    static ActivityController<? extends Activity> start(String screen, AudioService service) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ActivityInfo entry = null;
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // The class name must equal the package name, a dot and the screen. The last match
            // wins.
            if (info.activityInfo.name.equals(app.getPackageName() + "." + screen))
                entry = info.activityInfo;
        }
        assertNotNull("no launcher entry for " + screen, entry);
        // Started in a new task, as a launcher starts it.
        launcher.setClassName(entry.packageName, entry.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Set before the activity exists, so its bindService connects to the given service.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(new Intent(app, AudioService.class)));
        Class<? extends Activity> cls = Class.forName(entry.name).asSubclass(Activity.class);
        // setup runs create, start and resume before the view is made visible.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launcher).setup().visible();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
