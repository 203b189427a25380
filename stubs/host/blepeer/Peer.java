/*
 * STAND-IN for the BLE peripheral (a device; not rebuilt). Under Robolectric it takes the GATT
 * that LinkService opens (ShadowBluetoothDevice's connection interceptor), offers the link's
 * service (TX notify + CCCD, RX write), and answers as the stack and the device would: every
 * callback reaches the app later on the main looper; written frames are reassembled per the link
 * protocol, a whole packet is ACKed ([0,0,0,1,6]), a gap NAKed; a NAK makes it resend its last packet.
 */
package blepeer;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import app.ble.link.LinkService;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("deprecation")
public class Peer extends BluetoothGattCallback {
    public static final String ADDRESS = "00:11:22:33:44:55";

    /** Behaviour switches for the device's faults. */
    public boolean connects = true, hasService = true, hasRx = true, ack = true, answersCccd = true;
    public int failCccdWrites, failDiscoveries, dropFrame = -1;

    /** What the device saw: whole packets (type byte first), control packets, CCCD writes. */
    public final List<byte[]> packets = new ArrayList<>(), controls = new ArrayList<>();
    public int cccdWrites;
    public BluetoothGatt gatt;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic tx;
    private byte[] rx, lastSent;
    private int rxType, rxLen, rxNext;

    public Peer() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS))
                .setGattConnectionInterceptor(this::onNewGatt);
    }

    private void onNewGatt(BluetoothGatt g) {
        gatt = g;
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(this);
        BluetoothGattService s = new BluetoothGattService(hasService ? LinkService.SV_UUID : UUID.randomUUID(), 0);
        tx = new BluetoothGattCharacteristic(LinkService.TX_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(LinkService.CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        s.addCharacteristic(tx);
        if (hasRx) {
            s.addCharacteristic(new BluetoothGattCharacteristic(LinkService.RX_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
        shadowOf(g).addDiscoverableService(s);
        shadowOf(g).allowCharacteristicNotification(tx);
        if (connects) {
            main.post(() -> shadowOf(g).notifyConnection(ADDRESS));
        }
    }

    // ---- the stack's callbacks, handed to the app later, as a binder thread would ----
    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        // Unlike the Android stack, which by default calls the app's callback straight from a
        // binder thread, each call here is posted to the main looper and reaches the app only when
        // that looper runs the post.
        main.post(() -> app.onConnectionStateChange(g, status, newState));
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        int st = failDiscoveries-- > 0 ? BluetoothGatt.GATT_FAILURE : status;
        main.post(() -> app.onServicesDiscovered(g, st));
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        cccdWrites++;
        int st = failCccdWrites-- > 0 ? BluetoothGatt.GATT_FAILURE : status;
        if (answersCccd) {
            main.post(() -> app.onDescriptorWrite(g, d, st));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        byte[] frame = c.getValue().clone();
        main.post(() -> {
            receive(frame);
            app.onCharacteristicWrite(g, c, status);
        });
    }

    // ---- the device's side of the link protocol ----
    private void receive(byte[] f) {
        if (f[0] == 0) {
            int len = (f[2] & 0xFF) << 8 | (f[3] & 0xFF);
            if (f[1] == 0) {
                byte[] c = Arrays.copyOfRange(f, 4, 4 + len);
                controls.add(c);
                if (c[0] == 21 && lastSent != null) {
                    frames(lastSent);
                }
                return;
            }
            rxType = f[1];
            rxLen = len;
            rx = new byte[len];
            rxNext = 0;
        } else if (rx == null || f[0] != rxNext) {
            notifyFrame(0, 0, 0, 1, 21);
            return;
        }
        int off = f[0] == 0 ? 0 : (f[0] - 1) * 19 + 16, start = f[0] == 0 ? 4 : 1;
        System.arraycopy(f, start, rx, off, f.length - start);
        rxNext = f[0] + 1;
        if (off + f.length - start >= rxLen) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.write(rxType);
            p.write(rx, 0, rxLen);
            packets.add(p.toByteArray());
            rx = null;
            if (ack) {
                notifyFrame(0, 0, 0, 1, 6);
            }
        }
    }

    /** Sends one packet to the app, framed per the protocol. */
    public void sendPacket(int type, byte[] data) {
        byte[] head = {0, (byte) type, (byte) (data.length >> 8), (byte) data.length};
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        p.write(head, 0, 4);
        p.write(data, 0, data.length);
        lastSent = p.toByteArray();
        frames(lastSent);
    }

    /** Sends an encrypted packet (type 3): IV, then AES-CBC/PKCS5 cipher text under key. */
    public void sendEncrypted(byte[] key, byte[] iv, byte[] plain) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] cipher = c.doFinal(plain);
        byte[] body = Arrays.copyOf(iv, 16 + cipher.length);
        System.arraycopy(cipher, 0, body, 16, cipher.length);
        sendPacket(3, body);
    }

    private void frames(byte[] packet) {
        notifyFrame(Arrays.copyOf(packet, Math.min(packet.length, 20)));
        for (int n = 1; 16 + 4 + (n - 1) * 19 < packet.length; n++) {
            int from = 4 + 16 + (n - 1) * 19;
            if (n == dropFrame) {
                dropFrame = -1;
                continue;
            }
            byte[] f = new byte[1 + Math.min(19, packet.length - from)];
            f[0] = (byte) n;
            System.arraycopy(packet, from, f, 1, f.length - 1);
            notifyFrame(f);
        }
    }

    /** Sends one raw frame as a notification of the TX characteristic. */
    public void notifyFrame(int... bytes) {
        byte[] f = new byte[bytes.length];
        for (int i = 0; i < f.length; i++) {
            f[i] = (byte) bytes[i];
        }
        notifyFrame(f);
    }

    public void notifyFrame(byte[] f) {
        main.post(() -> {
            tx.setValue(f);
            app.onCharacteristicChanged(gatt, tx);
        });
    }
}
