package app.syritia.showvizz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes in show files opened or shared with the app.
 *
 * The content is copied into the app's external files folder, where the
 * shows are kept.
 */
public final class ShowVizzFiles {

    private ShowVizzFiles() {}

    /**
     * The show folder, the app's external files folder.
     *
     * @return The absolute path, or empty when storage is unavailable.
     */
    public static String showsFolder(Context context) {
        if (context == null) return "";
        java.io.File root = context.getExternalFilesDir(null);
        if (root == null) return "";
        // Creates the folder if missing; an empty answer means it could not be made.
        if (!root.exists() && !root.mkdirs()) return "";
        return root.getAbsolutePath();
    }

    /**
     * Copies in the files the activity's intent carries.
     *
     * Consumes the intent, so that one send is not taken in twice.
     *
     * @return One line per file copied in, or empty if there was nothing to take.
     */
    public static String takeArrivals(Context context) {
        // Only an activity carries an intent to read, so any other context takes nothing.
        if (!(context instanceof Activity)) return "";
        Activity activity = (Activity) context;
        Intent intent = activity.getIntent();
        if (intent == null) return "";

        List<Uri> arrivals = new ArrayList<>();
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            if (intent.getData() != null) arrivals.add(intent.getData());
        } else if (Intent.ACTION_SEND.equals(action)) {
            Uri one = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (one != null) arrivals.add(one);
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            ArrayList<Uri> many = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (many != null) arrivals.addAll(many);
        }
        // Nothing recognised to take, so the intent is left as it is.
        if (arrivals.isEmpty()) return "";

        /* Mark the intent used so the same files are not copied in again. */
        activity.setIntent(new Intent());

        String folder = showsFolder(context);
        // Without storage the arrivals are dropped; the intent has already been consumed.
        if (folder.isEmpty()) return "";
        StringBuilder saved = new StringBuilder();
        for (Uri uri : arrivals) {
            String name = copyIn(context, uri, new java.io.File(folder));
            if (name != null) saved.append(name).append('\n');
        }
        return saved.toString();
    }

    /**
     * Copies the content from an URI into the folder of the shows.
     *
     * @return The name of the file written, or {@code null} in the event of failure.
     */
    private static String copyIn(Context context, Uri uri, java.io.File folder) {
        String name = nameOf(context, uri);
        // Falls back to a fixed name when neither the provider nor the path gives one.
        if (name == null || name.isEmpty()) name = "Imported show.ttshow";
        java.io.File target = new java.io.File(folder, name);
        /* Don't overwrite a file of the same name: number the new one. */
        if (target.exists()) {
            // A dot at position 0 is part of the name, not an extension, so ".show" stays whole.
            int dot = name.lastIndexOf('.');
            String stem = dot > 0 ? name.substring(0, dot) : name;
            String tail = dot > 0 ? name.substring(dot)    : "";
            // Tries "Show (2).ttshow" up to "Show (499).ttshow"; if all exist, the original file
            // is overwritten.
            for (int n = 2; n < 500; n++) {
                java.io.File candidate = new java.io.File(folder, stem + " ("
                        + n + ")" + tail);
                if (!candidate.exists()) { target = candidate; break; }
            }
        }
        java.io.InputStream in = null;
        java.io.OutputStream out = null;
        try {
            in  = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            out = new java.io.FileOutputStream(target);
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
            out.flush();
            return target.getName();
        } catch (Throwable t) {
            /* Remove a partial copy. */
            target.delete();
            return null;
        } finally {
            close(in);
            close(out);
        }
    }

    /** The display name of the content, else the last segment of its path. */
    private static String nameOf(Context context, Uri uri) {
        android.database.Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] { android.provider.OpenableColumns.DISPLAY_NAME },
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int col = cursor.getColumnIndex(
                        android.provider.OpenableColumns.DISPLAY_NAME);
                if (col >= 0) {
                    String name = cursor.getString(col);
                    // Keeps only the part after the last slash, so a provider's name cannot point
                    // into another folder.
                    if (name != null && !name.isEmpty()) return name.substring(name.lastIndexOf('/') + 1);
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
        // Used when the query fails or gives no usable name.
        String path = uri.getLastPathSegment();
        if (path == null) return null;
        int slash = path.lastIndexOf('/');
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static void close(java.io.Closeable c) {
        if (c == null) return;
        try { c.close(); } catch (Throwable ignored) { }
    }
}
