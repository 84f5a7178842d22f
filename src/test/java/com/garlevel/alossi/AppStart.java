/*
 * Boots one Activity under Robolectric and prints its view tree to standard output. start picks
 * the class from the screen system property, registers an AudioService binder before the activity
 * is created so that binding succeeds during setup, then drains the intents started for
 * IntentServices so their results reach the screen before printing. main copies its first argument
 * into that property, runs the class through JUnitCore and exits with 1 when any failure occurred.
 * The two host helpers are static so other tests can reuse them.
 */
package com.garlevel.alossi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command: runs a screen of the app under Robolectric (the launcher unless a screen's
 * class name is given) and prints its view tree with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "LauncherActivity");
        // A name containing a dot is taken as fully qualified, and any other name is looked up in
        // this app's package; asSubclass throws ClassCastException for a class that is not an
        // Activity.
        Class<? extends Activity> screen = Class.forName(name.contains(".") ? name : "com.garlevel.alossi." + name)
                .asSubclass(Activity.class);
        // Must run before buildActivity, because setup drives the screen through onResume, where
        // its bindService would otherwise find no binder.
        hostAudioService();
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        runStartedIntentServices();
        System.out.println(activity.getClass().getName() + ": " + activity.getTitle());
        print(activity.findViewById(android.R.id.content), "  ");
    }

    /**
     * The host's part: Robolectric runs no service by itself, so the AudioService that the screens
     * bind is created here and handed to their bindService.
     */
    static AudioService hostAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        // Every bindService to the AudioService component in this application now receives the
        // binder of this one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
        return service;
    }

    /**
     * The host's part too: Robolectric runs no started service, so each intent that the screen
     * starts for an IntentService (its playlist manager) is handled here, in order.
     */
    static void runStartedIntentServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first lets work posted during setup start its services before the queue is read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService removes each intent as it returns it, so intents started while
        // earlier ones are handled are picked up by the same loop, which ends once the queue is
        // empty.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            // Intents for other kinds of service leave the queue without being run.
            if (IntentService.class.isAssignableFrom(service)) {
                // Each intent gets a fresh service instance, whose onHandleIntent runs on this
                // thread; the idle then delivers whatever it posted to the main looper.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // The resource entry name is preferred; an id with no resource entry is printed as
                // its number.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view.getVisibility() != View.VISIBLE) {
            line.append(view.getVisibility() == View.GONE ? " (gone)" : " (invisible)");
        }
        // A TextView shows its text in quotes; any other view shows its content description in
        // brackets, if it has one.
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of the tree indents two more spaces, so the nesting is readable in
                // the output.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    public static void main(String[] args) {
        if (args.length > 0) {
            System.setProperty("screen", args[0]);
        }
        boolean ok = true;
        // Each failure's stack trace is printed and the exit status turns to 1, so a script can
        // test the outcome.
        for (Failure failure : JUnitCore.runClasses(AppStart.class).getFailures()) {
            System.out.println(failure.getTrace());
            ok = false;
        }
        System.exit(ok ? 0 : 1);
    }
}
