/*
 * Drives the Html112641 screen under Robolectric. Each test builds the activity, with or without a
 * navigation page, and takes its WebView and the WebViewClient the screen installed on it. URLs
 * are then fed in through tap, which copies how the view asks the client first and loads the URL
 * only when the client declines it. Started intents come from the application shadow, toasts from
 * ShadowToast, and loaded URLs, reloads and back steps from the WebView shadow. The routing test
 * scrapes the start page's links from the packaged asset, and the last test calls Market288985
 * directly against the package manager shadow.
 */
package com.garlevel.alossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The HTML archive screen: start page, link routing, refresh and back; the store link. */
@RunWith(RobolectricTestRunner.class)
public class Html112641Test {
    /**
     * The asserts build every expected page URL by appending a slash and the page path to this
     * base.
     */
    private static final String ARCHIVE = "file:///android_asset/Html112641";

    private Application app;
    private Html112641 screen;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Rebuilds screen, webView and client on every call, so one test can reopen the screen several
     * times. The extra is put only for a non-null page, so passing null tests the intent that has
     * no extra.
     */
    private void open(String navigationPage) {
        Intent intent = new Intent(app, Html112641.class);
        if (navigationPage != null) {
            intent.putExtra("com.garlevel.alossi.NAVIGATION_PAGE", navigationPage);
        }
        // setup() runs create, start and resume, so the screen's first loadUrl has already
        // happened when the view is read.
        screen = Robolectric.buildActivity(Html112641.class, intent).setup().get();
        webView = (WebView) screen.findViewById(R.id.webView1);
        // The client is read from the shadow because it is the one the screen set on the view, and
        // tap must go through it.
        client = shadowOf(webView).getWebViewClient();
    }

    /** What the WebView does with a tapped link: ask the screen, and load it unless it took it. */
    private boolean tap(String url) {
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        // Only links the screen declines reach loadUrl, so getLastLoadedUrl changes only for links
        // that are left to the view.
        if (!handled) {
            webView.loadUrl(url);
        }
        return handled;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call gives the next queued
     * start, or null when none is left.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private List<String> startPageLinks() throws Exception {
        InputStream in = app.getAssets().open("Html112641/index.html");
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token.
        String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        in.close();
        List<String> links = new ArrayList<>();
        // Only href values in double quotes are captured.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
        while (m.find()) {
            // Relative links reach the screen resolved against the page, as the WebView gives them.
            links.add(m.group(1).contains(":") ? m.group(1) : ARCHIVE + "/" + m.group(1));
        }
        return links;
    }

    @Test
    public void archiveOpensOnItsStartPageOrTheNavigationPage() throws Exception {
        open(null);
        // The string resource and the asset path must agree: a changed resource fails this assert
        // before the path check below.
        assertEquals(screen.getString(R.string.Html112641_webview_content), shadowOf(webView).getLastLoadedUrl());
        assertEquals(ARCHIVE + "/index.html", shadowOf(webView).getLastLoadedUrl());
        // Opening the asset throws if page2.html is absent, so a missing page fails here and not
        // later as a wrong URL.
        app.getAssets().open("Html112641/page2.html").close();

        // The extra is a path with a leading slash, and it is appended to ARCHIVE.
        open("/page2.html");
        assertEquals(ARCHIVE + "/page2.html", shadowOf(webView).getLastLoadedUrl());

        // A path that climbs out of the archive folder is refused: the start page opens instead.
        open("/../Html112641/page2.html");
        assertEquals(ARCHIVE + "/index.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void eachLinkOfTheStartPageGoesWhereItSays() throws Exception {
        open(null);
        List<String> links = startPageLinks();
        // The count is tied to the asset: adding or removing a link on the start page means
        // changing this number.
        assertEquals(9, links.size());
        for (String link : links) {
            boolean handled = tap(link);
            Intent started = nextStarted();
            Uri uri = Uri.parse(link);
            String scheme = uri.getScheme();
            // file and https links are left to the view: the screen declines them, starts nothing,
            // and the view loads them as written.
            if ("file".equals(scheme) || "https".equals(scheme)) {
                assertFalse(link, handled);
                assertNull(link, started);
                assertEquals(link, shadowOf(webView).getLastLoadedUrl());
            } else if ("andromo".equals(scheme)) {
                assertTrue(handled);
                assertEquals(Audio450201.class.getName(), started.getComponent().getClassName());
            } else if ("tel".equals(scheme)) {
                // A tel link becomes ACTION_DIAL with the number as its data.
                assertEquals(Intent.ACTION_DIAL, started.getAction());
                assertEquals("tel:555-0100", started.getDataString());
            } else if ("sms".equals(scheme)) {
                // The data string carries only the number, and the message text arrives in the
                // sms_body extra.
                assertEquals(Intent.ACTION_SENDTO, started.getAction());
                assertEquals("sms:555-0100", started.getDataString());
                assertEquals("Hello", started.getStringExtra("sms_body"));
            } else {
                // mailto, geo, market and vnd.youtube go to their apps as they are written.
                assertTrue(link, handled);
                assertEquals(link, Intent.ACTION_VIEW, started.getAction());
                assertEquals(link, started.getDataString());
            }
        }
    }

    @Test
    public void linksWithNoTakerShowTheScreensToast() {
        open(null);
        // With checking on, startActivity throws ActivityNotFoundException when nothing resolves
        // the intent, which drives the screen into its toast branches.
        shadowOf(app).checkActivities(true);
        // Each case pairs a link with the toast the screen shows for its scheme. The andromo case
        // formats the link into the message.
        String[][] cases = {
            {"tel:555-0100", screen.getString(R.string.dialer_not_available)},
            {"sms:555-0100", screen.getString(R.string.no_app_found_to_open_url)},
            {"mailto:info@example.com", screen.getString(R.string.no_email_clients_configured)},
            {"geo:0,0?q=Greenwich", screen.getString(R.string.no_app_found_to_open_map_location)},
            {"market://details?id=com.garlevel.alossi", screen.getString(R.string.no_app_found_to_open_market_link)},
            {"vnd.youtube:aqz-KE-bpKQ", screen.getString(R.string.no_app_found_to_open_url)},
            {"andromo://NoSuchScreen", screen.getString(R.string.failed_to_open_url, "andromo://NoSuchScreen")},
        };
        for (String[] c : cases) {
            // The screen still reports the link as handled when it cannot open it, so the view
            // never tries to load it.
            assertTrue(c[0], tap(c[0]));
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
        // None of the failed starts left an intent in the queue.
        assertNull(nextStarted());
    }

    @Test
    public void aboutBlankReplaysTheLastHandledLink() {
        open(null);
        tap("tel:555-0100");
        // Drains the dial intent so that the replay below is the only intent read.
        nextStarted();
        // about:blank is taken by the screen, and it starts the last handled link again.
        assertTrue(tap("about:blank"));
        assertEquals("tel:555-0100", nextStarted().getDataString());

        // After a web page the last link is loaded again in the view.
        tap("https://www.example.com/");
        // Loading the start page directly, without tap, keeps the https link as the last one
        // handled. The replay must then load that link and not stay on this page.
        webView.loadUrl(ARCHIVE + "/index.html");
        assertTrue(tap("about:blank"));
        // A web link is replayed by loading it in the view, so no activity starts.
        assertNull(nextStarted());
        assertEquals("https://www.example.com/", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void refreshReloadsAndBackStepsThroughTheHistory() {
        open(null);
        // The refresh menu item leads to exactly one reload of the view.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // History is filled by hand, start page first and then page2, so one back step has an
        // entry to return to.
        shadowOf(webView).pushEntryToHistory(ARCHIVE + "/index.html");
        tap(ARCHIVE + "/page2.html");
        shadowOf(webView).pushEntryToHistory(ARCHIVE + "/page2.html");
        // onKeyDown returns true when the screen turned the key into a step back in the view.
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertEquals(ARCHIVE + "/index.html", webView.getUrl());
        // With no history left, back is the screen's own.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The count stays at 1: with a single history entry left, the screen does not call goBack
        // again.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void storeLinkStartsMarketAndFallsBackToThePlayPage() {
        String market = "market://details?id=com.garlevel.alossi";
        String page = "http://play.google.com/store/apps/details?id=com.garlevel.alossi";
        ShadowApplication shadowApp = shadowOf(app);
        // With checking on, each unresolved start throws, so runIntent falls through to its next
        // choice: the market link, then the web page, then the toast.
        shadowApp.checkActivities(true);

        // Nothing takes either link: the user is told.
        new Market288985().runIntent(app);
        assertNull(nextStarted());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // Only a browser: the store's web page opens.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)), new ResolveInfo());
        new Market288985().runIntent(app);
        Intent started = nextStarted();
        assertEquals(page, started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // With a store app the market link opens.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), new ResolveInfo());
        new Market288985().runIntent(app);
        assertEquals(market, nextStarted().getDataString());
    }
}
