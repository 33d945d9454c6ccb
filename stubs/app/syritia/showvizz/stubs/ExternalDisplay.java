package app.syritia.showvizz.stubs;

import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.ArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for an external display (HDMI, a projector) plugged into the device, which Robolectric lacks.
 *
 * {@link #plugIn} adds it through Robolectric's display manager as an external display, so it counts as a
 * presentation display. {@link Surfaces}, registered in robolectric.properties, gives every SurfaceView the surface
 * a display gives it: created and then changed to the display's size once the view is attached to a window on it,
 * destroyed when it leaves the window.
 */
public final class ExternalDisplay {

    private ExternalDisplay() {}

    /** Plugs in an external display of that many pixels (at mdpi); returns its id. */
    public static int plugIn(int width, int height) {
        return ShadowDisplayManager.addDisplay("w" + width + "dp-h" + height + "dp-mdpi", Display.TYPE_EXTERNAL);
    }

    /** A SurfaceView whose holder gets a real surface, sized as its display, while it is on a window. */
    @Implements(SurfaceView.class)
    public static class Surfaces extends ShadowSurfaceView {
        private Surface surface;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override public Surface getSurface() { return surface; }
        };

        @Implementation @Override protected SurfaceHolder getHolder() { return holder; }

        @Implementation @Override protected void onAttachedToWindow() {
            Display.Mode mode = realView.getContext().getDisplay().getMode();
            surface = new Surface(new SurfaceTexture(0));
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                // This reports the display's physical size, unlike Android, which sizes the
                // surface to the view unless the holder sets a fixed size.
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, mode.getPhysicalWidth(), mode.getPhysicalHeight());
            }
        }

        @Implementation protected void onDetachedFromWindow() {
            if (surface == null) return;
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceDestroyed(holder);
            }
            surface.release();
            surface = null;
        }
    }
}
