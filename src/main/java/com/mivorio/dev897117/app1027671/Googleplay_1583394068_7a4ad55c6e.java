/*
 * Opens a store listing for the sublink string resource, choosing one of three store branches
 * through IntentHelper and logging each opened link as a Market analytics event. The Amazon branch
 * shows a toast when no path can be derived, while the alternate-market branch does nothing on a
 * null or empty URL.
 */
package com.mivorio.dev897117.app1027671;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1583394068_7a4ad55c6e {

    public void runIntent(Context context) {

        final String sublink = context.getApplicationContext().getResources().getString(R.string.Googleplay_1583394068_7a4ad55c6e_sublink);

        if (IntentHelper.isAmazonMarket()) {
            final String donateUrl = IntentHelper.toAmazonPath(sublink);
            if (donateUrl.length() > 0) {
                final String shortUrl = "amzn://apps/" + donateUrl;
                final String longUrl = "http://www.amazon.com/gp/mas/dl/" + donateUrl;
                IntentHelper.openMarketUrl(context, shortUrl, longUrl);
                Analytics.logEvent("Market", shortUrl, null);
            }
            else {
                final Toast toast = Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT);
                toast.show();
            }
        }
        else if (IntentHelper.usesAlternateMarket()) {
            final String donateUrl = IntentHelper.getAlternateMarketUrl(context, sublink);
            if (donateUrl != null && !donateUrl.equals("")) {
                IntentHelper.openMarketUrl(context, donateUrl, donateUrl);
                Analytics.logEvent("Market", donateUrl, null);
            }
        }
        else {

            final String shortUrl = "market://" + sublink;
            final String longUrl = (sublink.startsWith("details?") || sublink.startsWith("developer?") ? "http://play.google.com/store/apps/" :
                    (sublink.startsWith("dev?") ? "https://play.google.com/store/apps/" :
                            "http://play.google.com/store/")) + sublink;

            IntentHelper.openMarketUrl(context, shortUrl, longUrl);
            Analytics.logEvent("Market", shortUrl, null);
        }


    }

}
