package app.syritia.showvizz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The app's start: gives itself to the wall and the stage page, and takes in
 * the show files opened or shared with the app.
 */
public final class ShowVizzActivity extends Activity {

    /**
     * The wall and the stage page attach before any arrivals are taken in.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        ShowVizzDisplays.attach(this);
        ShowVizzStageApp.attach(this);
        takeArrivals();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // takeArrivals reads the activity's held intent, so the new one must replace it first.
        setIntent(intent);
        takeArrivals();
    }

    /** Copies in what the intent carries and logs each file taken in. */
    private void takeArrivals() {
        // One name per line. When nothing arrives, the empty string splits to one empty name,
        // which is skipped.
        for (String name : ShowVizzFiles.takeArrivals(this).split("\n")) {
            if (!name.isEmpty()) Log.i("ShowVizz", "took in " + name);
        }
    }
}
