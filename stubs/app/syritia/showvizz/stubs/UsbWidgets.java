package app.syritia.showvizz.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for USB DMX widgets plugged into the device and for the system's USB permission dialog, which Robolectric
 * lacks. {@link #plugIn} attaches a high-speed widget: interface 0 with a bulk OUT endpoint (unless left out) and a
 * bulk IN one, of 512-byte packets.
 * {@link Manager} answers a permission request as the run says, back through the app's PendingIntent, and gives each
 * connection its widget; {@link Connection} keeps what is written to the widget, gives back what the widget has to
 * send, and reports its serial. Both shadows are registered in robolectric.properties.
 */
public final class UsbWidgets {

    private static final Map<String, Widget> sPlugged = new HashMap<>();
    private static boolean sGrant;

    private UsbWidgets() {}

    /** One widget plugged in: what it was sent, and what it has yet to send. */
    public static final class Widget {
        private final String serial;
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();
        private byte[] outgoing = new byte[0];

        Widget(String serial) {
            this.serial = serial;
        }

        /** Everything written to the widget so far. */
        public byte[] received() { return received.toByteArray(); }

        /** Bytes the widget sends, after what it has yet to send. */
        public void send(byte[] data) {
            byte[] more = Arrays.copyOf(outgoing, outgoing.length + data.length);
            System.arraycopy(data, 0, more, outgoing.length, data.length);
            outgoing = more;
        }
    }

    /** Switches the device's USB host feature on. */
    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.usb.host", true);
    }

    /** What the user answers when the app asks for permission to use a widget. */
    public static void answer(boolean grant) {
        sGrant = grant;
    }

    /** Plugs in a widget at {path}, such as /dev/bus/usb/001/002, with permission already held or not. */
    public static Widget plugIn(int vendorId, int productId, String path, String manufacturer, String product,
                                String serial, boolean bulkOut, boolean permitted) {
        UsbInterface iface = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
        iface.setEndpoints(bulkOut ? new Parcelable[] { in, out } : new Parcelable[] { in });
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[] { iface });
        UsbDevice device = new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, manufacturer, product, "1.0",
                new UsbConfiguration[] { configuration }, serial, false, false, false, false, false).build(new IUsbSerialReader.Default());
        Widget widget = new Widget(serial);
        sPlugged.put(path, widget);
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(device, permitted);
        return widget;
    }

    /** The system's USB service, with the permission dialog answered as the run says. */
    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {

        @Resetter public static void reset() {
            ShadowUsbManager.reset();
            sPlugged.clear();
            sGrant = false;
        }

        @Implementation protected void requestPermission(UsbDevice device, PendingIntent answer) {
            Context app = RuntimeEnvironment.getApplication();
            // A device already permitted still gets EXTRA_PERMISSION_GRANTED false when the run
            // answers no, whereas Android answers true at once without a dialog.
            if (sGrant) grantPermission(device, app.getPackageName());
            try {
                // The answer arrives before requestPermission returns, unlike Android, which sends
                // it only after the user answers the dialog.
                answer.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                        .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, sGrant));
            } catch (PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation @Override protected UsbDeviceConnection openDevice(UsbDevice device) {
            UsbDeviceConnection connection = super.openDevice(device);
            ((Connection) Shadow.extract(connection)).widget = sPlugged.get(device.getDeviceName());
            return connection;
        }
    }

    /** A connection to one widget. */
    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        private Widget widget;

        @Implementation @Override
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                widget.received.write(buffer, 0, length);
                return length;
            }
            // Nothing to send within the timeout fails as a real transfer does.
            int count = Math.min(length, widget.outgoing.length);
            // This gives -1 at once, while Android's bulkTransfer waits up to the timeout for
            // data.
            if (count == 0) return -1;
            System.arraycopy(widget.outgoing, 0, buffer, 0, count);
            widget.outgoing = Arrays.copyOfRange(widget.outgoing, count, widget.outgoing.length);
            return count;
        }

        @Implementation protected String getSerial() {
            return widget.serial;
        }
    }
}
