/*
 * Robolectric tests of the dashboard activity, plus helpers that the page tests also call.
 * startDashboard builds MainActivity through its whole start-up. findRow searches a view tree for
 * the TextView that shows a given text. tapEntry scrolls the list so the entry's row exists, then
 * clicks that row. The tests check that the list has one item per class, that the market link and
 * the share item fire the expected intents, that a fallback shows a toast, and the store path
 * mapping.
 */
package com.mivorio.dev897117.app1027671;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest
{
    /**
     * setup() runs create, start, resume and makes the activity visible, so the list is laid out
     * before a test reads it.
     */
    static MainActivity startDashboard() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Finds the row whose title is the given text. */
    static View findRow(View view, String text) {
        // The search is depth-first, checking a view before its children and earlier children
        // first, so if two rows share a title only the first is found. contentEquals compares by
        // characters, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()))
            return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findRow(group.getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        // Null for a leaf that doesn't match and for a group with no matching descendant; callers
        // assert that the result is non-null.
        return null;
    }

    static void tapEntry(MainActivity dashboard, String label) {
        // Entries below the fold have no row until the list is scrolled to them.
        String[] labels = dashboard.getResources().getStringArray(R.array.activity_000_titles);
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        ((LinearLayoutManager) list.getLayoutManager()).scrollToPosition(Arrays.asList(labels).indexOf(label));
        // Runs the layout pass that the scroll posted, so the target row is bound before the
        // search.
        ShadowLooper.idleMainLooper();
        View title = findRow(dashboard.findViewById(R.id.recycler), label);
        assertNotNull("no row " + label, title);
        ((View) title.getParent()).performClick();
        // Lets the work posted by the click run before the caller reads what was started.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void listsEntriesAndTappingTheMarketLinkOpensTheStore() {
        MainActivity dashboard = startDashboard();
        RecyclerView list = (RecyclerView) dashboard.findViewById(R.id.recycler);
        String[] classes = dashboard.getResources().getStringArray(R.array.activity_000_classes);
        // One adapter item per entry in the classes array.
        assertEquals(classes.length, list.getAdapter().getItemCount());

        tapEntry(dashboard, dashboard.getString(R.string.Googleplay_1583394068_7a4ad55c6e_title));
        // The shadow queues every intent the activity started, and getNextStartedActivity takes
        // the oldest.
        Intent opened = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://developer?id=Mivorio", opened.getDataString());
    }

    @Test
    public void marketLinkWithoutAnAmazonPageShowsAToast() {
        // The manufacturer is set before the activity is built. runIntent is then called directly,
        // and the test expects the toast and no started activity.
        ShadowBuild.setManufacturer("Amazon");
        MainActivity dashboard = startDashboard();
        new Googleplay_1583394068_7a4ad55c6e().runIntent(dashboard);
        assertEquals(dashboard.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(dashboard).getNextStartedActivity());
    }

    @Test
    public void amazonPathsAreMadeFromDetailsLinksOnly() {
        // A details link becomes "android?p=" followed by the same package. Any other link maps to
        // an empty string.
        assertEquals("android?p=a.b", IntentHelper.toAmazonPath("details?id=a.b"));
        assertEquals("", IntentHelper.toAmazonPath("developer?id=Mivorio"));
    }

    @Test
    public void glideIsSetUpThroughTheManifestModule() {
        assertEquals(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888,
                com.bumptech.glide.GlideBuilder.fromManifest(startDashboard()).decodeFormat);
    }

    @Test
    public void shareItemSharesTheApp() {
        MainActivity dashboard = startDashboard();
        // The share item must report that it was handled. Its started activity is a chooser that
        // wraps the SEND intent in EXTRA_INTENT. The SEND text must hold a details link with the
        // app's own package.
        assertTrue(dashboard.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent chooser = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + dashboard.getPackageName()));
    }
}
