/*
 * Finds the manifest's launcher activity through the package manager's launch intent, builds it
 * and pumps the main looper to let posted work run. It then prints the title, the adapter's note
 * count and the title and sentence of each row on screen.
 */
package norvetec.noteboss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: opens the manifest's launcher activity under Robolectric and prints
 * the note list it shows. Not a test (surefire runs it only when asked by name).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Fifty idle passes 20 ms apart give about one second for loading threads to post their
        // results to the main thread.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The adapter count covers all notes. Only rows that have been laid out are children, so
        // fewer may be printed.
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        System.out.println("Started " + launcher.getSimpleName() + ": \"" + activity.getTitle() + "\", "
                + list.getAdapter().getItemCount() + " notes");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.note_title);
            TextView sentence = list.getChildAt(i).findViewById(R.id.note_sentence);
            System.out.println("  " + title.getText() + " | " + sentence.getText());
        }
    }
}
