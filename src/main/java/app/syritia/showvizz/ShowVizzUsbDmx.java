package app.syritia.showvizz;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Drives FTDI-based USB DMX widgets through Android's own UsbManager.  This
// class only finds, opens and closes a widget and hands back raw control and
// bulk transfers; the DMX protocol itself is built on top of them elsewhere.
//
// No widget plugged in is the ordinary case here, so every call degrades to
// "nothing there" instead of to an exception.
public final class ShowVizzUsbDmx {

    // FTDI's USB vendor id.
    private static final int FTDI = 1027;

    private static final String ACTION_PERMISSION = "app.syritia.showvizz.USB_DMX_PERMISSION";

    private static volatile UsbDeviceConnection sConnection;
    private static volatile UsbInterface sInterface;
    private static volatile UsbEndpoint sIn;
    private static volatile UsbEndpoint sOut;
    private static volatile UsbDevice sDevice;        // the one asked about
    private static volatile boolean sOpening;          // permission outstanding
    private static volatile String sTrouble = "";     // why the last open failed
    private static BroadcastReceiver sReceiver;

    private ShowVizzUsbDmx() {}

    private static UsbManager manager(Context context) {
        if (context == null) return null;
        // A device that is not a USB host has no widget to be found on it.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) return null;
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    // All candidate devices, one per line: vid:pid:where:name.  where is the
    // part of the system path after "usb/".
    public static String devices(Context context) {
        UsbManager usb = manager(context);
        // An empty string means no host support or no context, the same as having no widgets.
        if (usb == null) return "";
        StringBuilder out = new StringBuilder();
        for (UsbDevice device : ordered(usb)) {
            out.append(device.getVendorId()).append(':').append(device.getProductId())
               .append(':').append(whereOf(device))
               .append(':').append(nameOf(device)).append('\n');
        }
        return out.toString();
    }

    // FTDI devices sorted by system path, so the i-th widget is always the
    // same box while nothing is replugged.
    private static List<UsbDevice> ordered(UsbManager usb) {
        List<UsbDevice> out = new ArrayList<>();
        for (UsbDevice device : usb.getDeviceList().values()) {
            // Only the vendor id is checked, so every FTDI device counts as a widget, including
            // FTDI parts that are not DMX boxes.
            if (isDmx(device)) out.add(device);
        }
        Collections.sort(out, new Comparator<UsbDevice>() {
            public int compare(UsbDevice a, UsbDevice b) {
                // The sort is plain string order on the path, which follows the numbers only because
                // the digits are zero-padded ("001/002" before "001/010"). The order is stable only
                // while the paths are.
                return a.getDeviceName().compareTo(b.getDeviceName());
            }
        });
        return out;
    }

    private static boolean isDmx(UsbDevice device) {
        return device.getVendorId() == FTDI;
    }

    private static String whereOf(UsbDevice device) {
        String name = device.getDeviceName();
        if (name == null) return "?";
        int at = name.lastIndexOf("usb/");
        // The + 4 skips "usb/" itself. For example, "/dev/bus/usb/001/002" becomes "001/002". A
        // path without "usb/" is kept whole.
        String port = at >= 0 ? name.substring(at + 4) : name;
        // Colons would clash with the field separator used by devices().
        port = port.replace(':', '-').trim();
        return port.isEmpty() ? "?" : port;
    }

    // The manufacturer and product the box reports about itself, or a
    // generic name when it reports nothing.
    private static String nameOf(UsbDevice device) {
        String manufacturer = null;
        String product = null;
        try {
            product = device.getProductName();
            manufacturer = device.getManufacturerName();
        } catch (Throwable ignored) {
            // The strings may be unavailable; the generic name is used then.
        }
        String both = "";
        if (manufacturer != null && !manufacturer.trim().isEmpty()) {
            both += manufacturer.trim() + " ";
        }
        if (product != null && !product.trim().isEmpty()) {
            both += product.trim();
        }
        // Colons are replaced because devices() uses them as field separators.
        both = both.trim().replace(':', ' ').trim();
        return both.isEmpty() ? "USB DMX widget" : both;
    }

    // Open widget number index, asking for permission first if it is not
    // already granted.  Asynchronous: poll opened(), opening() and trouble().
    // Returns an empty string when the open has started, or why it could not.
    public static String open(Context context, int index) {
        // Closing first releases any widget already held and clears sDevice, so a late permission
        // answer meant for an earlier request cannot open the wrong box.
        close();
        sTrouble = "";
        UsbManager usb = manager(context);
        if (usb == null) return "this device cannot act as a USB host, so a DMX widget"
            + " plugged into it is only charging";
        List<UsbDevice> devices = ordered(usb);
        if (index < 0 || index >= devices.size()) {
            return "there is no USB DMX widget number " + index;
        }
        final UsbDevice device = devices.get(index);
        // The receiver reads sDevice when the answer arrives, so this has to be set before
        // permission is requested.
        sDevice = device;
        if (usb.hasPermission(device)) {
            // When permission is already held the open finishes here, before returning. A failure
            // shows only in trouble(), because "" is still returned.
            finishOpen(usb, device);
            return "";
        }
        // Set before the request, so a poll between here and the answer sees the open as still in
        // progress.
        sOpening = true;
        listen(context, usb);
        Intent intent = new Intent(ACTION_PERMISSION);
        // Naming this package keeps the permission broadcast inside this app rather than letting
        // it go to any receiver.
        intent.setPackage(context.getPackageName());
        // FLAG_MUTABLE only exists from Android 12.  Without it the callback
        // carries no EXTRA_PERMISSION_GRANTED.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        try {
            usb.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, flags));
        } catch (Throwable x) {
            // No answer will ever come, so the in-progress flag must drop here or opening() would
            // stay true.
            sOpening = false;
            return "Android would not ask for permission to use that widget: " + x;
        }
        return "";
    }

    private static void listen(Context context, final UsbManager usb) {
        // One static receiver serves every later open. It keeps the UsbManager from the first call
        // and finds the device through sDevice.
        if (sReceiver != null) return;
        sReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context ctx, Intent intent) {
                if (!ACTION_PERMISSION.equals(intent.getAction())) return;
                UsbDevice device = sDevice;
                // An answer about another widget than the one now asked about is stale and ignored.
                if (device != null
                        && !device.equals(intent.getParcelableExtra(UsbManager.EXTRA_DEVICE))) return;
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                        && device != null) {
                    finishOpen(usb, device);
                } else {
                    sTrouble = "permission to use the DMX widget was refused."
                        + " Unplug it and plug it in again to be asked, and tick"
                        + " \"always\".";
                    sOpening = false;
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver must state whether it is exported. This one only
            // needs the app's own broadcast.
            context.registerReceiver(sReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(sReceiver, filter);
        }
    }

    private static void finishOpen(UsbManager usb, UsbDevice device) {
        try {
            UsbDeviceConnection connection = usb.openDevice(device);
            if (connection == null) {
                sTrouble = "that DMX widget would not open: another app may have it";
                sOpening = false;
                return;
            }
            // Only interface 0 is used. A widget whose DMX port sits on another interface is not
            // reached.
            UsbInterface iface = device.getInterface(0);
            // Passing true makes Android detach any kernel driver bound to the interface, so the
            // claim can succeed.
            if (!connection.claimInterface(iface, true)) {
                connection.close();
                sTrouble = "the DMX widget's interface could not be claimed";
                sOpening = false;
                return;
            }
            // The first bulk OUT and bulk IN endpoints; only OUT is required.
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int i = 0; i < iface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = iface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                // The out == null and in == null tests keep the first endpoint of each direction
                // and ignore any later ones.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && out == null) {
                    out = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_IN && in == null) {
                    in = endpoint;
                }
            }
            if (out == null) {
                connection.releaseInterface(iface);
                connection.close();
                sTrouble = "that widget has no bulk output endpoint, so it is not a DMX"
                    + " interface this can drive";
                sOpening = false;
                return;
            }
            // sConnection is published before sOut, and opened() needs both. A poll in between
            // therefore still reads false, not half open.
            sConnection = connection;
            sInterface = iface;
            sIn = in;
            sOut = out;
            sOpening = false;
        } catch (Throwable x) {
            sTrouble = "opening the DMX widget failed: " + x;
            sOpening = false;
        }
    }

    // True once the widget asked for is open.  False while the permission
    // dialogue is up and after it has been refused.
    public static boolean opened() {
        return sConnection != null && sOut != null;
    }

    public static boolean opening() {
        return sOpening;
    }

    public static String trouble() {
        return sTrouble;
    }

    // The serial number the open box reports, or empty if there is none.
    public static String serial() {
        UsbDeviceConnection connection = sConnection;
        if (connection == null) return "";
        try {
            String serial = connection.getSerial();
            return serial == null ? "" : serial;
        } catch (Throwable ignored) {
            return "";
        }
    }

    // The bulk-out packet size, or 64 when nothing is open.
    public static int packetSize() {
        UsbEndpoint out = sOut;
        // 64 bytes is the largest bulk packet a full-speed USB device may use.
        return out == null ? 64 : out.getMaxPacketSize();
    }

    public static void close() {
        UsbDeviceConnection connection = sConnection;
        UsbInterface iface = sInterface;
        // Readers copy these fields into locals before use. Clearing the fields first means a call
        // that starts after this sees nothing open and returns -1.
        sConnection = null;
        sInterface = null;
        sIn = null;
        sOut = null;
        sDevice = null;
        sOpening = false;
        if (connection != null) {
            try {
                // Failures while releasing are swallowed, because the state above is already
                // cleared either way.
                if (iface != null) connection.releaseInterface(iface);
                connection.close();
            } catch (Throwable ignored) {
            }
        }
    }

    // Raw transfers.  -1 means nothing is open, or the transfer did not happen.
    public static int control(int requestType, int request, int value, int index, int timeout) {
        UsbDeviceConnection connection = sConnection;
        if (connection == null) return -1;
        try {
            // A null buffer with length 0 makes a control request with no data stage. The result
            // is the transferred length, or a negative value on failure.
            return connection.controlTransfer(requestType, request, value, index, null, 0, timeout);
        } catch (Throwable x) {
            return -1;
        }
    }

    public static int write(byte[] data, int length, int timeout) {
        UsbDeviceConnection connection = sConnection;
        UsbEndpoint out = sOut;
        if (connection == null || out == null) return -1;
        try {
            // Returns the number of bytes sent, or a negative value on failure or timeout. length
            // must not exceed data.length.
            return connection.bulkTransfer(out, data, length, timeout);
        } catch (Throwable x) {
            return -1;
        }
    }

    public static int read(byte[] data, int length, int timeout) {
        UsbDeviceConnection connection = sConnection;
        UsbEndpoint in = sIn;
        if (connection == null || in == null) return -1;
        try {
            // Returns the number of bytes received, or a negative value. A widget with no bulk IN
            // endpoint always gives -1 here.
            return connection.bulkTransfer(in, data, length, timeout);
        } catch (Throwable x) {
            return -1;
        }
    }
}
