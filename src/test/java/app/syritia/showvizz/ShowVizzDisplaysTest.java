/*
 * Drives ShowVizzDisplays through its static calls once ShowVizzActivity is set up, with displays
 * plugged in and removed through ExternalDisplay and Robolectric's display manager. A wall opens
 * on a plugged-in display and becomes ready only after the main looper runs its queued work. It
 * then reports its surface and size, and closes or is forgotten when its display goes. State lives
 * in static classes, so every test closes the page and the wall afterwards.
 */
package app.syritia.showvizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.display.DisplayManager;
import android.os.Looper;
import app.syritia.showvizz.stubs.ExternalDisplay;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

/** The wall on a plugged-in display, with ShowVizzDisplays attached by ShowVizzActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShowVizzDisplaysTest {

    /**
     * Expected describe() text, one line per display with its kind, quoted name, size and refresh
     * rate. The first line is Robolectric's default screen; the plugged-in display carries the
     * same name, so only the kind word tells them apart.
     */
    private static final String DESCRIBED = "built in \"Built-in screen\" 320 x 470 at 60 Hz\n"
            + "external \"Built-in screen\" 1920 x 1080 at 60 Hz\n";

    private ShowVizzActivity app;

    @Before public void launch() {
        app = Robolectric.buildActivity(ShowVizzActivity.class).setup().get();
    }

    @After public void takeDown() {
        // The stage page is opened on the wall's surface, so it is closed first; closing when
        // nothing is up only reports there was nothing to take down.
        ShowVizzStageApp.close();
        ShowVizzDisplays.close();
    }

    @Test public void withoutAnExternalDisplayThereIsNoWall() {
        assertEquals(0, ShowVizzDisplays.presentationCount());
        assertEquals("no display to put the wall on", ShowVizzDisplays.open());
        assertFalse(ShowVizzDisplays.showing());
    }

    @Test public void theWallComesUpOnThePluggedInDisplayWithItsSurfaceAndGoesDown() {
        int id = ExternalDisplay.plugIn(1920, 1080);
        String name = app.getSystemService(DisplayManager.class).getDisplay(id).getName();
        assertEquals(DESCRIBED, ShowVizzDisplays.describe());
        assertEquals(1, ShowVizzDisplays.presentationCount());
        assertEquals(name, ShowVizzDisplays.presentationName());

        assertEquals("the wall is up on " + name + ", waiting for its surface", ShowVizzDisplays.open());
        assertFalse(ShowVizzDisplays.ready());
        // The surface comes from work posted to the main looper, so ready() stays false until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShowVizzDisplays.ready());
        assertTrue(ShowVizzDisplays.surface().isValid());
        assertEquals(1920, ShowVizzDisplays.width());
        assertEquals(1080, ShowVizzDisplays.height());
        // A second open changes nothing and leaves the wall ready.
        assertEquals("the wall is already up", ShowVizzDisplays.open());
        assertTrue(ShowVizzDisplays.ready());

        assertEquals("the wall is down", ShowVizzDisplays.close());
        assertFalse(ShowVizzDisplays.ready());
        assertNull(ShowVizzDisplays.surface());
        assertEquals(0, ShowVizzDisplays.width());
        assertEquals(0, ShowVizzDisplays.height());
        assertEquals("there was no wall to take down", ShowVizzDisplays.close());
    }

    @Test public void aWallWhoseDisplayIsUnpluggedIsForgotten() {
        int id = ExternalDisplay.plugIn(1920, 1080);
        ShowVizzDisplays.open();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDisplayManager.removeDisplay(id);
        // Idling delivers the removal, after which the wall is neither showing nor ready, and a
        // newly plugged display can take a fresh wall.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShowVizzDisplays.showing());
        assertFalse(ShowVizzDisplays.ready());
        ExternalDisplay.plugIn(1280, 720);
        assertTrue(ShowVizzDisplays.open().startsWith("the wall is up on "));
    }

    @Test public void theStagePagesVirtualDisplayIsLeftOut() {
        int id = ExternalDisplay.plugIn(1920, 1080);
        ShowVizzDisplays.open();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the page is up at 1280 x 720",
                ShowVizzStageApp.open(ShowVizzDisplays.surface(), 1280, 720, ""));
        DisplayManager manager = app.getSystemService(DisplayManager.class);
        // Two presentation displays now exist, the plugged-in one and the stage page's virtual
        // display, yet count, name and description still cover only the plugged-in one.
        assertEquals(2, manager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).length);
        assertEquals(1, ShowVizzDisplays.presentationCount());
        assertEquals(manager.getDisplay(id).getName(), ShowVizzDisplays.presentationName());
        assertEquals(DESCRIBED, ShowVizzDisplays.describe());
    }
}
