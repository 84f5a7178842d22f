/*
 * Shows bundled HTML pages in a WebView, sends special link schemes to other apps, and connects
 * WebView geolocation prompts to Android runtime permissions. onCreate configures the WebView and
 * attaches ArchiveWebViewClient and ArchiveWebChromeClient. It then picks the first page from an
 * intent extra, from saved state, or from a string resource, in that order. ArchiveWebViewClient
 * keeps lastUrl so that a later about:blank navigation can be handled again or reloaded, and it
 * sets pageLoading, which onCreateOptionsMenu re-checks if the menu is created during a load. A
 * location prompt that needs permission parks its callback in geoCallback and geoOrigin until
 * onRequestPermissionsResult answers it and clears both.
 */
package com.garlevel.alossi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html112641 extends AndromoActivity
{
    /**
     * onRequestPermissionsResult matches this code to tell location requests made here from
     * results that belong to the superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x1;
    /**
     * Both location permissions are requested together, and a prompt is allowed only if every
     * returned grant result is granted.
     */
    private static final String[] locationPermissions = new String[]
    {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };
    /**
     * -1 means not yet resolved; onCreate asks ActivityStateHelper only while the field still
     * holds -1.
     */
    int parentKind = -1;
	WebView webView = null;
	MenuItem refreshMenuItem = null;

    private static AndromoActivity.ParentReachability parentChecker = new AndromoActivity.ParentReachability();

    private int pendingState = -1;
    /**
     * When true, sms and smsto links skip the SMS branch, and every link not classed as internal
     * is sent to the browser instead of loading here.
     */
    private boolean openExternally = false;
    /**
     * Set and cleared by the page start and finish callbacks, and read by onCreateOptionsMenu for
     * a menu created while a page is loading.
     */
    private boolean pageLoading = false;
    /**
     * Read in onCreate to turn on WebView geolocation, and by the prompt handler, which denies
     * every prompt while this is false.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives the built-in zoom, zoom support, overview mode and wide viewport settings in
     * onCreate.
     */
    private boolean zoomEnabled = true;
    /**
     * geoCallback and geoOrigin hold one pending geolocation prompt from the permission request
     * until its result arrives.
     */
    private GeolocationPermissions.Callback geoCallback = null;
    private String geoOrigin = null;

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.webview_main);
    }

    // Calls a no-argument WebView method by name, ignoring it if unavailable
    private void invokeWebViewMethod(String methodName)
    {
        // Lifecycle callbacks can arrive while webView is still null, and then nothing is called.
        if (webView == null)
            return;
        try
        {
            // getMethod with no parameter types matches only a public no-argument method;
            // exceptions thrown inside the call arrive as InvocationTargetException and are
            // dropped as well.
            Method m = WebView.class.getMethod(methodName);
            m.invoke(webView);
        }
        catch (NoSuchMethodException e) { /* ignore */ }
        catch (IllegalAccessException e) { /* ignore */ }
        catch (InvocationTargetException e) { /* ignore */ }
    }

    // Checks that a navigation URL does not step out of its asset folder
    private static boolean isInsideAssetFolder(String dest)
    {
        // getPathSegments returns decoded segments, so an encoded dot pair is still seen; for
        // example "/a/../b.html" yields the segments a, .. and b.html and the check fails.
        for (String segment : Uri.parse(dest).getPathSegments())
        {
            // A segment can still hold a decoded slash or a backslash, so each segment is split on
            // both before the ".." test.
            for (String part : segment.split("[/\\\\]"))
            {
                if ("..".equals(part))
                    return false;
            }
        }
        return true;
    }

    /**
     * refreshMenuItem stays null until onCreateOptionsMenu runs, so a call before that does
     * nothing; this is why the menu code re-checks pageLoading.
     */
    protected final void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the static checker shared by all instances, using a fixed key string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Html112641_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            if (parentKind == -1)
            {
                parentKind = ActivityStateHelper.getParentKind(this);
            }

            this.setToolbarTitle(R.string.Html112641_activity_title);

			// CookieSyncManager.getInstance throws unless createInstance has run, and onPause,
			// onResume and onPageFinished all call getInstance.
			CookieSyncManager.createInstance(this);

            webView = findViewById(R.id.webView1);
            webView.setWebChromeClient(new ArchiveWebChromeClient());
            if (geolocationEnabled)
                webView.getSettings().setGeolocationEnabled(true);
            webView.setWebViewClient(new ArchiveWebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

            // The database path is built from the package name and points into the app's private
            // data directory.
            webView.getSettings().setLightTouchEnabled(true);
            webView.getSettings().setDatabaseEnabled(true);
            webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
            webView.getSettings().setDomStorageEnabled(true);
            // Mixed-content mode and third-party cookies exist only from API 21, so they are set
            // only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            {
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            }

            webView.getSettings().setBuiltInZoomControls(zoomEnabled);
            // On-screen zoom buttons stay hidden whatever zoomEnabled is; pinch zoom follows the
            // built-in zoom setting.
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setSupportZoom(zoomEnabled);
            webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
            webView.getSettings().setUseWideViewPort(zoomEnabled);
            // Downloads go to any app that can view the URL with its MIME type; if none is found,
            // IntentHelper opens the URL in a browser.
            webView.setDownloadListener(new DownloadListener()
                {
                @Override
                public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength)
                {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);

                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                IntentHelper.openInBrowser(webView.getContext(), url);
                }
                }
                });

            // Page choice: a non-empty extra wins if it stays inside the asset folder, then saved
            // state, then the default resource. For example, the extra "/p2.html" loads the
            // Html112641 asset folder path plus "/p2.html", while "/../x.html" fails the check and
            // falls through.
            String navPage = "";
            Intent intent = this.getIntent();
            if (intent != null)
            {
                // getStringExtra returns null when the extra is absent, which the null check below
                // handles.
                navPage = intent.getStringExtra("com.garlevel.alossi.NAVIGATION_PAGE");
            }
            if (navPage != null && !navPage.equals("") && isInsideAssetFolder("file:///android_asset/Html112641" + navPage))
            {
                String dest = "file:///android_asset/Html112641" + navPage;
                webView.loadUrl(dest);
            }
            else if (savedInstanceState != null)
            {
                // Saved state is restored only when no valid navigation extra was given, so an
                // extra always overrides history.
                webView.restoreState(savedInstanceState);
            }
            else
            {
    			webView.loadUrl(this.getString(R.string.Html112641_webview_content));
            }

            // onDelayedAdLoad repeats this same load into the same layout.
            AdLoader.load(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
        }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The WebView is paused before cookie sync stops, and onResume resumes the WebView before
        // restarting sync.
        invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only results for this request code with a pending prompt are handled here; all others go
        // to the superclass.
        if (requestCode == PERMISSION_REQUEST_CODE && geoCallback != null && geoOrigin != null)
        {
            boolean allGranted = true;
            // An empty result array counts as denial, as does any single entry that is not
            // granted.
            if (grantResults.length > 0)
            {
                for (int grantResult : grantResults)
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED)
                    {
                        allGranted = false;
                        break;
                    }
                }
            }
            else
            {
                allGranted = false;
            }

            // The third argument false stops the WebView from remembering the decision, so a later
            // prompt from the origin asks again.
            geoCallback.invoke(geoOrigin, allGranted, false);
            // Clearing both fields makes sure the same callback is not answered by a later result.
            geoCallback = null;
            geoOrigin = null;
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);
        // If a page began loading before the menu existed, the animation is started now, because
        // onPageStarted found no item.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading)
        {
            startRefreshAnimation();
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.refresh)
		{
            // The refresh item is consumed and returns true even when webView is null.
            if (webView != null)
            {
                webView.reload();
            }
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back first walks the WebView history; only with no history left does the key reach the
        // superclass and close the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack())
        {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Writes into the same Bundle that onCreate later passes to restoreState.
        webView.saveState(outState);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdLoader.load(this, findViewById(R.id.contentAdLayout), AdSettings.Placement.CONTENT);
    }

    /*
       webview client methods
     */

    private final class ArchiveWebViewClient extends WebViewClient
    {
        /**
         * lastUrl is the last URL that handleUrlOverride or the intent helpers processed; the
         * about:blank branch uses it to handle again or reload the previous target.
         */
        String lastUrl = "";

        /**
         * lastUrl is recorded before the attempt, so a failed SMS launch can still be handled
         * again; on any failure it shows a toast and returns false, which the caller ignores.
         */
        private final boolean openSmsIntent(Uri uri, String scheme)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = IntentHelper.createSmsIntent(uri, scheme);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                return false;
            }
        }

        /**
         * An errorTextId of 0 makes a failure silent; like openSmsIntent it records lastUrl first.
         */
        private final boolean startIntentAction(String action, Uri uri, int errorTextId)
        {
            lastUrl = uri.toString();
            try
            {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            }
            catch (Exception e)
            {
                if (errorTextId != 0)
                {
                    Toast.makeText(getApplicationContext(), errorTextId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * Returns true when the navigation is handled here and the WebView must not load it, and
         * false to let the WebView load it. Branches are tested in order and the first match wins,
         * so app links and tel links leave the app even when openExternally is set.
         */
        private final boolean handleUrlOverride(WebView view, Uri uri)
        {
            String scheme = uri.getScheme();
            String url = uri.toString();

            // lastUrl is recorded whether or not opening the app link worked, and a failure shows
            // the display form of the URI.
            if (UrlUtils.isAppLink(uri))
            {
                if (!IntentHelper.openAppLink(Html112641.this, uri))
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                }
                lastUrl = uri.toString();
                return true;
            }
            else if ("tel".equals(scheme))
            {
                //dialer Intent
                Uri linkUri = IntentUriBuilder.addSourceFlags(UrlUtils.getDialUri(uri), 5432);
                startIntentAction(Intent.ACTION_DIAL, linkUri, R.string.dialer_not_available);
                return true;
            }
            else if (!openExternally && ("sms".equals(scheme) || "smsto".equals(scheme)))
            {
                //sms Intent
                Uri linkUri = IntentUriBuilder.addSourceFlags(uri, 5432);
                openSmsIntent(linkUri, scheme);
                return true;
            }
            else if ("mailto".equals(scheme))
            {
                Uri linkUri = IntentUriBuilder.addSourceFlags(uri, 5418);
                startIntentAction(Intent.ACTION_VIEW, linkUri, R.string.no_email_clients_configured);
                return true;
            }
            else if ("geo".equals(scheme))
            {
                //address navigation
                Uri linkUri = IntentUriBuilder.addSourceFlags(uri, 5418);
                startIntentAction(Intent.ACTION_VIEW, linkUri, R.string.no_app_found_to_open_map_location);
                return true;
            }
            else if ("market".equals(scheme))
            {
                //Android market
                Uri linkUri = IntentUriBuilder.addSourceFlags(uri, 5432);
                startIntentAction(Intent.ACTION_VIEW, linkUri, R.string.no_app_found_to_open_market_link);
                return true;
            }
            else if ("vnd.youtube".equals(scheme))
            {
                //youtube link
                Uri linkUri = IntentUriBuilder.addSourceFlags(uri, 5383);
                startIntentAction(Intent.ACTION_VIEW, linkUri, R.string.no_app_found_to_open_url);
                return true;
            }
            else if (openExternally)
            {
                // Declared outside the try so the catch can tell how far conversion got before the
                // failure.
                String externalUrl = null;
                Uri externalUri = null;
                try
                {
                    // Internal links still load inside the WebView even in external mode.
                    if (UrlUtils.isInternalLink(uri))
                    {
                        lastUrl = url;
                        return false;
                    }

                    externalUri = IntentUriBuilder.toExternalUri(uri);
                    externalUrl = externalUri.toString();

                    try
                    {
                        // A missing browser is caught here with a toast and does not reach the
                        // outer catch, so lastUrl still becomes the external URL.
                        IntentHelper.openInBrowser(view.getContext(), externalUrl);
                    }
                    catch (ActivityNotFoundException e)
                    {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastUrl = externalUrl;
                    return true;
                }
                catch (Exception e2)
                {
                    // Failure paths: an internal link shows a formatted URL and falls through; a
                    // failure after conversion reports the external URI and records it; any other
                    // failure reports the original URI.
                    if (UrlUtils.isInternalLink(uri))
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatDisplayUrl(UrlUtils.getDisplayUrl(uri))), Toast.LENGTH_SHORT).show();
                    }
                    else if (externalUri != null)
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(externalUri)), Toast.LENGTH_SHORT).show();
                        lastUrl = externalUrl;
                        return true;
                    }
                    else
                    {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.getDisplayUrl(uri)), Toast.LENGTH_SHORT).show();
                    }
                }

                // Every failure path that reaches here consumes the navigation, so the WebView
                // never loads the link itself.
                lastUrl = url;
                return true;
            }
            else if ("file:///android_asset/webkit/".equals(url))
            {
                // This exact URL is left for the WebView to load itself.
                return false;
            }
            else if ("about:blank".equalsIgnoreCase(url))
            {
                // about:blank is never shown: if the previous URL used a scheme that is handed to
                // other apps, that URL goes through this method again; otherwise the previous URL
                // is loaded instead.
                Uri lastUri = Uri.parse(lastUrl);
                boolean blocked = false;
                if (lastUri != null)
                {
                    String lastScheme = lastUri.getScheme();
                    // schemes that are handed to other apps get handled again instead of being reloaded
                    if ("andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme) || "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme) || "sms".equals(lastScheme) || "smsto".equals(lastScheme))
                    {
                        blocked = true;
                    }
                }
                if (blocked)
                {
                    // The saved URI has a scheme other than about:blank, so re-entering this
                    // method follows its scheme branch rather than this one.
                    handleUrlOverride(view, lastUri);
                    return true;
                }
                else
                {
                    view.loadUrl(lastUrl);
                    return true;
                }
            }

            // Default case, for example an ordinary http page: record it and let the WebView load
            // it.
            lastUrl = url;
            return false;
        }

        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // Overload used from API 24; it hands the request's URI to the shared handler.
            return handleUrlOverride(view, request.getUrl());
        }

        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // A null or empty URL is recorded and consumed without loading anything.
            if (url == null || url.equals(""))
            {
                lastUrl = url;
                return true;
            }
            return handleUrlOverride(view, Uri.parse(url));
        }

        @Override
        public final void onLoadResource(WebView view, String url)
        {
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap icon)
        {
            // Setting the flag first lets onCreateOptionsMenu start the animation if the menu does
            // not exist yet.
            pageLoading = true;
            startRefreshAnimation();
        }

        @Override
        public final void onPageFinished(WebView view, String url)
        {
            pageLoading = false;
            if (refreshMenuItem != null)
            {
                MenuItemCompat.collapseActionView(refreshMenuItem);
            }
            // Writes cookies to storage after each page finishes loading.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
        }
    }

    /*
       webchromeclient methods
     */

    private final class ArchiveWebChromeClient extends WebChromeClient
    {
        @Override
        public final void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
        {
            // The quota grows to twice the estimated size; for example, an estimate of 5 MB allows
            // 10 MB.
            quotaUpdater.updateQuota(estimatedSize * 2);
        }

        @Override
        public final void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
        {
            if (geolocationEnabled)
            {
                // With both permissions already held, the prompt is allowed at once and not
                // retained.
                if (ContextCompat.checkSelfPermission(Html112641.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Html112641.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    callback.invoke(origin, true, false);
                }
                else
                {
                    // The callback and origin are stored before asking, so the dialog handlers and
                    // onRequestPermissionsResult can answer the prompt later.
                    geoCallback = callback;
                    geoOrigin = origin;
                    // When the system says a rationale should be shown, a dialog explains the
                    // request: OK asks for permission, while Cancel or dismissing the dialog
                    // denies the prompt.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html112641.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
                            ActivityCompat.shouldShowRequestPermissionRationale(Html112641.this, Manifest.permission.ACCESS_COARSE_LOCATION))
                    {
                        String msg = getString(R.string.location_permission_request);
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Html112641.this, Html112641.locationPermissions, PERMISSION_REQUEST_CODE);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        geoCallback.invoke(geoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                geoCallback.invoke(geoOrigin, false, false);
                            }
                        };
                        AlertDialog.Builder builder = new AlertDialog.Builder(Html112641.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(cancelListener);
                        builder.create().show();
                    }
                    else
                    {
                        // With no rationale needed, permission is requested directly and the
                        // answer arrives in onRequestPermissionsResult.
                        ActivityCompat.requestPermissions(Html112641.this, Html112641.locationPermissions, PERMISSION_REQUEST_CODE);
                    }
                }
            }
            else
            {
                callback.invoke(origin, false, false);
            }
        }
    }
}
