package com.briteria.rnmodule;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** The app's part (the module as its package gives it) and the printers' part, under Robolectric. */
final class Printers {
    static final int WRITABLE = BluetoothGattCharacteristic.PROPERTY_WRITE;

    static ReactApplicationContext context() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return new ReactApplicationContext(RuntimeEnvironment.getApplication());
    }

    static BluetoothModule module(ReactApplicationContext context) {
        return (BluetoothModule) new BluetoothPackage().createNativeModules(context).get(0);
    }

    static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** What a method resolves its promise with, waited for up to 5 s. */
    static Object resolved(Consumer<Promise> call) throws Exception {
        CompletableFuture<Object> value = new CompletableFuture<>();
        call.accept(value::complete);
        return value.get(5, TimeUnit.SECONDS);
    }

    static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper's tasks, and those that they post, to the end. */
    static void finish() {
        ShadowLooper looper = shadowOf(getMainLooper());
        while (!looper.getNextScheduledTaskTime().isZero()) {
            looper.runOneTask();
        }
    }

    static BluetoothSocket classicSocket(BluetoothModule module) {
        Object service = ReflectionHelpers.getField(module, "mBluetoothService2");
        return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mConnectedThread"), "mmSocket");
    }

    /** The socket of the module's classic connection: what the printer receives. */
    static PipedInputStream classicPrinter(BluetoothModule module) {
        return shadowOf(classicSocket(module)).getOutputStreamSink();
    }

    /** Waits for a thread, not among those before, that reads a classic connection's socket. */
    static Thread newClassicReader(Set<Thread> before) {
        while (true) {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                if (!before.contains(thread.getKey()) && Arrays.toString(thread.getValue()).contains("$ConnectedThread$1.run")) {
                    return thread.getKey();
                }
            }
            Thread.yield();
        }
    }

    /** Makes the reads on this classic socket fail, as they do on a socket that is closed or whose link broke. */
    static void failReads(BluetoothSocket socket) throws Exception {
        // A pipe whose last writer has ended fails its reader.
        Thread printer = new Thread(() -> {
            try {
                shadowOf(socket).getInputStreamFeeder().write(0);
                shadowOf(socket).getInputStreamFeeder().flush();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        printer.start();
        printer.join();
    }

    /** Runs the job, its paced packets included, while the classic printer reads its socket. */
    static byte[] received(PipedInputStream socket, Runnable job) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        Thread printer = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                for (int n; (n = socket.read(buffer)) > 0; ) {
                    got.write(buffer, 0, n);
                }
            } catch (IOException interrupted) {
                // the job is over
            }
        });
        printer.start();
        while (printer.getState() != Thread.State.TIMED_WAITING) {
            Thread.yield();
        }
        job.run();
        finish();
        while (socket.available() > 0) {
            Thread.yield();
        }
        printer.interrupt();
        printer.join();
        return got.toByteArray();
    }

    /** Hands a scan result for each device to the active BLE scans. */
    static void advertise(String... macs) {
        for (String mac : macs) {
            ScanResult result = new ScanResult(device(mac), null, -50, 0);
            for (ScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
                scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** Connects over BLE to a printer with one characteristic of these properties; what connect resolved, if anything. */
    static Object connectBle(BluetoothModule module, String mac, int properties) {
        module.bindVersion(BluetoothModule.V4);
        CompletableFuture<Object> connected = new CompletableFuture<>();
        module.connect(mac, connected::complete);
        BluetoothGattService service = new BluetoothGattService(new UUID(1, 1), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(new UUID(1, 2), properties, 0));
        shadowOf(gatt(mac)).addDiscoverableService(service);
        shadowOf(device(mac)).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return connected.getNow(null);
    }

    static BluetoothGatt gatt(String mac) {
        List<BluetoothGatt> gatts = shadowOf(device(mac)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Runs the job and steps the main looper, keeping each packet written to the BLE printer. */
    static List<byte[]> packets(String mac, Runnable job) {
        ShadowBluetoothGatt printer = shadowOf(gatt(mac));
        ShadowLooper looper = shadowOf(getMainLooper());
        List<byte[]> packets = new ArrayList<>();
        byte[] last = printer.getLatestWrittenBytes();
        job.run();
        while (true) {
            if (printer.getLatestWrittenBytes() != last) {
                packets.add(last = printer.getLatestWrittenBytes());
            }
            if (looper.getNextScheduledTaskTime().isZero()) {
                return packets;
            }
            looper.runOneTask();
        }
    }
}
