/*
 * Checks ShowVizzMidi against devices plugged in through MidiInterfaces after the activity is set
 * up. It covers which devices are listed and under what names, and how an open by list number is
 * accepted at once and answered later on the main looper. A close or a newer open cancels a
 * pending answer. Refusals come back as the open's text, later failures through trouble().
 */
package app.syritia.showvizz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import app.syritia.showvizz.stubs.MidiInterfaces;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MIDI interfaces listed and opened through ShowVizzMidi, on the stand-in MIDI service. */
@RunWith(RobolectricTestRunner.class)
public class ShowVizzMidiTest {

    private Context app;
    private MidiInterfaces midi;

    @Before public void launch() {
        app = Robolectric.buildActivity(ShowVizzActivity.class).setup().get();
        midi = MidiInterfaces.install();
    }

    @After public void closeMidi() {
        ShowVizzMidi.close();
    }

    @Test public void anInterfaceWithAnOutputIsListedOpenedAndClosed() {
        // Only devices whose second count is nonzero are listed, so the pedal is left out and
        // number 0 is the stage keys.
        midi.plugIn(1, 0, "Foot pedal", null, null);
        int keys = midi.plugIn(1, 1, "Stage keys", "Acme", "K88");
        assertEquals("Stage keys\n", ShowVizzMidi.names(app));

        // Empty text means the open was accepted; the device arrives once the main looper is
        // idled.
        assertEquals("", ShowVizzMidi.open(app, 0));
        assertTrue(ShowVizzMidi.opening());
        assertFalse(ShowVizzMidi.opened());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShowVizzMidi.opening());
        assertTrue(ShowVizzMidi.opened());
        assertEquals(keys, ShowVizzMidi.device().getInfo().getId());
        assertEquals("", ShowVizzMidi.trouble());

        ShowVizzMidi.close();
        assertFalse(ShowVizzMidi.opened());
        assertNull(ShowVizzMidi.device());
        ShowVizzMidi.open(app, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("a closed interface opens again", ShowVizzMidi.opened());
    }

    @Test public void anAnswerThatComesAfterCloseOrAnotherOpenIsLetGo() {
        midi.plugIn(0, 1, "Pads", null, null);
        int keys = midi.plugIn(0, 1, "Keys", null, null);
        ShowVizzMidi.open(app, 0);
        ShowVizzMidi.close();
        // The answer to the first open arrives here, after close, and is not kept.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse("a close before the answer stands", ShowVizzMidi.opened());

        ShowVizzMidi.open(app, 0);
        // Only the latest open counts: number 1's device is kept, and the later successful open of
        // number 0 shows its earlier late answer was let go.
        ShowVizzMidi.open(app, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(keys, ShowVizzMidi.device().getInfo().getId());
        ShowVizzMidi.open(app, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the interface answered late was closed", ShowVizzMidi.opened());
    }

    @Test public void namesAreTheOwnNameElseManufacturerAndProductElseTheId() {
        midi.plugIn(0, 1, "  Lights desk ", "Acme", "LD1");
        midi.plugIn(0, 2, " ", " Acme ", "Pads ");
        midi.plugIn(0, 1, null, null, "Faders");
        midi.plugIn(0, 1, null, "", null);
        // The own name is trimmed; a blank one gives trimmed manufacturer and product joined by
        // one space; with no manufacturer the product stands alone; with nothing usable the name
        // ends in the device id, here the fourth plugged in.
        assertEquals("Lights desk\nAcme Pads\nFaders\nMIDI device 4\n", ShowVizzMidi.names(app));
    }

    @Test public void anInterfaceHeldElsewhereLeavesTrouble() {
        midi.holdElsewhere(midi.plugIn(0, 1, "Busy", null, null));
        // A device held elsewhere is still accepted for opening; only the later answer fails,
        // leaving both flags false and the reason in trouble().
        assertEquals("", ShowVizzMidi.open(app, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShowVizzMidi.opening());
        assertFalse(ShowVizzMidi.opened());
        assertEquals("that MIDI interface would not open: it may be in use by another app, or unplugged",
                ShowVizzMidi.trouble());
    }

    @Test public void aNumberOutsideTheListOrNoMidiFeatureIsRefused() {
        midi.plugIn(1, 0, "Input only", null, null);
        assertEquals("there is no MIDI interface number 0", ShowVizzMidi.open(app, 0));
        assertEquals("there is no MIDI interface number -1", ShowVizzMidi.open(app, -1));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, false);
        // Without the MIDI system feature every open is refused, nothing is listed and nothing is
        // left opening.
        assertEquals("this device has no MIDI support", ShowVizzMidi.open(app, 0));
        assertEquals("", ShowVizzMidi.names(app));
        assertFalse(ShowVizzMidi.opening());
    }
}
