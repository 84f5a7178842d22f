/*
 * Opens the store link held in R.string.Market288985_sublink and picks the target from
 * IntentHelper's store checks. The first store check turns the link into an app ID and opens a
 * store scheme URI with a web fallback. The second asks IntentHelper for a store URL and uses it
 * for both attempts. Otherwise the link becomes a market URI with a web store fallback.
 */
package com.garlevel.alossi;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market288985
{
    public void runIntent(Context context)
    {
        // Resources come from the application context, while the caller's context is used to
        // launch the intents.
        final Resources res = context.getApplicationContext().getResources();
        String url = res.getString(R.string.Market288985_sublink);
        if (IntentHelper.isAmazonStore())
        {
            String appId = IntentHelper.getAmazonAppId(url);
            // An empty app ID shows a toast instead of opening anything.
            if (appId.length() > 0)
                IntentHelper.openWithFallback(context, "amzn://apps/" + appId, "http://www.amazon.com/gp/mas/dl/" + appId);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
        else if (IntentHelper.isAlternateStore())
        {
            String storeUrl = IntentHelper.getAlternateStoreUrl(context, url);
            // A null or empty store URL does nothing and shows no message.
            if (storeUrl != null && !storeUrl.equals(""))
            {
                IntentHelper.openWithFallback(context, storeUrl, storeUrl);
            }
        }
        else
        {
            String marketUrl = "market://" + url;

            // Links starting with "dev?" get an https fallback under the apps path, and any other
            // prefix goes directly under the store path.
            if (url.startsWith("details?") || url.startsWith("developer?"))
                url = "http://play.google.com/store/apps/" + url;
            else if (url.startsWith("dev?"))
                url = "https://play.google.com/store/apps/" + url;
            else
                url = "http://play.google.com/store/" + url;

            IntentHelper.openWithFallback(context, marketUrl, url);
        }
    }
}
