/*
 * Runs one BLE link as an Android service. onStartCommand either scans for SV_UUID or connects
 * straight to a given address, and setState turns each State change into PacketCallback events and
 * status broadcasts. Outgoing packets are cut by sendNextData into frames of at most 20 bytes,
 * written to rxCharacteristic; incoming packets reach the client through deliverData. The state,
 * timing fields and buffers are public because GattCallback and TimeoutChecker are given this
 * service and work on the same fields. Only one link runs per start: a new start is ignored until
 * the state is back to DISC, and disconnect or forceDisconnect end it with stopSelf.
 */
package app.ble.link;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * BLEリンクサービス
 *
 * 開始: startService(new Intent(context, LinkService.class).putExtra(EXTRA_ADDRESS, "AA:BB:..."))
 * （アドレスなしなら SV_UUID をスキャン）。bindService で LocalBinder から本体を得て
 * packetCallback を設定し、IDLE（リンク確立、ACTION_STATUS の STATUS_READY）後に sendPacket で送信する。
 *
 * フレーム: 先頭 [0, 種別, 長さ上位, 長さ下位, データ最大16]、後続 n: [n, データ最大19]（オフセット (n-1)*19+16）。
 * 種別0は単独の制御パケット（ACK=[6]、NAK=[21, ...]）。種別3は IV(16) + AES-CBC 暗号文。
 */
public class LinkService extends Service {

    /**
     * DISC is both the starting and the final state; onStartCommand only begins a link from it,
     * and entering it from any other state broadcasts STATUS_DISCONNECTED and calls onDone.
     */
    public enum State { SCAN, WAIT_CONNECT, INIT_GATT, WAIT_UPDATE_CCCD, IDLE, WAIT_TX, TX, TX_END, RX, RX_END, WAIT_DISC, DISC }

    private static final String TAG = "LinkService";

    // ペリフェラルのUUID（UART 型サービスの一般的な値）
    public static final UUID SV_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    public static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final String EXTRA_ADDRESS = "address";
    public static final String EXTRA_CRYPT_KEY = "cryptKey";
    public static final String EXTRA_TX_INTERVAL = "txInterval";
    public static final String ACTION_STATUS = "app.ble.link.STATUS";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_DETAIL = "detail";
    public static final int STATUS_DISCONNECTED = 0, STATUS_CONNECTING = 1, STATUS_CONNECTED = 2, STATUS_READY = 3;
    /**
     * Period in milliseconds of the TimeoutChecker timer task.
     */
    public static final long CHECK_PERIOD = 20L;
    /**
     * The largest packet the frames can carry: 16 bytes in frame 0 plus 14 follow-up frames of 19
     * bytes gives 16 + 266 = 282, with sequence numbers 0 to 14.
     */
    public static final int MAX_PACKET = 282;

    /**
     * Volatile because the scan callback, the GATT callback and the timer thread all read it.
     */
    public volatile State state = State.DISC;
    public final LinkInfo linkInfo = new LinkInfo();
    /**
     * Read into a local before use in setState and deliverData, so a client clearing it meanwhile
     * cannot cause a NullPointerException there.
     */
    public PacketCallback packetCallback;

    public BluetoothGatt bluetoothGatt;
    public BluetoothGattCharacteristic txCharacteristic; // 通知（ペリフェラル→本機）
    public BluetoothGattCharacteristic rxCharacteristic; // 書き込み（本機→ペリフェラル）
    public BluetoothGattDescriptor cccd;
    public boolean cccdEnabled;

    public byte[] rxBuffer;
    public byte rxType;
    public int rxLength;
    public int rxSeq;
    /**
     * Copy of the packet being sent; setState and deliverData hand it to onWrite and onAck, so it
     * must be set before TX_END is entered.
     */
    public byte[] txBuffer;
    public byte txType;
    public int txSeq;
    public boolean writing;
    public int retryCount;
    public byte[] cryptKey;

    /**
     * Reset at each step that starts a wait (connect, CCCD write, send, disconnect), so elapsed
     * time is measured from the latest step.
     */
    public Date lastTime = new Date();
    public Date lastWriteTime = new Date();
    public long txInterval;
    public long ackTimeout = 1000L;
    public long scanTimeout = 10000L;
    public long waitDiscTimeout = 2000L;
    public Timer timer;

    private final GattCallback gattCallback = new GattCallback(this);
    /**
     * Only the first result while still in SCAN is used: the scan is stopped and that device is
     * connected, and later results are ignored because the state has left SCAN.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = (device, rssi, record) -> {
        if (state == State.SCAN) {
            stopScan();
            connect(device);
        }
    };

    public class LocalBinder extends Binder {
        public LinkService getService() {
            return LinkService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, but all of them return this same service.
        return new LocalBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent comes from a restart by the system; any start while a link is running is
        // ignored, and START_NOT_STICKY keeps the system from restarting the service.
        if (intent == null || state != State.DISC) {
            return START_NOT_STICKY;
        }
        // A timer left from an earlier link is cancelled before a new one is scheduled, so only
        // one checker runs.
        if (timer != null) {
            timer.cancel();
        }
        // Key and send interval come only from the start intent; without extras the key is null
        // and the interval 0.
        cryptKey = intent.getByteArrayExtra(EXTRA_CRYPT_KEY);
        txInterval = intent.getLongExtra(EXTRA_TX_INTERVAL, 0L);
        lastTime = new Date();
        lastWriteTime = new Date();
        timer = new Timer("LinkService", true);
        timer.schedule(new TimeoutChecker(this), CHECK_PERIOD, CHECK_PERIOD);
        String address = intent.getStringExtra(EXTRA_ADDRESS);
        if (address == null) {
            setState(State.SCAN);
            // Scanning is filtered by SV_UUID, so only devices advertising that service reach
            // scanCallback.
            adapter().startLeScan(new UUID[]{SV_UUID}, scanCallback);
        } else {
            connect(adapter().getRemoteDevice(address));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        super.onDestroy();
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    }

    private void connect(BluetoothDevice device) {
        linkInfo.address = device.getAddress();
        retryCount = 0;
        lastTime = new Date();
        setState(State.WAIT_CONNECT);
        notifyStatus(STATUS_CONNECTING, 0);
        // autoConnect false asks for a direct connection; TRANSPORT_LE forces LE on dual-mode
        // devices. Results arrive in gattCallback.
        bluetoothGatt = device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    public void stopScan() {
        adapter().stopLeScan(scanCallback);
    }

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void setState(State next) {
        // The old state is kept in prev so the callbacks below can tell which transition happened.
        log("state " + state + " -> " + next);
        State prev = state;
        state = next;
        // The disconnected broadcast is sent only on the first entry into DISC, so repeated
        // forceDisconnect calls broadcast once.
        if (next == State.DISC && prev != State.DISC) {
            notifyStatus(STATUS_DISCONNECTED, 0);
        }
        PacketCallback cb = packetCallback;
        if (cb == null) {
            return;
        }
        // Entering TX_END reports the whole packet as written; returning to IDLE from WAIT_TX, TX
        // or TX_END without an ACK reports onReset, and the first entry into DISC reports onDone.
        if (next == State.TX_END) {
            cb.onWrite(txBuffer, txBuffer.length);
        } else if (next == State.IDLE && (prev == State.WAIT_TX || prev == State.TX || prev == State.TX_END)) {
            cb.onReset(); // 送信中のパケットは破棄された
        } else if (next == State.DISC && prev != State.DISC) {
            cb.onDone();
        }
    }

    public void notifyStatus(int status, int detail) {
        log("status " + status + "/" + detail);
        sendBroadcast(new Intent(ACTION_STATUS).setPackage(getPackageName())
                .putExtra(EXTRA_STATUS, status).putExtra(EXTRA_DETAIL, detail));
    }

    public boolean refreshGatt(BluetoothGatt gatt) {
        try {
            // refresh is looked up by reflection; any exception, including the method being
            // absent, is logged and reported as false.
            return (Boolean) BluetoothGatt.class.getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            log("refresh failed: " + e);
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    public void updateCccd() {
        // The state is set before the write so a quick descriptor callback already sees
        // WAIT_UPDATE_CCCD.
        setState(State.WAIT_UPDATE_CCCD);
        lastTime = new Date();
        // Notifications must be enabled both locally and on the peripheral through the CCCD write;
        // a write that does not start is only logged here.
        bluetoothGatt.setCharacteristicNotification(txCharacteristic, true);
        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!bluetoothGatt.writeDescriptor(cccd)) {
            log("cccd write not started");
        }
    }

    public void onLinkReady() {
        cccdEnabled = true;
        retryCount = 0;
        lastTime = new Date();
        log("link ready");
        notifyStatus(STATUS_READY, 0);
    }

    /** パケット送信を開始する（IDLE のときのみ、1〜282バイト、種別は1以上） */
    public boolean sendPacket(byte type, byte[] data) {
        // Only one packet is sent at a time: anything outside IDLE is refused, as is type 0, which
        // is kept for control packets, and any empty or over-long data.
        if (state != State.IDLE || type == 0 || data == null || data.length == 0 || MAX_PACKET < data.length) {
            return false;
        }
        txType = type;
        // The data is cloned so the caller can reuse its array while the frames are being sent.
        txBuffer = data.clone();
        txSeq = 0;
        retryCount = 0;
        lastTime = new Date();
        setState(State.WAIT_TX);
        return true;
    }

    /** txSeq 番目のフレームを書き込む */
    public void sendNextData() {
        // Frame 0 carries 16 data bytes after a 4-byte header, every later frame 19 after a 1-byte
        // sequence number. For a 40-byte packet: frame 0 takes bytes 0–15 (20-byte frame), frame 1
        // bytes 16–34 (20 bytes), frame 2 offset (2-1)*19+16 = 35 and the last 5 bytes (6-byte
        // frame).
        int offset = txSeq == 0 ? 0 : (txSeq - 1) * 19 + 16;
        int size = Math.min(txSeq == 0 ? 16 : 19, txBuffer.length - offset);
        byte[] frame;
        if (txSeq == 0) {
            frame = new byte[4 + size];
            frame[1] = txType;
            // The packet length goes in two bytes, high first; frame[0] stays 0, marking the first
            // frame.
            frame[2] = (byte) (txBuffer.length >> 8);
            frame[3] = (byte) txBuffer.length;
            System.arraycopy(txBuffer, 0, frame, 4, size);
            if (packetCallback != null) {
                packetCallback.onBegin(txBuffer, txBuffer.length);
            }
        } else {
            frame = new byte[1 + size];
            frame[0] = (byte) txSeq;
            System.arraycopy(txBuffer, offset, frame, 1, size);
        }
        // txSeq then names the next frame, and writing stays true until the write is reported
        // done.
        txSeq++;
        writing = true;
        if (packetCallback != null) {
            packetCallback.onChunk(frame, frame.length);
        }
        write(frame);
    }

    /** 制御パケット [0, 0, 長さ, code, data...] を送る（6: ACK、21: NAK） */
    public void sendFrame(short code, byte[] data) {
        // The code byte counts toward the length, so an ACK with no data is the 5-byte frame [0,
        // 0, 0, 1, 6].
        int length = 1 + (data == null ? 0 : data.length);
        byte[] frame = new byte[4 + length];
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        frame[4] = (byte) code;
        if (data != null) {
            System.arraycopy(data, 0, frame, 5, data.length);
        }
        write(frame);
    }

    @SuppressWarnings("deprecation")
    private void write(byte[] frame) {
        log("write:" + ByteUtils.toHex(frame));
        // The frame is logged even when there is no connection; without a GATT or characteristic
        // it is dropped silently.
        if (bluetoothGatt == null || rxCharacteristic == null) {
            return;
        }
        rxCharacteristic.setValue(frame);
        // A write that cannot be started ends the link rather than leaving the sender waiting.
        if (!bluetoothGatt.writeCharacteristic(rxCharacteristic)) {
            log("write not started");
            disconnect();
        }
    }

    /** 受信パケットの通知（種別0: 制御パケット、ACK は送信完了） */
    public void deliverData(byte type, byte[] data, int length) {
        // The packet is copied to length, so the receiver's buffer can be reused after this call.
        byte[] packet = Arrays.copyOf(data, length);
        PacketCallback cb = packetCallback;
        // An ACK counts only while in TX_END; elsewhere it goes to onNotify like any other control
        // packet.
        if (type == 0 && length > 0 && packet[0] == 6 && state == State.TX_END) {
            log("ACK");
            retryCount = 0;
            lastTime = new Date();
            // The state is assigned directly rather than through setState, so this return to IDLE
            // fires onAck and not onReset.
            state = State.IDLE;
            if (cb != null) {
                cb.onAck(txBuffer, txBuffer.length);
            }
        } else if (cb != null && type == 0) {
            cb.onNotify(packet, length);
        } else if (cb != null) {
            cb.onReceive(packet, length);
        }
    }

    /** AES-CBC（PKCS5パディング）で暗号化/復号する。失敗時 null */
    public byte[] crypt(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        try {
            // PKCS5 padding makes the ciphertext a multiple of 16 bytes; a bad key length, bad IV,
            // or wrong padding on decrypt all end in null.
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                    new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (Exception e) {
            log("crypt: " + e);
            return null;
        }
    }

    /** 切断を要求する（応答がなければ waitDiscTimeout 後に forceDisconnect） */
    public void disconnect() {
        if (state == State.WAIT_DISC || state == State.DISC) {
            return;
        }
        // While scanning or before a GATT exists there is nothing to wait for, so the link is
        // closed at once.
        if (state == State.SCAN || bluetoothGatt == null) {
            stopScan();
            forceDisconnect();
            return;
        }
        lastTime = new Date();
        // WAIT_DISC is entered before the GATT disconnect, so the state is already WAIT_DISC when
        // the disconnect callback comes.
        setState(State.WAIT_DISC);
        bluetoothGatt.disconnect();
    }

    /** 応答を待たずに GATT を閉じてサービスを止める */
    public void forceDisconnect() {
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        lastTime = new Date();
        // Setting DISC broadcasts STATUS_DISCONNECTED and calls onDone only if the state was not
        // already DISC; stopSelf then ends the service.
        setState(State.DISC);
        stopSelf();
    }
}
