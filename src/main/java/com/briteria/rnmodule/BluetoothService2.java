/*
 * Classic Bluetooth Serial Port Profile client that BluetoothModule uses for version "2". connect
 * resolves the device, registers a receiver that answers pairing requests and starts
 * ConnectThread. ConnectThread blocks on the socket connect, tries it twice and then hands the
 * socket to connectionSuccess. connectionSuccess starts ConnectedThread, tells the module and
 * marks the state connected. mState, guarded by this object's lock, moves among none, connecting
 * and connected, and write only passes data on while connected. mCanConnect blocks overlapping
 * connection attempts until an attempt succeeds, fails or the read loop breaks.
 */
package com.briteria.rnmodule;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothService2 {
    public static final String TAG = "BluetoothService2";
    private static final boolean D = true;
    private static final String STATE_CONNECTED = "connected";
    private static final String STATE_CONNECTING = "connecting";
    private static final String STATE_NONE = "none";

    /**
     * The standard Serial Port Profile service UUID.
     */
    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    //防止重复发起连接的开关
    private boolean mCanConnect = true;

    private BluetoothAdapter mAdapter;
    private ConnectedThread mConnectedThread;
    private ConnectThread mConnectThread;
    /**
     * Last device passed to connect; the pairing receiver answers for this device.
     */
    private BluetoothDevice mmDeviceForCls;
    private BluetoothModule mModule;
    /**
     * Holds one of the three state strings and is read and written only through the synchronized
     * getState and setState.
     */
    private String mState;

    BluetoothService2(BluetoothModule module) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mModule = module;
    }

    synchronized void connect(String mac) {
        // getRemoteDevice rejects a string that is not a valid Bluetooth address with
        // IllegalArgumentException.
        connect(mAdapter.getRemoteDevice(mac));

    }
    /**
     * While a connection attempt is in flight, mCanConnect is false and further calls only update
     * mmDeviceForCls. mCanConnect is reset only in connectionSuccess, connectionFailed and the read
     * loop's error path, not by stop().
     */
    synchronized void connect(BluetoothDevice device) {
        mmDeviceForCls = device;
        if (mCanConnect) {
            mCanConnect = false;//要统一断开再连接，所以设为false
            if (D) Log.d(TAG, "connect to: " + device);
            // An attempt still connecting is cancelled by closing its socket, and any live
            // connection is closed below, before a new thread starts.
            if (mState.equals(STATE_CONNECTING)) {
                cancelConnectThread();
            }
            cancelConnectedThread();
            // 配对请求时以PIN码应答
            mModule.getContext().registerReceiver(mPairingReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));

            // The thread starts before the state is set, but it cannot report success until this
            // synchronized method returns, because its own lock block and connectionSuccess need
            // the same lock.
            mConnectThread = new ConnectThread(device);
            mConnectThread.start();

            setState(STATE_CONNECTING);
        }
    }

    //判断是否已经连接
   boolean isConnected() {
        return getState().equals(STATE_CONNECTED);
    }


    boolean isEnabled() {
        return mAdapter.isEnabled();
    }

    public void write(byte[] out) {
        Log.i("------","打印2conntect");
        Log.d(TAG, "Write in service, state is connected");

        // The lock keeps mConnectedThread from being replaced or nulled between the connected
        // check and the write.
        synchronized (this) {
            // Check that we're actually connected before trying anything
            if (isConnected()) {
                mConnectedThread.write(out);
            }
        }
    }

    /**
     * Closes both sockets and resets the state to none, but leaves mCanConnect unchanged.
     */
    synchronized void stop() {
        if (D) Log.d(TAG, "stop connect");
        cancelConnectThread();
        cancelConnectedThread();

        setState(STATE_NONE);
    }

    private synchronized String getState() {
        return mState;
    }

    private synchronized void setState(String state) {
        if (D) Log.d(TAG, "setState() " + mState + " -> " + state);
        mState = state;
    }

    //连接成功回调
    private synchronized void connectionSuccess(BluetoothSocket socket, BluetoothDevice device) {
        if (D) Log.d(TAG, "connected");

        // By this point ConnectThread has already cleared mConnectThread, so the new socket is not
        // closed here; only an older connected socket is.
        cancelConnectThread();
        cancelConnectedThread();

        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();

        // The module hears about success before the state changes, but callers of isConnected wait
        // on the lock until the state reads connected.
        mModule.onConnectionSuccess(BluetoothModule.V2,device.getAddress());//连接成功的回调

        setState(STATE_CONNECTED);
        mCanConnect = true;

    }

    //连接失败回调
    private void connectionFailed() {
        String errorMsg = "Unable to connect to device";
        mModule.onConnectionError(errorMsg);//连接失败的回调
        stop();
        mCanConnect = true;
    }

    //断开连接回调
    private void connectionLost() {
        // Stops the service but, unlike connectionFailed, does not reset mCanConnect.
        mModule.onConnectionLost("Device connection was lost");
        stop();
    }

    private void cancelConnectThread() {
        Log.i("-----断开","---连接");
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    private void cancelConnectedThread() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }


    //创建客户端
    private class ConnectThread extends Thread {
        private BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;

        ConnectThread(BluetoothDevice device) {
            mmDevice = device;

            BluetoothSocket temp = null;
            try {
                // An insecure RFCOMM socket needs no authenticated link. If it cannot be created,
                // mmSocket stays null.
                temp = device.createInsecureRfcommSocketToServiceRecord(UUID_SPP);
                Log.i("---------","socket生成已经成功了-1");
            } catch (Exception e) {
                Log.e(TAG, "Socket create() failed", e);
            }
            mmSocket = temp;
        }

        public void run() {
            if (D) Log.d(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");

            // Discovery is cancelled first because an ongoing scan slows down a connection.
            mAdapter.cancelDiscovery();
            try {
                if (D) Log.d(TAG, "Connecting to socket...");
                mmSocket.connect();
                if (D) Log.d(TAG, "Connected");
            } catch (Exception eConnect) {
                Log.e(TAG, eConnect.toString());
                // The second attempt reuses the same socket; only if it also fails is the socket
                // closed and failure reported.
                try {
                    Log.i(TAG, "Trying fallback...");
                    mmSocket.connect();
                    Log.i(TAG, "Connected");
                }
                catch (Exception eConnectFail) {
                    Log.e(TAG, "Couldn't establish a Bluetooth connection.");
                    try {
                        mmSocket.close();
                    } catch (Exception eCloseException) {
                        Log.e(TAG, "unable to close() socket during connection failure", eCloseException);
                    }
                    BluetoothService2.this.connectionFailed();
                    return;
                }

            }

            // Clearing mConnectThread under the lock keeps connectionSuccess's cancelConnectThread
            // from closing the socket that just connected.
            synchronized (BluetoothService2.this) {
                Log.i("--------","这边的重置连接线程");
                mConnectThread = null;
            }

            // Start the connected thread
            BluetoothService2.this.connectionSuccess(mmSocket, mmDevice);
        }

        void cancel() {
            try {
                mmSocket.close();
                Log.e(TAG, "disconnect");
            } catch (Exception e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }


    /**
     * 连接完成开启用于接受数据线程
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "create ConnectedThread");
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (Exception e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        /**
         * The reader runs on its own thread and discards the bytes it reads. It serves to detect a
         * broken link, on which it reports a read error, re-arms mCanConnect and stops the service.
         * A socket that connect or stop closed ends it quietly, leaving the newer connection alone.
         */
        public void run() {
             // Reading happens on a separate thread, so this thread's run ends at once.
             new Thread(new Runnable() {
                 @Override
                 public void run() {
                     Log.i(TAG, "BEGIN mConnectedThread");
                     byte[] buffer = new byte[1024];
                     while (true) {
                         try {
                             // Blocks until data arrives or the socket closes; the bytes read are
                             // discarded.
                             mmInStream.read(buffer);
                         } catch (Exception e) {
                             Log.e(TAG, "disconnected", e);
                             synchronized (BluetoothService2.this) {
                                 // connect and stop close the socket of the connection that they end
                                 if (mConnectedThread != ConnectedThread.this) break;
                                 mModule.onReadError(e.getMessage()); //读取数据失败回调
                                 mCanConnect = true;
                                 BluetoothService2.this.stop();
                             }
                             break;
                         }
                     }
                 }
              }).start();
        }
        private void write(byte[] out) {
            Log.i("------","打印1");
            // Null or empty data, or a missing output stream, is silently ignored.
            if (out == null || out.length == 0 || mmOutStream == null) return;
            try {
                mmOutStream.write(out);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, e.getMessage());
            }
        }


        void cancel() {
            try {
                mmSocket.close();
            } catch (Exception e) {
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * Starts classic discovery and registers mReceiver for found devices; each call registers it
     * again.
     */
    public void startScan() {

        if (mAdapter != null) {
            mAdapter.startDiscovery();
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            // 注册广播接收器
            mModule.getContext().registerReceiver(mReceiver, filter);
        }

    }

    public void stopScan() {
        if (mAdapter != null) {
            mAdapter.cancelDiscovery();

        }
    }

    /**
     * Each broadcast builds a new local list holding only the device it found and logs that
     * device.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            List<BluetoothDevice> bluetoothDeviceList = new ArrayList<>();
            // 找到设备后获取其设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.e("bluetooth2.0", "可配对设备:" + device.getName() + "\n"
                        + device.getAddress());
                bluetoothDeviceList.add(device);
            }
        }
    };


    // 创建广播接收器对象（此处为内部类）
    private final BroadcastReceiver mPairingReceiver = new BroadcastReceiver() {
        // On a pairing request it sets a fixed PIN, bonds and cancels the user prompt for
        // mmDeviceForCls; any exception is swallowed.
        public void onReceive(Context context, Intent intent) {

            try
            {
                ClsUtils.setPin(mmDeviceForCls.getClass(), mmDeviceForCls, "1234");
                ClsUtils.createBond(mmDeviceForCls.getClass(), mmDeviceForCls);
                ClsUtils.cancelPairingUserInput(mmDeviceForCls.getClass(), mmDeviceForCls);
            }
            catch(Exception e)
            {
            }
        }
    };

}
