/*
 * Runs a whole printing session through the module as an app would, printing each step's outcome
 * to standard output rather than asserting it. A classic printer first gets a QR code and some
 * text. Then two BLE devices are listed and one is connected. A two-copy receipt is sent to it in
 * packets before onWriteOver closes the link.
 */
package com.briteria.rnmodule;

import static com.briteria.rnmodule.Printers.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.PipedInputStream;

/**
 * The README's example: an app's calls to NativeModules.BLE, with a classic and a BLE printer at the other end.
 * Run it with: mvn -q test -Dtest=PrintExample
 */
@RunWith(RobolectricTestRunner.class)
public class PrintExample {

    @Test
    public void printOverClassicAndBle() throws Exception {
        ReactApplicationContext context = context();
        BluetoothModule ble = module(context);
        System.out.println("module: " + ble.getName() + ", Bluetooth on: " + resolved(ble::isEnabled));

        // Classic SPP printer
        ble.bindVersion("2");
        System.out.println("classic connect: " + resolved(p -> ble.connect("00:11:22:33:44:55", p)));
        PipedInputStream printer = classicPrinter(ble);
        // The image bytes reach the socket at once, without waiting for a print call.
        byte[] qr = received(printer, () -> ble.appendImageWithString("https://example.com/receipt/42", 170));
        System.out.println("classic printer received a QR code at once: " + qr.length + " bytes");
        // Drops what the image left in the buffer, so the text print sends only the data appended
        // below.
        ble.clearSendData();
        ble.appendDataWithString("Hello 打印机", 1);
        ble.appendDataWithString("0D 0A", 0);
        byte[] text = received(printer, () -> ble.beginPrintWithCallBack(ok -> System.out.println("callback: " + ok[0])));
        System.out.println("classic printer received: " + hex(text));
        ble.disconnect();

        // BLE printers
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(device("AA:BB:CC:00:00:01")).setName("Receipt printer 1");
        shadowOf(device("AA:BB:CC:00:00:02")).setName("Receipt printer 2");
        // The repeated first address shows up only once in the resolved list.
        System.out.println("list: " + resolved(p -> {
            ble.list(p);
            advertise("AA:BB:CC:00:00:01", "AA:BB:CC:00:00:02", "AA:BB:CC:00:00:01");
            idle(3000);
        }));
        ble.bindVersion("4");
        // connectBle binds version "4" again and offers one characteristic with PROPERTY_WRITE.
        System.out.println("BLE connect: " + connectBle(ble, "AA:BB:CC:00:00:02", WRITABLE));
        ble.clearSendData();
        ble.appendDataWithString("1B 40", 0);
        ble.appendDataWithString("BLE receipt, 2 copies\n", 1);
        StringBuilder sent = new StringBuilder();
        // Each packet is shown as bracketed hex, so the packet borders are visible.
        for (byte[] packet : packets("AA:BB:CC:00:00:02", () -> ble.beginPrintWithCount(2, ok -> System.out.println("callback: " + ok[0])))) {
            sent.append("[").append(hex(packet)).append("] ");
        }
        System.out.println("BLE printer received, packet by packet: " + sent);
        ble.onWriteOver();
        // onWriteOver closes the link after 200 ms of looper time, so isConnected reports false
        // only after this idle.
        idle(200);
        System.out.println("after onWriteOver, connected: " + resolved(ble::isConnected));
    }

    /**
     * Two upper-case hex digits per byte, space separated, with the trailing space trimmed. {0x1B,
     * (byte) 0xB4} gives "1B B4", since %X prints a negative byte as its unsigned value.
     */
    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02X ", b));
        }
        return s.toString().trim();
    }
}
