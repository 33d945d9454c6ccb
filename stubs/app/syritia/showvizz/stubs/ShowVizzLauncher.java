package app.syritia.showvizz.stubs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import app.syritia.showvizz.ShowVizzFiles;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Stand-in for Android's launcher, not part of the test run: starts the app's activity with the show files named
 * in -Dshows (comma separated): one file as a VIEW of it, several as a SEND_MULTIPLE, none as the launcher's MAIN.
 * Prints the app's log and what is then in the shows folder.
 *
 *   mvn -q test -Dtest=ShowVizzLauncher -Dshows=/path/one.ttshow,/path/two.ttshow
 */
@RunWith(RobolectricTestRunner.class)
public class ShowVizzLauncher {

    @Test public void launch() throws Exception {
        ShadowLog.stream = System.out;
        ArrayList<Uri> shows = new ArrayList<>();
        for (String path : System.getProperty("shows", "").split(",")) {
            if (!path.isEmpty()) shows.add(Uri.fromFile(new File(path).getAbsoluteFile()));
        }
        Intent intent;
        if (shows.size() == 1) {
            intent = new Intent(Intent.ACTION_VIEW, shows.get(0));
        } else if (shows.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/octet-stream")
                    .putParcelableArrayListExtra(Intent.EXTRA_STREAM, shows);
        } else {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // As Android does, the activity is the one whose intent filters in the manifest take the intent.
        Context context = RuntimeEnvironment.getApplication();
        // Flags 0 also match filters without CATEGORY_DEFAULT, which Android's startActivity
        // requires for an implicit VIEW or SEND_MULTIPLE intent.
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, 0);
        if (target == null) throw new IllegalStateException("no activity of the app takes " + intent);
        intent.setClassName(context, target.activityInfo.name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
        File folder = new File(ShowVizzFiles.showsFolder(activity));
        System.out.println("the shows folder " + folder + " holds:");
        String[] names = folder.list();
        Arrays.sort(names);
        for (String name : names) System.out.println("  " + name);
    }
}
