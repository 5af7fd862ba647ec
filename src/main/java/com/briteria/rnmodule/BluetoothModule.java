/*
 * Exposes Bluetooth scanning, connecting and printing to React Native as the module "BLE". Print
 * bytes build up in mData through the append methods. The beginPrint methods repeat mData if asked
 * and cut it into packets of at most 20 bytes. sendData then writes one packet every 100 ms on the
 * main looper and invokes the JS callback once the queue is empty. bluetoothVersion chooses which
 * service, BluetoothService4 or BluetoothService2, connects, writes and disconnects. The services
 * report back through the on* callbacks, which resolve the pending connect promise and set
 * mWriteFlag, and mWriteFlag gates every write.
 */
package com.briteria.rnmodule;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.dascom.print.SmartPrint;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.zxing.WriterException;
import com.briteria.EncodingHandler;
import com.vise.baseble.model.BluetoothLeDevice;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BluetoothModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private ReactApplicationContext mContext;
    private BluetoothService2 mBluetoothService2;
    private BluetoothService4 mBluetoothService4;
    private List<BluetoothLeDevice> mResult;
    private EncodingHandler mEncodingHandler = null;
    /**
     * Print buffer that the append methods grow and clearSendData resets; sending leaves it
     * intact, so a later print resends it unless it is cleared first.
     */
    private byte[] mData = new byte[0];
    /**
     * Packets of at most 20 bytes waiting to be written; each send replaces it with a fresh queue.
     */
    private Queue<byte[]> mDataInfoQueue = new LinkedList<byte[]>();
    private SmartPrint mSmartPrint = null;
    /**
     * Gates write and sendData. It becomes true only when a connection succeeds while a connect
     * promise is held, and false on a connection error or once a print's queue has drained.
     */
    private boolean mWriteFlag= false;
    /**
     * "4" routes calls to BluetoothService4 and "2" to BluetoothService2; bindVersion sets it, and
     * onConnectionSuccess overwrites it with the version that actually connected.
     */
    public String bluetoothVersion;
    private Promise mConnectedPromise;
    private com.facebook.react.bridge.Callback callbackWrite;
    private String mMac;
    static final String V4 = "4";
    static final String V2 = "2";
    private static final int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 100;

    /**
     * Bound to the main looper, so the runnable below, and with it the paced packet writing,
     * always runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            System.out.println(msg.what);
            super.handleMessage(msg);
        }
    };
    private Runnable runnable = new Runnable() {

        @Override
        public void run() {
            sendData();
        }
    };

    public BluetoothModule(ReactApplicationContext reactContext) { //构造函数
        super(reactContext);
        this.mContext = reactContext;
        // Both services get this module so they can call back into the on* methods below.
        this.mBluetoothService4 = new BluetoothService4(reactContext,this);
        this.mBluetoothService2 = new BluetoothService2(this);
    }

    public ReactApplicationContext getContext() {
        return this.mContext;
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public String getName() { //返回的这个字符串classname, 是rn获取的js调用的module名字
        return "BLE";
    }

    @ReactMethod
    public void bindVersion(String version){
        bluetoothVersion = version;
    }

    @ReactMethod
    public void startScan() {
        // From Android 6.0 on, scanning needs coarse location; when it is missing this call only
        // requests it and returns without scanning.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //判断是否有权限
            if (ContextCompat.checkSelfPermission(this.getReactApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                //没有权限，申请权限。
                ActivityCompat.requestPermissions(this.getCurrentActivity(), new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            } else {
                //有权限，开始扫描
                if (mBluetoothService4 != null) {
                    mBluetoothService4.startScan();
                }
            }
        }else{
            //系统不高于6.0直接执行
            if (mBluetoothService4 != null) {
                mBluetoothService4.startScan();
            }
        }

    }

    @ReactMethod
    public void stopScan() {
        if (mBluetoothService4 != null) {
            mBluetoothService4.stopScan();
        }
    }
    /**
     * Keeps the latest scan result list by reference; list reads it when its timer fires.
     */
    void setDevices(List<BluetoothLeDevice> result){
        mResult = result;
    }
    @ReactMethod
    public void isEnabled(Promise promise) {
        promise.resolve(mBluetoothService2.isEnabled());
    }
    @ReactMethod
    public void isConnected(Promise promise) {
        // Any value other than "4", including null, asks the classic service.
        if(V4.equals(bluetoothVersion)){
            promise.resolve(mBluetoothService4.isConnected(mBluetoothService4.getmBluetoothLeDevice()));
        }else {
            promise.resolve(mBluetoothService2.isConnected());
        }
    }
    /**
     * Scans for 3 seconds, then stops and resolves with whatever device list setDevices last
     * stored, or an empty array if none was stored.
     */
    @ReactMethod
    public void list(final Promise promise) {
        this.startScan();
        // A Handler created with no argument uses the looper of the thread that calls list, so the
        // 3000 ms timer fires on that thread.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                stopScan();
                WritableArray writableArray = new WritableNativeArray();
                if (mResult != null) {
                    for (int i = 0; i < mResult.size(); i++) {
                        WritableMap obj =deviceToWritableMap(mResult.get(i));
                        writableArray.pushMap(obj);
                    }
                }
                promise.resolve(writableArray);
            }

        }, 3000);
    }
    private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableArray params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }
    private WritableMap deviceToWritableMap(BluetoothLeDevice device) {
        WritableMap params = Arguments.createMap();
        params.putString("name", device.getName());
        params.putString("uuid", device.getAddress()); // mac address
        return params;
    }

    //打印连接
    @ReactMethod
    public void connect(String mac, Promise promise){
        // Any earlier promise is dropped without being settled; only the latest caller's promise
        // is resolved by onConnectionSuccess or onConnectionError.
        mConnectedPromise = null;
        this.mConnectedPromise = promise;
        mMac = mac;
        // A null or unrecognised version falls back to the classic service, just as "2" does.
        if (V4.equals(bluetoothVersion)){
            mBluetoothService4.connect(mac);
        }else if(V2.equals(bluetoothVersion)){
            mBluetoothService2.connect(mac);
        }else {
            mBluetoothService2.connect(mac);
        }
    }

    //清除发送的打印数据，初始化
    @ReactMethod
    public void clearSendData(){
        this.mData = new byte[0];
    }

    //断开连接
    @ReactMethod
    public void disconnect() {
        // Unlike connect, this does nothing when the version is neither "4" nor "2".
        if (V4.equals(bluetoothVersion)){
            mBluetoothService4.disconnect();
        }else if(V2.equals(bluetoothVersion)){
            mBluetoothService2.stop();
        }
    }

    /**
     * An encoding of 0 treats text as hex pairs; any other value appends its GB2312 bytes. If
     * GB2312 is unavailable, mData stays unchanged.
     */
    @ReactMethod
    public void appendDataWithString(String text,int encoding){
        // Hex text is space-separated pairs: "1B 40" appends the two bytes 0x1B and 0x40.
        if(encoding == 0){
            //十六进制
            mData = byteMerger(mData,hexStringToBytes(text));
        }else{
            //GB2312编码
            if(text != null){
                try {
                    byte[] mTimeGbk = text.getBytes("GB2312");
                    mData = byteMerger(mData,mTimeGbk);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }
        }
    }


    @ReactMethod
    public synchronized void beginPrintWithCount(int no,com.facebook.react.bridge.Callback call) {
        //是否开始发送
        byte mTimeData[] = mData;
        // Appends the original buffer no-1 more times. For example, 10 bytes with no=3 gives 30
        // bytes, and no of 1 or less leaves it unchanged. mData keeps the repeated contents
        // afterwards.
        for(int i=1;i<no;i++){
            mData=byteMerger(mData,mTimeData);
        }
        callbackWrite = null;
        callbackWrite = call;
        this.send(mData);
    }

    @ReactMethod
    public synchronized void beginPrintWithCallBack(com.facebook.react.bridge.Callback call){
        // 把最终拼接成的mData，交给打印机打印
        callbackWrite = null;
        callbackWrite = call;
        this.send(mData);
    }

    @ReactMethod
    public void appendImageWithString(String content,int imageSize){
        System.out.println(content+"=============打印二维码===========");
        if(!content.equals("")){

            Bitmap mBitmap = null;
            try {
                // Builds a 170-pixel QR bitmap; draw2PxPoint turns it into the printer bytes.
                mBitmap = EncodingHandler.createQRCode(content, 170);
                System.out.println("----------bit_mapData--------");
                byte[] bit_mapData = EncodingHandler.draw2PxPoint(mBitmap);

                // Appends 400 carriage-return bytes to mData. The QR bytes are then written to the
                // printer right away rather than added to mData, so they go out before the
                // buffered text that the next beginPrint call sends.
                for(int i=0;i<400;i++){
                this.appendDataWithString("0D", 0);
            }
            this.write(bit_mapData);
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
    }
    public void send(byte[] sendData){
        // A fresh queue drops any packets left over from an earlier send that was still draining.
        mDataInfoQueue = new LinkedList<byte[]>();
        splitPacketFor20Byte(sendData);
        sendData();
    }
    /**
     * Each call writes one packet and schedules itself again 100 ms later. When the queue is empty
     * it invokes the callback with true and clears mWriteFlag, so no further print is sent until a
     * new connection succeeds.
     */
    public  void sendData(){
        if(mWriteFlag){
            if(mDataInfoQueue == null || mDataInfoQueue.isEmpty()){
                callbackWrite.invoke(true);
                mWriteFlag = false;
            }else{
                write(mDataInfoQueue.poll());
                handler.postDelayed(runnable,  100);
            }
        }
    }

    public void write(byte[] out) {
        // Empty packets are skipped, and data is dropped when the version is neither "4" nor "2".
        if (mWriteFlag&&out.length > 0) {
            if(V4.equals(bluetoothVersion)){
                mBluetoothService4.write(out);
            }else if(V2.equals(bluetoothVersion)){
                mBluetoothService2.write(out);
            }
        }
    }

    /**
     * Concatenates into a new array: {1,2} and {3} give {1,2,3}.
     */
    public static byte[] byteMerger(byte[] bt1, byte[] bt2){
        byte[] bt3 = new byte[bt1.length+bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    /**
     * Lowercases the text, splits it on single spaces and builds each byte from the first two
     * characters of a token: "0D" becomes "0d", and 0<<4 | 13 gives 0x0D.
     */
    private static byte[] hexStringToBytes(String hexString) {
        hexString = hexString.toLowerCase();
        String[] hexStrings = hexString.split(" ");
        byte[] bytes = new byte[hexStrings.length];
        for (int i = 0; i < hexStrings.length; i++) {
            char[] hexChars = hexStrings[i].toCharArray();
            bytes[i] = (byte) (charToByte(hexChars[0]) << 4 | charToByte(hexChars[1]));
        }
        return bytes;
    }

    private static byte charToByte(char c) {
        return (byte)"0123456789abcdef".indexOf(c);
    }

    /**
     * Splits the data into 20-byte chunks with a shorter last one: 45 bytes gives 20, 20 and 5. An
     * empty array queues a single empty packet, which write then skips.
     */
    private void splitPacketFor20Byte(byte[] arrayOfByte){
        if (arrayOfByte != null) {
            int i = 0;
            do {
                byte[] mBufferPack = new byte[arrayOfByte.length
                        - i];

                System.arraycopy(arrayOfByte, i, mBufferPack, 0,
                        arrayOfByte.length - i);
                if (mBufferPack.length <= 20) {
                    byte[] infos = new byte[mBufferPack.length];
                    System.arraycopy(mBufferPack, 0, infos, 0,
                            mBufferPack.length);
                    i += mBufferPack.length;
                    mDataInfoQueue.offer(infos);
                } else {
                    byte[] infos = new byte[20];
                    System.arraycopy(arrayOfByte, i, infos, 0, 20);
                    i += 20;
                    mDataInfoQueue.offer(infos);
                }
            } while (i < arrayOfByte.length);
        }
    }

    public void onConnectionError(String errorMsg) {
        // The connect promise resolves false only when one is pending. Writing is disabled, and
        // the disconnect afterwards is routed by the current version.
        if (mConnectedPromise != null) {
            mConnectedPromise.resolve(false);
            mWriteFlag = false;
        }
        this.disconnect();
    }

    public void onConnectionLost(String errorMsg){

    }
    /**
     * Records the version that connected, so later writes and disconnects go to that service
     * whatever bindVersion set.
     */
    public void onConnectionSuccess(String version,String mac) {
        bluetoothVersion = version;
        mMac = mac;
        if (mConnectedPromise != null) {
            mConnectedPromise.resolve(true);
            mWriteFlag = true;
        }
    }

    public void onReadError(String errorMsg) {

    }

    public void onRead(String data) {

    }

    /**
     * After 200 ms on the main looper, both services are shut down whichever version was in use.
     */
    public void onWriteOver() {
        //通知关闭蓝牙连接
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                mBluetoothService2.stop();
                mBluetoothService4.disconnect();
            }
        }, 200);
    }

    public void onWriteError(String errorMsg) {

    }

}
