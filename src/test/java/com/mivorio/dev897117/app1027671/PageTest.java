package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Base of the page tests: a page is opened from the dashboard as the app opens it, its playlist
 * manager runs on what the page asks of it, and the AudioService the page binds to is real.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PageTest
{
    protected final Application app = RuntimeEnvironment.getApplication();
    protected AudioService service;
    protected final PausedExecutorService background = new PausedExecutorService();
    protected SetRingtoneServiceTest.MediaProvider media;
    /** What the page started besides its playlist manager, while the manager ran. */
    protected final java.util.List<Intent> otherServices = new java.util.ArrayList<>();

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
    }

    /** Runs the page's playlist manager on what the page asked of it (load, expand). */
    protected void runPlaylistManager() throws Exception {
        ShadowLooper.idleMainLooper();
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = sent.getComponent() != null ? sent.getComponent().getClassName() : "";
            if (name.endsWith("_PlaylistManager")) {
                IntentService manager = (IntentService) Robolectric.buildService(
                        Class.forName(name).asSubclass(IntentService.class)).create().get();
                Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(manager, sent);
                ShadowLooper.idleMainLooper();
            } else {
                otherServices.add(sent);
            }
        }
    }

    /**
     * Opens the page's dashboard entry, checks that it lists its own tracks, taps the second row
     * and runs the play: the service reports Playing and the page swaps play for pause.
     */
    protected Activity opensListsAndPlays(String page) throws Exception {
        MainActivity dashboard = DashboardTest.startDashboard();
        int titlesId = app.getResources().getIdentifier(page + "_track_titles", "array", app.getPackageName());
        int labelId = app.getResources().getIdentifier(page + "_activity_title", "string", app.getPackageName());
        DashboardTest.tapEntry(dashboard, app.getString(labelId));
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(getClass().getPackage().getName() + "." + page, opened.getComponent().getClassName());

        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(opened.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, opened).setup().get();
        runPlaylistManager();
        String[] titles = app.getResources().getStringArray(titlesId);
        View list = activity.findViewById(R.id.recycler);
        for (String title : titles)
            assertNotNull(page + " lists " + title, DashboardTest.findRow(list, title));

        ((View) DashboardTest.findRow(list, titles[1]).getParent()).performClick();
        Intent play = shadowOf(app).getNextStartedService();
        while (play != null && !AudioService.ACTION_PLAY.equals(play.getAction()))
            play = shadowOf(app).getNextStartedService();
        assertNotNull(page + " sends play", play);
        service.onStartCommand(play, 0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        return activity;
    }

    /**
     * The host a page's controls need: mounted storage, an asset's file descriptor known by its
     * offset, background tasks run when the test says, and the media store.
     */
    protected void prepareDevice() {
        if (media != null)
            return;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowPausedAsyncTask.overrideExecutor(background);
        media = Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** Hands the services the intents the page started, as the system would. */
    protected void deliver() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()))
                service.onStartCommand(intent, 0, 1);
            else if (name.equals(SetRingtoneService.class.getName()))
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            ShadowLooper.idleMainLooper();
        }
    }

    protected static View row(Activity page, String title) {
        View text = DashboardTest.findRow(page.findViewById(R.id.recycler), title);
        assertNotNull("no row " + title, text);
        return (View) text.getParent();
    }

    /** Long-presses the row and picks the entry of its context menu. */
    protected static void pickFromRowMenu(Activity page, String title, int entry) {
        View row = row(page, title);
        assertTrue(row.isLongClickable());
        ContextMenuBuilder menu = new ContextMenuBuilder(page);
        row.createContextMenu(menu);
        MenuItem picked = null;
        for (int i = 0; i < menu.size(); i++)
            if (page.getString(entry).contentEquals(menu.getItem(i).getTitle()))
                picked = menu.getItem(i);
        assertNotNull(picked);
        page.onContextItemSelected(picked);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Picks "track info" (context-menu group 6) for the row at position and waits until the page
     * shows it: a stream's status lookup runs on a background thread.
     */
    protected static void pickTrackInfo(Activity page, int position, java.util.function.BooleanSupplier shown) throws InterruptedException {
        RoboMenuItem trackInfo = new RoboMenuItem(position);
        trackInfo.setGroupId(6);
        page.onContextItemSelected(trackInfo);
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    protected void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), mode);
    }

    /** The item of the options menu the page builds. */
    protected static MenuItem optionsItem(Activity page, int id) {
        MenuBuilder menu = new MenuBuilder(page);
        page.onCreateOptionsMenu(menu);
        page.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(id));
        return menu.findItem(id);
    }

    protected static String sharedText(Activity page) {
        page.onOptionsItemSelected(optionsItem(page, R.id.share));
        Intent sent = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * On an opened page, for its first two (bundled) tracks: tapping the row plays it, pause and
     * play swap, share names it, its track info shows its title and artist tag, it becomes the
     * ringtone after the page's permission steps, and next moves on; then shuffle on and repeat all
     * from the menu.
     */
    protected void usesItsControls(Activity page) throws Exception {
        prepareDevice();
        String name = page.getClass().getSimpleName();
        String[] titles = app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()));
        String[] files = app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()));
        String folder = service.getPlaylist().folder;
        for (int i = 0; i < 2; i++) {
            row(page, titles[i]).performClick();
            deliver();
            assertEquals(titles[i], service.getCurrentItem().title);
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            page.findViewById(R.id.pause).performClick();
            deliver();
            assertEquals(AudioService.PlaybackState.Paused, service.getState());
            assertEquals(View.VISIBLE, page.findViewById(R.id.play).getVisibility());
            assertEquals(View.GONE, page.findViewById(R.id.pause).getVisibility());
            page.findViewById(R.id.play).performClick();
            deliver();
            assertEquals(AudioService.PlaybackState.Playing, service.getState());
            assertEquals(View.VISIBLE, page.findViewById(R.id.pause).getVisibility());

            assertTrue(sharedText(page).startsWith("Listening to " + titles[i]));

            try (AssetFileDescriptor file = app.getAssets().openFd(folder + "/" + files[i])) {
                DataSource asset = DataSource.toDataSource("asset@" + file.getStartOffset());
                ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, titles[i]);
                ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + i);
            }
            pickFromRowMenu(page, titles[i], R.string.audio_context_menu_track_info);
            background.runAll();
            ShadowLooper.idleMainLooper();
            View info = ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
            assertEquals(titles[i], ((TextView) info.findViewById(R.id.title_text)).getText().toString());
            assertEquals("Artist " + i, ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
            // Robolectric prepares a managed dialog only when it creates it: drop it, as closing it
            // on a device would leave it to be prepared again.
            page.removeDialog(shadowOf(page).getLastShownDialogId());

            // The permission steps: write settings on the system screen, then storage.
            setWriteSettings(AppOpsManager.MODE_ERRORED);
            pickFromRowMenu(page, titles[i], R.string.audio_context_menu_ringtone);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent settings = shadowOf(page).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            setWriteSettings(AppOpsManager.MODE_ALLOWED);
            shadowOf(page).receiveResult(settings, Activity.RESULT_OK, null);
            // The system's permission screen grants storage, its answer delivered as the system does.
            Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
            String[] names = asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, names[0]);
            assertNull(shadowOf(app).peekNextStartedService());
            shadowOf(page).receiveResult(asked, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_GRANTED}));
            deliver();
            Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
            assertNotNull(name + " sets a ringtone", ringtone);
            assertEquals(titles[i], media.rows.get((int) ContentUris.parseId(ringtone) - 1)
                    .getAsString(MediaStore.MediaColumns.TITLE));

            page.findViewById(R.id.next).performClick();
            deliver();
            assertNotEquals(titles[i], service.getCurrentItem().title);
        }
        assertNotEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertNotEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        page.onOptionsItemSelected(optionsItem(page, R.id.shuffle_mode_on));
        page.onOptionsItemSelected(optionsItem(page, R.id.repeat_mode_all));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
    }
}
