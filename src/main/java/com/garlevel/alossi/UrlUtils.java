/*
 * Static checks and conversions for link uris: scheme and prefix tests, a dialer uri builder and
 * readable display forms.
 */
package com.garlevel.alossi;

import android.net.Uri;

/**
 * Tells the kinds of links in the archive apart and gives their readable forms.
 */
public class UrlUtils
{
    private static final String ASSET_PREFIX = "file:///android_asset/";

    /**
     * App links use the "andromo" scheme; see IntentHelper.openAppLink.
     */
    public static boolean isAppLink(Uri uri)
    {
        // The scheme comparison ignores case, so ANDROMO:x counts too; a null uri is never an app
        // link.
        return uri != null && "andromo".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * True for pages bundled in the app's assets.
     */
    public static boolean isInternalLink(Uri uri)
    {
        // The comparison is on the whole string and case-sensitive, so only the exact prefix
        // matches.
        return uri != null && uri.toString().startsWith(ASSET_PREFIX);
    }

    /**
     * A tel: uri that the dialer takes, e.g. "tel://555-1234" gives "tel:555-1234".
     */
    public static Uri getDialUri(Uri uri)
    {
        String number = uri.getSchemeSpecificPart();
        // A uri without a scheme-specific part still yields a tel: uri, with an empty number.
        if (number == null)
            number = "";
        if (number.startsWith("//"))
            number = number.substring(2);
        // fromParts encodes the number where needed, so a character such as # stays part of the
        // number.
        return Uri.fromParts("tel", number, null);
    }

    /**
     * The link as a person reads it, with escaped characters decoded.
     */
    public static String getDisplayUrl(Uri uri)
    {
        return Uri.decode(uri.toString());
    }

    /**
     * Shortens a bundled page's address to its path inside the assets.
     */
    public static String formatDisplayUrl(String url)
    {
        if (url.startsWith(ASSET_PREFIX))
            return url.substring(ASSET_PREFIX.length());
        return url;
    }
}
