/*
 * Holds static helpers for store links. createShareIntent wraps a plain-text message carrying the
 * app's store details link in a chooser. openMarketUrl tries a short store URL, then a long web
 * URL, and falls back to a toast. The remaining methods choose which store form is used.
 */
package com.mivorio.dev897117.app1027671;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

/**
 * Store links and the app's share intent.
 */
public final class IntentHelper
{
    private IntentHelper() {
    }

    public static Intent createShareIntent(Context context) {
        // The link is built from the running package name, so each build shares its own id.
        String link = "http://play.google.com/store/apps/details?id=" + context.getPackageName();
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // share_app_text takes two arguments: the app name and the link.
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text, context.getString(R.string.app_name), link));
        return Intent.createChooser(send, context.getString(R.string.options_menu_share));
    }

    /**
     * True on Amazon devices, whose store takes amzn:// links.
     */
    public static boolean isAmazonMarket() {
        // Build.MANUFACTURER is compared ignoring case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * This build is published on the regular stores only.
     */
    public static boolean usesAlternateMarket() {
        return false;
    }

    /**
     * Turns a store path such as "details?id=pkg" into the Amazon path "android?p=pkg"; gives ""
     * for paths that Amazon has no page for.
     */
    public static String toAmazonPath(String sublink) {
        String prefix = "details?id=";
        // e.g. "details?id=com.x" becomes "android?p=com.x"; any other path gives "".
        if (sublink.startsWith(prefix))
            return "android?p=" + sublink.substring(prefix.length());
        return "";
    }

    /**
     * No alternate store is used (see usesAlternateMarket), so there is no URL.
     */
    public static String getAlternateMarketUrl(Context context, String sublink) {
        return null;
    }

    /**
     * Opens the store app with the short URL, else the web page with the long URL, else shows a
     * toast.
     */
    public static void openMarketUrl(Context context, String shortUrl, String longUrl) {
        // The short URL goes first; an ActivityNotFoundException moves on to the long one, and the
        // first successful start returns.
        for (String url : new String[] { shortUrl, longUrl }) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // NEW_TASK lets a Context that is not an activity start the activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // try the next form
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
