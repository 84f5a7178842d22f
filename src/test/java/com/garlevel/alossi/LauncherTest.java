/*
 * Builds LauncherActivity, checks that its list holds six sections, and clicks one position to
 * read the intent it starts. For a screen section, that intent is then used to build the screen
 * and check its title and its main views. The audio screens also have their play control and seek
 * bar checked. One more test lays out the header's AspectRatioImageView, and a second one built
 * from attributes and added next to it.
 */
package com.garlevel.alossi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** Taps the launcher's entry at position and returns the activity it starts. */
    private static Intent open(int position) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView sections = launcher.findViewById(R.id.sections);
        // The six rows are pinned: the positions 0 to 5 used by the tests below depend on this
        // count and order.
        assertEquals(6, sections.getAdapter().getCount());
        // The item click runs the list's click listener, the same path a tap would take.
        shadowOf(sections).performItemClick(position);
        // The launcher's shadow records the intent instead of starting anything, so the target
        // screen is built by hand afterwards.
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Opens the section and checks that its screen shows its title and its main view. */
    private static Activity openScreen(int position, Class<? extends Activity> screen, int title, int mainView) {
        Intent intent = open(position);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Gives the screen its AudioService binding before setup runs its lifecycle.
        AppStart.hostAudioService();
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        assertEquals(activity.getString(title), activity.getTitle().toString());
        // isShown is true only when the view and all of its ancestors are visible.
        assertTrue(activity.findViewById(mainView).isShown());
        return activity;
    }

    private static void openAudioScreen(int position, Class<? extends Activity> screen, int title) {
        Activity activity = openScreen(position, screen, title, R.id.recycler);
        assertTrue(activity.findViewById(R.id.play).isShown());
        assertTrue(activity.findViewById(R.id.seekbar).isShown());
    }

    @Test
    public void headerTakesItsImageAspectRatio() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AspectRatioImageView header = launcher.findViewById(R.id.header);
        // A positive width shows that setup already ran a layout pass.
        assertTrue(header.getWidth() > 0);
        // The placeholder image is 160 by 60: the height follows the full width.
        assertEquals(header.getWidth() * 60 / 160.0, header.getHeight(), 1.0);

        // A cap target that is no ancestor ends the walk at the window's root.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.ratioTarget, "@id/sections")
                .addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.aspectMatch, "width").build();
        AspectRatioImageView capped = new AspectRatioImageView(launcher, attrs);
        capped.setImageResource(R.drawable.launcher_header);
        ((ViewGroup) header.getParent()).addView(capped);
        // Idling the main looper runs the layout pass for the view that was just added.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(header.getWidth(), capped.getWidth());
    }

    @Test
    public void opensAudio450201() {
        openAudioScreen(0, Audio450201.class, R.string.Audio450201_activity_title);
    }

    @Test
    public void opensAudio453568() {
        openAudioScreen(1, Audio453568.class, R.string.Audio453568_activity_title);
    }

    @Test
    public void opensAudio455121() {
        openAudioScreen(2, Audio455121.class, R.string.Audio455121_activity_title);
    }

    @Test
    public void opensAudio455098() {
        openAudioScreen(3, Audio455098.class, R.string.Audio455098_activity_title);
    }

    @Test
    public void opensHtmlArchive() {
        openScreen(4, Html112641.class, R.string.Html112641_activity_title, R.id.webView1);
    }

    @Test
    public void opensStoreLink() {
        // The store row starts a VIEW intent with the market link as its data, and no screen of
        // the app.
        Intent intent = open(5);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.garlevel.alossi", intent.getDataString());
    }
}
