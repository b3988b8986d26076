package ixrilix.ebuff.com.ixrilix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start, not one of the tests: `mvn -q test -Dtest=Launcher` starts the app the way
 * Android's launcher does, under Robolectric. It takes the activity of the manifest's MAIN/LAUNCHER
 * filter, creates it, brings it to the screen and prints what the screen shows. With
 * -Dsync.token=TOKEN it then picks Sync from the menu, answers the sign-in screen with that ID token
 * and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();
        show(screen);
        String token = System.getProperty("sync.token");
        if (token != null) {
            System.out.println("Sync: " + SyncTest.sync((NotesMainActivity) screen, SyncTest.token(token)));
            show(screen);
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getTitle() + " ==");
        print(screen.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            Adapter items = ((AdapterView<?>) view).getAdapter();
            System.out.println(indent + "[" + items.getCount() + " items]");
            if (items.getCount() == 0 && view.getBackground() != null) {
                int art = shadowOf(view.getBackground()).getCreatedFromResId();
                System.out.println(indent + "  (background " + view.getResources().getResourceEntryName(art) + ")");
            }
            for (int i = 0; i < items.getCount(); i++) {
                print(items.getView(i, null, (ViewGroup) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "(" + view.getContentDescription() + ")");
        }
    }
}
