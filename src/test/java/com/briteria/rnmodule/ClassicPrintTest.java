/*
 * Checks BluetoothModule's classic path under Robolectric. Here connect, with version "2" or with
 * no version bound, opens a socket whose output is read back as the printer's input. The tests
 * cover registration, the adapter's enabled state, connecting and reconnecting, PIN pairing, the
 * hex and GB2312 data formats, copy counts and the delayed close after onWriteOver.
 */
package com.briteria.rnmodule;

import static android.os.Looper.getMainLooper;
import static com.briteria.rnmodule.Printers.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class ClassicPrintTest {
    private static final String MAC = "00:11:22:33:44:55";
    private final ReactApplicationContext context = context();
    private final BluetoothModule module = module(context);
    /**
     * Collects each value the print callbacks receive, so a test can check that they fired once
     * and with what.
     */
    private final List<Object> callbacks = new ArrayList<>();

    /**
     * Connects, then returns every byte the printer end receives while the job runs, paced writes
     * included.
     */
    private byte[] print(Runnable job) throws Exception {
        assertEquals(true, resolved(p -> module.connect(MAC, p)));
        return received(classicPrinter(module), job);
    }

    /**
     * The package yields exactly one module, named "BLE", and no view managers.
     */
    @Test
    public void packageRegistersTheBleModuleAndNoViews() {
        List<NativeModule> modules = new BluetoothPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof BluetoothModule);
        assertEquals("BLE", modules.get(0).getName());
        assertTrue(new BluetoothPackage().createViewManagers(context).isEmpty());
    }

    /**
     * isEnabled reads the adapter on each call, so turning the shadow adapter off changes the next
     * answer.
     */
    @Test
    public void isEnabledFollowsTheAdapter() throws Exception {
        assertEquals(true, resolved(module::isEnabled));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, resolved(module::isEnabled));
    }

    @Test
    public void connectOpensTheSocketUntilDisconnect() throws Exception {
        module.bindVersion("2");
        assertEquals(false, resolved(module::isConnected));
        assertEquals(true, resolved(p -> module.connect(MAC, p)));
        assertEquals(true, resolved(module::isConnected));
        module.disconnect();
        assertEquals(false, resolved(module::isConnected));
    }

    /**
     * A second connect replaces the first. The old reader thread ends when its socket's reads
     * fail, without ending the new connection; a failure on the current socket does end it.
     */
    @Test
    public void connectingAgainWhileConnectedKeepsTheNewConnection() throws Exception {
        module.bindVersion("2");
        // The thread set taken before each connect lets newClassicReader tell the new reader apart
        // from the old one.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        assertEquals(true, resolved(p -> module.connect(MAC, p)));
        Thread oldReader = newClassicReader(before);
        BluetoothSocket oldSocket = classicSocket(module);
        before = Thread.getAllStackTraces().keySet();
        assertEquals(true, resolved(p -> module.connect(MAC, p)));
        Thread reader = newClassicReader(before);
        failReads(oldSocket);
        oldReader.join(5000);
        assertFalse(oldReader.isAlive());
        assertEquals(true, resolved(module::isConnected));

        // a link that breaks under the current connection still ends it
        failReads(classicSocket(module));
        reader.join(5000);
        assertEquals(false, resolved(module::isConnected));
    }

    /**
     * With the adapter off the socket cannot be opened, so connect must resolve false within the 5
     * s wait.
     */
    @Test
    public void connectResolvesFalseWhenThePrinterCannotBeReached() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(false, resolved(p -> module.connect(MAC, p)));
    }

    /**
     * setCreatedBond lets the shadow bonding succeed. The pairing broadcast during connect is
     * answered with PIN "1234" and leaves the device bonded.
     */
    @Test
    public void pairingRequestWhileConnectingIsAnsweredWithPin1234() {
        shadowOf(device(MAC)).setCreatedBond(true);
        module.connect(MAC, connected -> { });
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST));
        shadowOf(getMainLooper()).idle();
        assertArrayEquals("1234".getBytes(), shadowOf(device(MAC)).getPin());
        assertEquals(BluetoothDevice.BOND_BONDED, device(MAC).getBondState());
    }

    /**
     * clearSendData drops the earlier "FF". Hex pairs may be lower case and space separated, and
     * type 1 text is GB2312, so 打印 becomes B4 F2 D3 A1.
     */
    @Test
    public void printSendsHexPairsAndGb2312TextInOrderThenCallsBack() throws Exception {
        module.appendDataWithString("FF", 0);
        module.clearSendData();
        module.appendDataWithString("0D 0a", 0);
        module.appendDataWithString("打印", 1);
        byte[] got = print(() -> module.beginPrintWithCallBack(args -> callbacks.add(args[0])));
        assertArrayEquals(new byte[]{0x0D, 0x0A, (byte) 0xB4, (byte) 0xF2, (byte) 0xD3, (byte) 0xA1}, got);
        assertEquals(List.of(true), callbacks);
    }

    /**
     * A count of 3 repeats the buffer: 41 42 three times arrives as "ABABAB", with a single
     * callback for the whole job.
     */
    @Test
    public void printWithCountSendsThatManyCopies() throws Exception {
        module.appendDataWithString("41 42", 0);
        assertEquals("ABABAB", new String(print(() -> module.beginPrintWithCount(3, args -> callbacks.add(args[0])))));
        assertEquals(List.of(true), callbacks);
    }

    /**
     * Without a connection the buffer is not sent and the callback never fires, even after every
     * queued looper task has run.
     */
    @Test
    public void nothingIsSentBeforeAConnection() {
        module.appendDataWithString("41", 0);
        module.beginPrintWithCallBack(args -> callbacks.add(args[0]));
        finish();
        assertTrue(callbacks.isEmpty());
    }

    /**
     * The close happens on the main looper 200 ms later: at 199 ms the link is still up, and 1 ms
     * more ends it.
     */
    @Test
    public void writeOverClosesBothTransports200msLater() throws Exception {
        module.bindVersion("2");
        assertEquals(true, resolved(p -> module.connect(MAC, p)));
        module.onWriteOver();
        idle(199);
        assertEquals(true, resolved(module::isConnected));
        idle(1);
        assertEquals(false, resolved(module::isConnected));
    }
}
