/*
 * Starts the app's launcher activity under Robolectric on a 480x800 mdpi screen and hooks the
 * audio and cache services into bindService. It can open one dashboard entry, then runs any
 * IntentServices the screen started by calling their onHandleIntent directly. Finally it prints
 * every visible text and renders the decor view into a PNG. The bindings must be registered before
 * the activity's setup so that its bind calls receive these binders. The started services run only
 * after the main looper has been idled.
 */
package com.mivorio.dev897117.app1027671;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command (see README): launches the manifest's launcher activity under Robolectric,
 * optionally taps the dashboard entry named by -Dapp.open, prints the texts the screen shows and
 * saves a picture of it to target/screen.png. Surefire leaves it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppStart
{
    @Test
    public void start() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Takes the first launcher match; the query is limited to this app's package, and an empty
        // list would throw here.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        // The host binds the pages to the audio service and the cache service.
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), audio.onBind(null));
        // Each service is created once and its onBind result handed to the shadow. The audio
        // binding is matched on its component alone, and the cache binding on this exact Intent.
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class),
                new android.content.ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
        // setup drives the activity through create, start and resume and makes its window visible,
        // which the drawing below needs.
        Activity screen = Robolectric.buildActivity(launcher, main).setup().get();

        String open = System.getProperty("app.open", "");
        if (!open.isEmpty()) {
            // The entry can be named either by its class name or by its label, because the two
            // arrays share the same indices.
            String[] names = screen.getResources().getStringArray(R.array.activity_000_classes);
            for (int i = 0; i < names.length; i++) {
                if (names[i].equals(open) || TrackLabels.getLabel(screen, i).equals(open)) {
                    ((MivorioRecyclerActivity) screen).openEntry(i);
                    // The shadow only records the started intent, so the target activity is built
                    // here from its component; an intent without a component is just printed.
                    Intent started = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivity();
                    if (started != null && started.getComponent() != null)
                        screen = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
                    else if (started != null)
                        System.out.println("Started: " + started);
                }
            }
        }
        // Lets posted work run first, such as a playlist load the page asked for, so its service
        // starts are queued before the loop below reads them.
        ShadowLooper.idleMainLooper();
        // The host runs the intent services the screen started (a page's playlist manager).
        for (Intent sent; (sent = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Class<?> type = Class.forName(sent.getComponent().getClassName());
            // Only IntentService subclasses run; other started services are taken off the queue
            // and ignored.
            if (android.app.IntentService.class.isAssignableFrom(type)) {
                Object service = Robolectric.buildService(type.asSubclass(android.app.IntentService.class), sent).create().get();
                java.lang.reflect.Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                // Reflection reaches the protected handler and does the worker thread's job
                // synchronously; idling afterwards delivers whatever it posted to the main thread.
                handle.invoke(service, sent);
                ShadowLooper.idleMainLooper();
            }
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"");
        printTexts(root, "  ");

        // The exact 480x800 specs match the configured qualifiers at mdpi, so the layout fills the
        // bitmap pixel for pixel.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist for the write to succeed.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }

    private static void printTexts(View view, String indent) {
        // A hidden or gone view prunes its whole subtree, empty texts are skipped, and every line
        // uses the same indent.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                printTexts(group.getChildAt(i), indent);
        }
    }
}
