package com.briteria.rnmodule;

import android.bluetooth.BluetoothDevice;

/**
 * Pairing calls on a BluetoothDevice, made by reflection through the class handed in.
 */
public class ClsUtils {

    //以PIN码应答配对请求
    static boolean setPin(Class<?> btClass, BluetoothDevice btDevice, String pin) throws Exception {
        return (Boolean) btClass.getMethod("setPin", byte[].class).invoke(btDevice, pin.getBytes());
    }

    //发起配对
    static boolean createBond(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        return (Boolean) btClass.getMethod("createBond").invoke(btDevice);
    }

    //取消用户输入
    static boolean cancelPairingUserInput(Class<?> btClass, BluetoothDevice btDevice) throws Exception {
        return (Boolean) btClass.getMethod("cancelPairingUserInput").invoke(btDevice);
    }
}
