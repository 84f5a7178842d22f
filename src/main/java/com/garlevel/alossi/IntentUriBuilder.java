/*
 * Both methods return the very uri object they are given, so links reach other apps and the
 * outside browser exactly as the page wrote them. addSourceFlags does not use its flags argument.
 */
package com.garlevel.alossi;

import android.net.Uri;

/**
 * Prepares the uris that links hand to other apps.
 */
public class IntentUriBuilder
{
    /**
     * The flags tell which kind of link the uri came from (5432 dial, sms and store, 5418 mail
     * and map, 5383 video). The apps that take these links accept only the uri as the page wrote
     * it, so it is handed on unchanged, scheme included.
     */
    public static Uri addSourceFlags(Uri uri, int flags)
    {
        return uri;
    }

    /**
     * The address an outside browser opens: the WebView's links are absolute web links, which it
     * takes as they are.
     */
    public static Uri toExternalUri(Uri uri)
    {
        return uri;
    }
}
