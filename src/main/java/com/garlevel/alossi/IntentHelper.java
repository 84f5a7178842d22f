/*
 * Builds ACTION_VIEW or ACTION_SENDTO intents from link strings and starts them, telling the user
 * by toast when nothing takes a link. The store helpers return constants or rewrite sublinks, and
 * with both store flags fixed false callers take their default store branches. startView is the
 * shared starter: it returns false instead of throwing when no activity matches.
 */
package com.garlevel.alossi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

/**
 * Starts the other apps that links are handed to: browsers, the store, the SMS app, and this app's
 * own screens for app links.
 */
public class IntentHelper
{
    /**
     * This build is made for the Play store; the Amazon Appstore and alternate store branches of
     * the callers stay for builds made for those stores.
     */
    private static final boolean AMAZON_STORE = false;
    /**
     * Fixed false like AMAZON_STORE, so isAlternateStore always returns false.
     */
    private static final boolean ALTERNATE_STORE = false;

    public static boolean isAmazonStore()
    {
        return AMAZON_STORE;
    }

    public static boolean isAlternateStore()
    {
        return ALTERNATE_STORE;
    }

    /**
     * Maps a Play store sublink to the Amazon Appstore's form: "details?id=com.x" gives
     * "android?p=com.x". Any other sublink gives "".
     */
    public static String getAmazonAppId(String sublink)
    {
        if (sublink.startsWith("details?id="))
            return "android?p=" + sublink.substring("details?id=".length());
        return "";
    }

    /**
     * The store URL of a build made for an alternate store; a Play store build has none and gives
     * "".
     */
    public static String getAlternateStoreUrl(Context context, String sublink)
    {
        return "";
    }

    /**
     * Opens primaryUrl, or fallbackUrl when no app takes the first; when neither is taken the
     * user is told that the store link could not be opened.
     */
    public static boolean openWithFallback(Context context, String primaryUrl, String fallbackUrl)
    {
        // Both attempts are non-browsable views, so the primary url may go to a store app; the
        // fallback is tried only when no activity takes the first.
        if (startView(context, primaryUrl, false) || startView(context, fallbackUrl, false))
            return true;
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        return false;
    }

    /**
     * Opens url in a browser; with no browser the user is told so and false is returned.
     */
    public static boolean openInBrowser(Context context, String url)
    {
        if (startView(context, url, true))
            return true;
        Toast.makeText(context, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
    }

    private static boolean startView(Context context, String url, boolean browsable)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // CATEGORY_BROWSABLE limits the match to activities that accept links opened from a
        // browser.
        if (browsable)
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // Starting an activity from a context that is not an Activity needs a new task, otherwise
        // startActivity throws.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            context.startActivity(intent);
            return true;
        }
        catch (ActivityNotFoundException e)
        {
            return false;
        }
    }

    /**
     * An intent for the SMS app from an sms: or smsto: link (scheme is the link's scheme), e.g.
     * "sms:555-1234?body=Hi" sends "Hi" to 555-1234. The body goes in the "sms_body" extra.
     */
    public static Intent createSmsIntent(Uri uri, String scheme)
    {
        // sms links are opaque, so the query is split off the scheme-specific part by hand.
        String number = uri.getSchemeSpecificPart();
        String body = null;
        int q = number.indexOf('?');
        if (q >= 0)
        {
            // Every &-separated parameter is checked, the last body= wins, and its value is used
            // as it stands: "smsto:555?x=1&body=Hi" gives number "555" and body "Hi".
            for (String param : number.substring(q + 1).split("&"))
            {
                if (param.startsWith("body="))
                    body = param.substring("body=".length());
            }
            number = number.substring(0, q);
        }
        if (number.startsWith("//"))
            number = number.substring(2);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, number, null));
        if (body != null)
            intent.putExtra("sms_body", body);
        return intent;
    }

    /**
     * Opens an app link, andromo://&lt;screen&gt;[/&lt;page&gt;]: the screen is the simple class
     * name of one of this app's activities, and a page path goes to it as the NAVIGATION_PAGE
     * extra. Returns false when no such screen exists or it could not be started.
     */
    public static boolean openAppLink(Activity activity, Uri uri)
    {
        String screen = uri.getHost();
        if (screen == null)
            return false;
        try
        {
            ActivityInfo[] activities = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities)
            {
                // The simple name is the part after the last dot, compared ignoring case: host
                // "mainactivity" matches "a.b.MainActivity".
                String name = info.name.substring(info.name.lastIndexOf('.') + 1);
                if (name.equalsIgnoreCase(screen))
                {
                    Intent intent = new Intent();
                    intent.setClassName(activity, info.name);
                    String page = uri.getPath();
                    // A path of just "/" is not passed, so a link ending in the screen and a slash
                    // opens the screen with no page.
                    if (page != null && page.length() > 1)
                        intent.putExtra("com.garlevel.alossi.NAVIGATION_PAGE", page);
                    activity.startActivity(intent);
                    return true;
                }
            }
        }
        catch (PackageManager.NameNotFoundException | ActivityNotFoundException e)
        {
            // falls through to false
        }
        // Reached when no activity's simple name matches, or when the package lookup or the start
        // throws.
        return false;
    }
}
