package app.syritia.showvizz;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the attached MIDI interfaces and opens one of them.
 */
public final class ShowVizzMidi {

    private ShowVizzMidi() {}

    /** The MIDI device currently opened, or {@code null} when none is. */
    private static volatile MidiDevice sDevice;
    /** Whether an interface has been asked for and the answer has not come yet. */
    private static volatile boolean sOpening;
    /** Why the last asked for interface could not be opened, empty when it could. */
    private static volatile String sTrouble = "";
    /** Counts the calls to close, so an answer to an interface asked for before the last one is known. */
    private static volatile int sAsks;

    private static MidiManager manager(Context context) {
        if (context == null) return null;
        // Devices without the MIDI feature have no MIDI service, so callers see null and report no
        // support.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) return null;
        return (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
    }

    /**
     * The MIDI interfaces attached, one human readable name per line.
     *
     * Lists only devices with an output port.
     */
    public static String names(Context context) {
        MidiManager manager = manager(context);
        if (manager == null) return "";
        StringBuilder out = new StringBuilder();
        for (MidiDeviceInfo info : usable(manager)) {
            out.append(nameOf(info)).append('\n');
        }
        return out.toString();
    }

    /**
     * The devices with at least one output port, in the order the system gives them.
     */
    private static List<MidiDeviceInfo> usable(MidiManager manager) {
        List<MidiDeviceInfo> out = new ArrayList<>();
        for (MidiDeviceInfo info : manager.getDevices()) {
            // Only devices that send data are listed; the same filter decides what an index in
            // open refers to.
            if (info.getOutputPortCount() > 0) out.add(info);
        }
        return out;
    }

    /** A device's name as a human would know it. */
    private static String nameOf(MidiDeviceInfo info) {
        Bundle properties = info.getProperties();
        String name = properties.getString(MidiDeviceInfo.PROPERTY_NAME);
        // The device's own name wins; otherwise manufacturer and product are joined, then the id
        // is used.
        if (name != null && !name.trim().isEmpty()) return name.trim();
        String manufacturer = properties.getString(MidiDeviceInfo.PROPERTY_MANUFACTURER);
        String product = properties.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
        StringBuilder out = new StringBuilder();
        if (manufacturer != null && !manufacturer.trim().isEmpty())
            out.append(manufacturer.trim()).append(' ');
        if (product != null && !product.trim().isEmpty())
            out.append(product.trim());
        String joined = out.toString().trim();
        return joined.isEmpty() ? "MIDI device " + info.getId() : joined;
    }

    /**
     * Opens the interface with a given place in the {@link #usable} list.
     *
     * The device opens asynchronously; the answer arrives on the main looper.
     * An empty return means the request went out.
     */
    public static String open(Context context, int index) {
        // Drops any open device and any pending request, so only one interface is ever held.
        close();
        sTrouble = "";
        MidiManager manager = manager(context);
        if (manager == null) return "this device has no MIDI support";
        List<MidiDeviceInfo> devices = usable(manager);
        // Indexes follow the list from names, which may have changed if a device was plugged or
        // unplugged since.
        if (index < 0 || index >= devices.size()) {
            return "there is no MIDI interface number " + index;
        }
        sOpening = true;
        final int ask = sAsks;
        // The callback runs later on the main looper; until then opening stays true and opened
        // false.
        manager.openDevice(devices.get(index), opened -> {
            // An answer that a later open or close has overtaken is closed, not kept.
            if (ask != sAsks) {
                if (opened != null) {
                    try { opened.close(); } catch (Throwable ignored) { }
                }
                return;
            }
            // A null device means refusal; the trouble is set before opening turns false so it is
            // seen with it.
            if (opened == null) {
                sTrouble = "that MIDI interface would not open: "
                        + "it may be in use by another app, or unplugged";
            }
            sDevice = opened;
            sOpening = false;
        }, new Handler(Looper.getMainLooper()));
        return "";
    }

    /** {@code true} once the interface is opened, {@code false} until then and in case of refusal. */
    public static boolean opened() {
        return sDevice != null;
    }

    /** {@code true} while an interface has been asked for and the answer has not come yet. */
    public static boolean opening() {
        return sOpening;
    }

    /** Why the last opening failed, empty when it did not. */
    public static String trouble() {
        return sTrouble;
    }

    /** The open MIDI device, or {@code null} when none is open. */
    public static MidiDevice device() {
        return sDevice;
    }

    /** Closes the open MIDI device, if any, and stops waiting for one. */
    public static void close() {
        MidiDevice device = sDevice;
        // Clears the field before closing, so readers never get a device being closed.
        sDevice = null;
        sOpening = false;
        sAsks++;
        if (device != null) {
            try { device.close(); } catch (Throwable ignored) { }
        }
    }
}
