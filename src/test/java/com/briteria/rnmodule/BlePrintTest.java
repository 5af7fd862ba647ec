/*
 * Drives BluetoothModule's BLE path under Robolectric: scanning with and without location
 * permission, listing found devices, GATT connects that succeed or fail, packet printing, and the
 * delayed close after onWriteOver. Each test instance gets a fresh context and a module built by
 * the package. The Printers helpers stand in for the printer by feeding scan results, discoverable
 * services and connection changes to the shadows.
 */
package com.briteria.rnmodule;

import static com.briteria.rnmodule.Printers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlePrintTest {
    /**
     * Two addresses let the scan tests show both deduplication and first-seen ordering.
     */
    private static final String MAC = "AA:BB:CC:00:00:01";
    private static final String OTHER = "AA:BB:CC:00:00:02";
    private final ReactApplicationContext context = context();
    private final BluetoothModule module = module(context);

    private static ShadowBluetoothLeScanner scanner() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
    }

    private static void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * With version "4", connect opens a GATT. After binding "2", the same address gets no second
     * GATT, which shows the classic path was taken.
     */
    @Test
    public void boundVersionChoosesTheTransport() {
        module.bindVersion("4");
        module.connect(MAC, connected -> { });
        assertEquals(1, shadowOf(device(MAC)).getBluetoothGatts().size());
        module.bindVersion("2");
        module.connect(MAC, connected -> { });
        assertEquals(1, shadowOf(device(MAC)).getBluetoothGatts().size());
    }

    /**
     * A resumed host activity that lacks coarse location gets a permission request, and no scan
     * callback is registered.
     */
    @Test
    public void startScanWithoutLocationAsksTheActivityAndDoesNotScan() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        context.onHostResume(activity);
        module.startScan();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    /**
     * With the permission granted, startScan registers exactly one callback and stopScan removes
     * it.
     */
    @Test
    public void startScanAndStopScanWithLocation() {
        grantLocation();
        module.startScan();
        assertEquals(1, scanner().getScanCallbacks().size());
        module.stopScan();
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    /**
     * MAC advertises twice but is listed once. list resolves only after 3000 ms of main-looper
     * time, in first-seen order, with the address under "uuid" and the scan already stopped.
     */
    @Test
    public void listResolvesEachDeviceFoundOnceAfter3s() throws Exception {
        grantLocation();
        shadowOf(device(MAC)).setName("Printer");
        WritableArray found = (WritableArray) resolved(p -> {
            module.list(p);
            advertise(MAC, OTHER, MAC);
            idle(3000);
        });
        assertEquals(2, found.size());
        assertEquals("Printer", found.getMap(0).getString("name"));
        assertEquals(MAC, found.getMap(0).getString("uuid"));
        assertEquals(OTHER, found.getMap(1).getString("uuid"));
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    /**
     * Resolving after the wait does not depend on any result: a scan that finds nothing still
     * resolves, with an empty array.
     */
    @Test
    public void listResolvesAnEmptyArrayWhenNothingIsFound() throws Exception {
        grantLocation();
        assertEquals(0, ((WritableArray) resolved(p -> {
            module.list(p);
            idle(3000);
        })).size());
    }

    /**
     * PROPERTY_WRITE_NO_RESPONSE alone passes findWritable. disconnect must both clear isConnected
     * and close the GATT.
     */
    @Test
    public void connectFindsAWritableCharacteristicUntilDisconnect() throws Exception {
        assertEquals(false, resolved(module::isConnected));
        assertEquals(true, connectBle(module, MAC, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
        assertEquals(true, resolved(module::isConnected));
        module.disconnect();
        assertEquals(false, resolved(module::isConnected));
        assertTrue(shadowOf(gatt(MAC)).isClosed());
    }

    /**
     * A GATT_FAILURE disconnect before discovery resolves false, and the test expects the GATT to
     * be closed afterwards.
     */
    @Test
    public void connectResolvesFalseWhenTheConnectionFails() throws Exception {
        module.bindVersion("4");
        Object connected = resolved(p -> {
            module.connect(MAC, p);
            shadowOf(device(MAC)).simulateGattConnectionChange(BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        });
        assertEquals(false, connected);
        assertTrue(shadowOf(gatt(MAC)).isClosed());
    }

    /**
     * A read-only characteristic fails the write mask, so connect resolves false and the link
     * never counts as connected.
     */
    @Test
    public void connectResolvesFalseWithoutAWritableCharacteristic() throws Exception {
        assertEquals(false, connectBle(module, MAC, BluetoothGattCharacteristic.PROPERTY_READ));
        assertEquals(false, resolved(module::isConnected));
    }

    /**
     * 45 bytes leave as packets of 20, 20 and 5, in order, and the callback fires once, with true,
     * after the last one.
     */
    @Test
    public void printSends20BytePackets() {
        connectBle(module, MAC, WRITABLE);
        module.appendDataWithString("123456789012345678901234567890123456789012345", 1);
        List<Object> callbacks = new ArrayList<>();
        List<byte[]> packets = packets(MAC, () -> module.beginPrintWithCallBack(args -> callbacks.add(args[0])));
        assertEquals(List.of("12345678901234567890", "12345678901234567890", "12345"),
                packets.stream().map(String::new).toList());
        assertEquals(List.of(true), callbacks);
    }

    /**
     * onWriteOver also ends a BLE link when no classic connection was made; the 200 ms idle covers
     * its delay.
     */
    @Test
    public void writeOverClosesTheGattConnectionWhenClassicNeverConnected() throws Exception {
        connectBle(module, MAC, WRITABLE);
        module.onWriteOver();
        idle(200);
        assertEquals(false, resolved(module::isConnected));
        assertTrue(shadowOf(gatt(MAC)).isClosed());
    }
}
