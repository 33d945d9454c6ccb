/*
 * Checks that show files reaching ShowVizzActivity by ACTION_VIEW, ACTION_SEND or
 * ACTION_SEND_MULTIPLE are copied into the shows folder. Each file is named by the provider's
 * display name, else the URI's last path segment, else a fixed name. Each test registers bytes for
 * a URI, launches the activity so onCreate does the copying, then lists and reads the folder.
 * Clashing names get a number, intents with nothing to take are left untouched, and a later intent
 * is taken in too.
 */
package app.syritia.showvizz;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Show files opened or shared with the app reach the shows folder through ShowVizzActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShowVizzFilesTest {

    /** A provider that names its content by the "name" query parameter, the way a document provider does. */
    public static final class NamingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query with one row whose display name is the "name" query parameter, so a
         * URI without that parameter gives a null name and the importer falls back.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { uri.getQueryParameter("name") });
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before public void provider() {
        Robolectric.setupContentProvider(NamingProvider.class, "shows");
    }

    private static Uri content(String uri, String text) {
        Uri parsed = Uri.parse(uri);
        // Robolectric's resolver hands out these bytes when the URI is opened; the name still
        // comes from the provider.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStreamSupplier(parsed, () -> new ByteArrayInputStream(text.getBytes(UTF_8)));
        return parsed;
    }

    private static ActivityController<ShowVizzActivity> launch(Intent intent) {
        return Robolectric.buildActivity(ShowVizzActivity.class, intent).setup();
    }

    private static File shows() {
        return new File(ShowVizzFiles.showsFolder(RuntimeEnvironment.getApplication()));
    }

    private static List<String> names() {
        String[] names = shows().list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(shows(), name).toPath()), UTF_8);
    }

    @Test public void viewSendAndSendMultipleCopyTheContentIn() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, content("content://shows/one.ttshow", "first")));
        launch(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, content("content://shows/two.ttshow", "second")));
        ArrayList<Uri> many = new ArrayList<>(Arrays.asList(
                content("content://shows/three.ttshow", "third"), content("content://shows/four.ttshow", "fourth")));
        launch(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, many));

        // With no name parameter every display name is null, so each file takes its last segment;
        // the list is sorted, hence four before one.
        assertEquals(Arrays.asList("four.ttshow", "one.ttshow", "three.ttshow", "two.ttshow"), names());
        assertEquals("first", read("one.ttshow"));
        assertEquals("second", read("two.ttshow"));
        assertEquals("third", read("three.ttshow"));
        assertEquals("fourth", read("four.ttshow"));
        // ShowVizz log entries come in arrival order, so the fourth belongs to the second file of
        // the SEND_MULTIPLE pair.
        assertEquals("took in four.ttshow", ShadowLog.getLogsForTag("ShowVizz").get(3).msg);
    }

    @Test public void aTakenNameIsNumberedBeforeItsExtension() throws Exception {
        for (String text : new String[] { "old", "new", "newer" }) {
            launch(new Intent(Intent.ACTION_VIEW, content("content://shows/Gala.ttshow", text)));
        }
        launch(new Intent(Intent.ACTION_VIEW, content("content://shows/.ttshow", "hidden")));
        launch(new Intent(Intent.ACTION_VIEW, content("content://shows/.ttshow", "hidden again")));
        // Gala.ttshow keeps the first copy and later ones are numbered before the extension;
        // .ttshow, starting with its dot, gets its number at the end. The space in "Gala (" sorts
        // before the dot, giving this order.
        assertEquals(Arrays.asList(".ttshow", ".ttshow (2)", "Gala (2).ttshow", "Gala (3).ttshow", "Gala.ttshow"),
                names());
        assertEquals("old", read("Gala.ttshow"));
        assertEquals("newer", read("Gala (3).ttshow"));
    }

    @Test public void theNameIsTheDisplayNameElseTheLastSegmentElseAFixedOne() throws Exception {
        // The provider names this one ../secret/Premiere.ttshow, and only its final part,
        // Premiere.ttshow, reaches the folder.
        launch(new Intent(Intent.ACTION_VIEW, content("content://shows/doc/42?name=..%2Fsecret%2FPremiere.ttshow", "a")));
        launch(new Intent(Intent.ACTION_VIEW, content("content://shows/docs/Encore.ttshow", "b")));
        // No path segment and no display name leave the fixed name Imported show.ttshow.
        launch(new Intent(Intent.ACTION_VIEW, content("content://shows", "c")));
        assertEquals(Arrays.asList("Encore.ttshow", "Imported show.ttshow", "Premiere.ttshow"), names());
        assertEquals("c", read("Imported show.ttshow"));
    }

    @Test public void anIntentWithNothingToTakeIsLeftAsItIs() {
        Intent bare = new Intent(Intent.ACTION_SEND);
        // An intent that has nothing copied stays the very object the activity started with, both
        // for a SEND without a stream and for an action not taken in.
        assertSame(bare, launch(bare).get().getIntent());
        Intent other = new Intent(Intent.ACTION_EDIT, content("content://shows/edit.ttshow", "x"));
        assertSame(other, launch(other).get().getIntent());
        assertEquals(Arrays.asList(), names());
    }

    @Test public void aNewIntentIsTakenInAndTheFirstIsNotTakenTwice() throws Exception {
        ActivityController<ShowVizzActivity> app =
                launch(new Intent(Intent.ACTION_VIEW, content("content://shows/first.ttshow", "1")));
        app.newIntent(new Intent(Intent.ACTION_VIEW, content("content://shows/second.ttshow", "2")));
        assertEquals(Arrays.asList("first.ttshow", "second.ttshow"), names());
        // Once something is taken in, the activity holds an intent with no action, which the test
        // ties to the first intent not being taken twice.
        assertEquals(null, app.get().getIntent().getAction());
    }
}
