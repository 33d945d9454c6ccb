package app.syritia.showvizz.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.IMidiDeviceOpenCallback;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Stand-in for Android's MIDI service and the MIDI interfaces plugged into the device, which Robolectric lacks.
 *
 * {@link #install} switches the device's MIDI feature on and gives the app a real MidiManager over this service.
 * It lists the interfaces a run plugs in and opens one on request; Android's MidiManager hands the answer to the
 * handler it was given. An interface already held, by this app or elsewhere, answers with no device, until the
 * device holding it is closed.
 */
public final class MidiInterfaces extends IMidiManager.Default {

    private final List<MidiDeviceInfo> plugged = new ArrayList<>();
    private final Set<Integer> held = new HashSet<>();
    private final Map<IBinder, Integer> open = new HashMap<>();

    /** Switches the MIDI feature on and makes a new service with nothing plugged in the app's MIDI_SERVICE. */
    public static MidiInterfaces install() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MIDI, true);
        MidiInterfaces service = new MidiInterfaces();
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService(Context.MIDI_SERVICE, new MidiManager(service));
        return service;
    }

    /** Plugs in an interface with those ports and name properties (null where it reports none); gives its id. */
    public int plugIn(int inputs, int outputs, String name, String manufacturer, String product) {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        properties.putString(MidiDeviceInfo.PROPERTY_MANUFACTURER, manufacturer);
        properties.putString(MidiDeviceInfo.PROPERTY_PRODUCT, product);
        int id = plugged.size() + 1;
        plugged.add(new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, inputs, outputs, new String[inputs],
                new String[outputs], properties, false, MidiDeviceInfo.PROTOCOL_UNKNOWN));
        return id;
    }

    /** Another app takes the interface. */
    public void holdElsewhere(int id) {
        held.add(id);
    }

    @Override public MidiDeviceInfo[] getDevices() {
        return plugged.toArray(new MidiDeviceInfo[0]);
    }

    @Override public MidiDeviceInfo[] getDevicesForTransport(int transport) {
        return transport == MidiManager.TRANSPORT_MIDI_BYTE_STREAM ? getDevices() : new MidiDeviceInfo[0];
    }

    @Override public void openDevice(IBinder client, MidiDeviceInfo info, IMidiDeviceOpenCallback callback)
            throws RemoteException {
        if (!held.add(info.getId())) {
            callback.onDeviceOpened(null, null);
            return;
        }
        IBinder token = new Binder();
        open.put(token, info.getId());
        // Only getDeviceInfo answers; every other call on this device server gets the Default's
        // null or zero, so no port opens, unlike a real interface.
        callback.onDeviceOpened(new IMidiDeviceServer.Default() {
            @Override public MidiDeviceInfo getDeviceInfo() { return info; }
        }, token);
    }

    @Override public void closeDevice(IBinder client, IBinder device) {
        Integer id = open.remove(device);
        if (id != null) held.remove(id);
    }
}
