/*
 * Checks ShowVizzUsbDmx against USB devices plugged in through UsbWidgets. It covers which devices
 * are listed and how each line is formed, and how an open by list number either goes through at
 * once or waits for a permission answer on the main looper. It also shows how write, read and
 * control behave open and closed. Refusals come back from open, later failures through trouble().
 */
package app.syritia.showvizz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import app.syritia.showvizz.stubs.UsbWidgets;
import app.syritia.showvizz.stubs.UsbWidgets.Widget;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** FTDI USB DMX widgets found, opened and driven through ShowVizzUsbDmx, on the stand-in widgets. */
@RunWith(RobolectricTestRunner.class)
public class ShowVizzUsbDmxTest {

    /**
     * Vendor id whose devices alone are listed; any other, like the mouse below, is left out.
     */
    private static final int FTDI = 1027;

    private Context app;

    @Before public void launch() {
        app = Robolectric.buildActivity(ShowVizzActivity.class).setup().get();
        UsbWidgets.install();
    }

    @After public void closeWidget() {
        ShowVizzUsbDmx.close();
    }

    @Test public void onlyFtdiWidgetsAreListedInPathOrderWithTheirNames() {
        UsbWidgets.plugIn(FTDI, 24577, "/dev/bus/usb/002/005", "ENTTEC", "DMX USB PRO", "EN1", true, false);
        UsbWidgets.plugIn(0x046d, 0xc077, "/dev/bus/usb/001/001", "Logitech", "Mouse", "M1", true, false);
        UsbWidgets.plugIn(FTDI, 24577, "/dev/bus/usb/001/003", null, "FT232R: USB UART", "A1", true, false);
        UsbWidgets.plugIn(FTDI, 24592, "odd:path", " ", null, "B1", true, false);
        // Lines are vendor:product:path:name, sorted by path. /dev/bus/usb/001/003 becomes
        // 001/003, a colon in a path becomes a dash and one in a name a space. The name is
        // manufacturer and product, the product alone without a manufacturer, or USB DMX widget
        // when both are blank or missing.
        assertEquals("1027:24577:001/003:FT232R  USB UART\n"
                + "1027:24577:002/005:ENTTEC DMX USB PRO\n"
                + "1027:24592:odd-path:USB DMX widget\n", ShowVizzUsbDmx.devices(app));
    }

    /** ShowVizzUsbDmx registers its permission receiver once a process, so this one test takes both answers. */
    @Test public void aWidgetOpensThroughAGrantedPermissionAndStaysClosedWhenRefused() {
        // The mouse is not listed, so number 1 is the widget with serial EN2 at 001/004; its last
        // flag false means permission must be asked, answered yes below.
        UsbWidgets.plugIn(FTDI, 24577, "/dev/bus/usb/001/002", "ENTTEC", "DMX USB PRO", "EN1", true, false);
        Widget second = UsbWidgets.plugIn(FTDI, 24577, "/dev/bus/usb/001/004", "ENTTEC", "DMX USB PRO", "EN2",
                true, false);
        UsbWidgets.plugIn(0x046d, 0xc077, "/dev/bus/usb/001/003", "Logitech", "Mouse", "M1", true, false);

        UsbWidgets.answer(true);
        assertEquals("", ShowVizzUsbDmx.open(app, 1));
        // Open returns empty while the permission request is pending; the answer lands when the
        // looper is idled.
        assertTrue(ShowVizzUsbDmx.opening());
        assertFalse(ShowVizzUsbDmx.opened());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShowVizzUsbDmx.opening());
        assertTrue(ShowVizzUsbDmx.opened());
        assertEquals("EN2", ShowVizzUsbDmx.serial());
        // Once open the packet size is 512; closed it reads 64.
        assertEquals(512, ShowVizzUsbDmx.packetSize());

        byte[] frame = new byte[513];
        // A 513-byte frame: byte 0 stays zero and each other byte holds its index cast to byte, so
        // 256 wraps to 0; the whole frame reaches the widget unchanged.
        for (int i = 1; i < frame.length; i++) frame[i] = (byte) i;
        assertEquals(513, ShowVizzUsbDmx.write(frame, frame.length, 100));
        assertArrayEquals(frame, second.received());
        second.send(new byte[] { 0x31, 0x60, 7 });
        byte[] back = new byte[512];
        assertEquals(3, ShowVizzUsbDmx.read(back, back.length, 100));
        assertArrayEquals(new byte[] { 0x31, 0x60, 7 }, Arrays.copyOf(back, 3));
        assertEquals(0, ShowVizzUsbDmx.control(0x40, 0, 0, 0, 100));

        UsbWidgets.answer(false);
        assertEquals("", ShowVizzUsbDmx.open(app, 0));
        // Opening another number lets the open widget go before asking; the refusal leaves both
        // flags false with advice in trouble().
        assertFalse("the open widget is let go first", ShowVizzUsbDmx.opened());
        assertTrue(ShowVizzUsbDmx.opening());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShowVizzUsbDmx.opening());
        assertFalse(ShowVizzUsbDmx.opened());
        assertEquals("permission to use the DMX widget was refused. Unplug it and plug it in again to be asked,"
                + " and tick \"always\".", ShowVizzUsbDmx.trouble());
    }

    @Test public void aPermittedWidgetOpensAtOnceAndClosesAndOneWithoutBulkOutIsRefused() {
        UsbWidgets.plugIn(FTDI, 24577, "/dev/bus/usb/001/002", "ENTTEC", "DMX USB PRO", "EN1", true, true);
        UsbWidgets.plugIn(FTDI, 24577, "/dev/bus/usb/001/005", "FTDI", "Serial", "S2", false, true);
        // This widget's last flag is true, so it opens without waiting on the looper.
        assertEquals("", ShowVizzUsbDmx.open(app, 0));
        assertTrue(ShowVizzUsbDmx.opened());

        ShowVizzUsbDmx.close();
        assertFalse(ShowVizzUsbDmx.opened());
        // Once closed, write, read and control all return -1 and the serial is empty.
        assertEquals(-1, ShowVizzUsbDmx.write(new byte[513], 513, 100));
        assertEquals(-1, ShowVizzUsbDmx.read(new byte[64], 64, 100));
        assertEquals(-1, ShowVizzUsbDmx.control(0x40, 0, 0, 0, 100));
        assertEquals("", ShowVizzUsbDmx.serial());
        assertEquals(64, ShowVizzUsbDmx.packetSize());

        // The open is accepted, but the widget lacks a bulk output endpoint and is refused with a
        // reason in trouble().
        assertEquals("", ShowVizzUsbDmx.open(app, 1));
        assertFalse(ShowVizzUsbDmx.opened());
        assertEquals("that widget has no bulk output endpoint, so it is not a DMX interface this can drive",
                ShowVizzUsbDmx.trouble());
    }

    @Test public void aNumberOutsideTheListOrNoUsbHostIsRefused() {
        UsbWidgets.plugIn(0x046d, 0xc077, "/dev/bus/usb/001/001", "Logitech", "Mouse", "M1", true, true);
        assertEquals("there is no USB DMX widget number 0", ShowVizzUsbDmx.open(app, 0));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.usb.host", false);
        // Without the USB host feature every open is refused with this text and nothing is listed.
        assertEquals("this device cannot act as a USB host, so a DMX widget plugged into it is only charging",
                ShowVizzUsbDmx.open(app, 0));
        assertEquals("", ShowVizzUsbDmx.devices(app));
    }
}
