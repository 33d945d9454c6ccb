package app.syritia.showvizz;

import android.app.Activity;
import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

/**
 * Finds the displays a show can be projected on and puts the wall up on one.
 *
 * The app's own virtual display, if any, is left out of every listing.
 */
public final class ShowVizzDisplays {

    /** The activity the wall is shown from. */
    private static volatile Activity sHost;

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private ShowVizzDisplays() {}

    /** Gives the wall the activity on which it shows itself. */
    public static void attach(Activity activity) { sHost = activity; }

    private static Activity activity() { return sHost; }

    private static DisplayManager displays() {
        Activity activity = activity();
        if (activity == null) return null;
        return (DisplayManager) activity.getSystemService(Context.DISPLAY_SERVICE);
    }

    /** What every connected display calls itself: name, size, refresh rate. */
    public static String describe() {
        DisplayManager manager = displays();
        // Without an attached activity there is no display service, so the listing is empty rather
        // than null.
        if (manager == null) return "";
        StringBuilder out = new StringBuilder();
        Display[] list = manager.getDisplays();
        int own = ShowVizzStageApp.virtualDisplayId();
        for (Display display : list) {
            // Skips the app's own virtual display; a negative id means none has been built.
            if (own >= 0 && display.getDisplayId() == own) continue;
            Display.Mode mode = display.getMode();
            // Only the default display is labelled built in; every other id counts as external.
            out.append(display.getDisplayId() == Display.DEFAULT_DISPLAY ? "built in" : "external")
               .append(" \"").append(display.getName()).append("\" ")
               .append(mode.getPhysicalWidth()).append(" x ")
               .append(mode.getPhysicalHeight())
               .append(" at ").append(Math.round(mode.getRefreshRate()))
               .append(" Hz\n");
        }
        return out.toString();
    }

    /** How many displays are lined up to be the wall. */
    public static int presentationCount() {
        return presentationDisplays().length;
    }

    /**
     * The displays on which a presentation is meant to be shown.
     *
     * When {@link ShowVizzStageApp} has built a virtual display, that one is left out.
     */
    private static Display[] presentationDisplays() {
        DisplayManager manager = displays();
        if (manager == null) return new Display[0];
        Display[] list = manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        int own = ShowVizzStageApp.virtualDisplayId();
        // With no virtual display of the app's own, the system's list is returned as it stands.
        if (own < 0) return list;
        // Counts first so the result array has exactly the right length, then fills it in a second
        // pass.
        int seen = 0;
        for (Display d : list) if (d.getDisplayId() != own) seen++;
        Display[] walls = new Display[seen];
        int at = 0;
        for (Display d : list) if (d.getDisplayId() != own) walls[at++] = d;
        return walls;
    }

    /** The name of the first presentation display, or empty when there is none. */
    public static String presentationName() {
        Display display = firstPresentationDisplay();
        return display == null ? "" : display.getName();
    }

    private static Display firstPresentationDisplay() {
        // Returns the first entry of the list, in the order the display manager gives it.
        for (Display d : presentationDisplays()) return d;
        return null;
    }

    /**
     * Puts the wall up.
     *
     * The bare text answer tells what happened, whether or not it pleased.
     */
    public static String open() {
        // Only one wall may be up at a time; a second open leaves the first untouched.
        if (sWall != null) return "the wall is already up";
        Activity activity = activity();
        if (activity == null) return "there is no activity to put a wall on";
        Display display = firstPresentationDisplay();
        if (display == null) return "no display to put the wall on";
        try {
            // The surface comes later through surfaceChanged, so a shown wall is not yet ready to
            // draw on.
            sWall = new WallPresentation(activity, display);
            sWall.show();
            return "the wall is up on " + display.getName()
                    + ", waiting for its surface";
        } catch (Throwable t) {
            // Clears the field so a failed show does not count as a wall that is up.
            sWall = null;
            return "the wall would not come up: " + t;
        }
    }

    /** Whether the wall is up and fit to be drawn upon. */
    public static boolean ready() {
        // Reads the volatile field once so the null check and isValid see the same surface.
        Surface face = sSurface;
        return sWall != null && face != null && face.isValid();
    }

    /** Whether the wall is up at all, fit or not. */
    public static boolean showing() { return sWall != null; }

    /**
     * The surface of the wall, or {@code null} while there is no valid one.
     */
    public static Surface surface() {
        Surface face = sSurface;
        return face != null && face.isValid() ? face : null;
    }

    /** The width and height of the wall's surface, zero while there is none. */
    public static int width()  { return sWidth; }
    public static int height() { return sHeight; }

    /**
     * Takes the wall down.
     * 
     * Safe to call while the wall never came up.
     *
     * @return What happened, whether it pleased or not.
     */
    public static String close() {
        // Surface and size are cleared before the wall check, so stale values never outlive a
        // wall, even when none was up.
        sSurface = null;
        sWidth = 0;
        sHeight = 0;
        WallPresentation wall = sWall;
        if (wall == null) return "there was no wall to take down";
        // A failed dismiss is ignored; the wall is forgotten either way so open can be tried
        // again.
        try { wall.dismiss(); } catch (Throwable ignored) { }
        sWall = null;
        return "the wall is down";
    }

    /** The presentation currently up, and its surface and size. */
    private static WallPresentation sWall;
    /**
     * Surface and size are written from the presentation's callbacks and read from other threads,
     * hence volatile.
     */
    private static volatile Surface sSurface;
    private static volatile int sWidth, sHeight;

    /**
     * A full-screen black SurfaceView on the external display that records
     * its surface and size as they come and go.
     */
    private static final class WallPresentation
            extends Presentation
            implements SurfaceHolder.Callback {

        WallPresentation(Context context, Display display) {
            super(context, display);
        }

        @Override protected void onCreate(Bundle state) {
            super.onCreate(state);
            SurfaceView view = new SurfaceView(getContext());
            view.setBackgroundColor(Color.BLACK);
            // An opaque format with a black background keeps anything behind the wall from showing
            // through.
            view.getHolder().setFormat(PixelFormat.OPAQUE);
            view.getHolder().addCallback(this);
            setContentView(view, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override protected void onStop() {
            super.onStop();
            // A wall the system takes down, as when its display is unplugged, is forgotten too.
            if (sWall == this) sWall = null;
        }

        @Override public void surfaceCreated(SurfaceHolder holder) { }

        @Override public void surfaceChanged(SurfaceHolder holder, int format,
                                             int width, int height) {
            sWidth  = width;
            sHeight = height;
            // Size is stored before the surface, so a reader that sees the surface also sees its
            // size.
            sSurface = holder.getSurface();
        }

        @Override public void surfaceDestroyed(SurfaceHolder holder) {
            // Clears the surface first so ready turns false before the size drops to zero.
            sSurface = null;
            sWidth = 0;
            sHeight = 0;
        }
    }
}
