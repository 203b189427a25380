/*
 * Runs LinkService's framed transfer protocol on top of its GATT events, keeping all protocol
 * state (state, rxBuffer, rxSeq, txSeq, retryCount, lastTime) in the owner, which TimeoutChecker
 * also reads and changes. Setup goes from connect to service discovery, then the CCCD write, then
 * IDLE, with a refresh-and-retry or a disconnect at each failure. Each incoming notification is
 * checked, put back together in rxBuffer by sequence number, and answered with code 6 once
 * complete. The write callback that follows in RX_END then delivers the data, decrypting type-3
 * payloads first. Write callbacks in TX decide whether more chunks remain or the transfer moves to
 * TX_END to wait for the peer.
 */
package app.ble.link;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.Date;

/**
 * GATTコールバック
 *
 */
public class GattCallback extends BluetoothGattCallback {

    /**
     * Link service whose fields hold all protocol state; every callback here reads and changes
     * them directly.
     */
    public final LinkService owner;

    //--------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------
    public GattCallback(final LinkService owner) {
        this.owner = owner;
    }

    //--------------------------------------------------
    // 受信バッファに格納可能なサイズ
    //--------------------------------------------------
    private int rxCapacity() {
        // Zero until onServicesDiscovered allocates rxBuffer, so every buffered frame is refused
        // before then; after that it is the smaller of MAX_PACKET and the buffer length.
        return owner.rxBuffer == null ? 0 : Math.min(LinkService.MAX_PACKET, owner.rxBuffer.length);
    }

    //--------------------------------------------------
    // 受信フレームの検査
    //--------------------------------------------------
    private boolean isValidFrame(byte []value) {
        // Checks header sizes and whether the frame's data fits in rxBuffer before anything is
        // copied. Most failures reply with code 21 and payload 5, and the caller disconnects on
        // every false result.
        if (value == null || value.length < 1) {
            return false;
        }
        byte frameType = value[0];
        // A head frame (type 0) needs a 4-byte header: type, ackNo and a 2-byte big-endian length.
        // Continuation frames need at least one byte after the type byte, and negative type bytes
        // are refused.
        if ((frameType == 0 && value.length < 4) || value.length < 2 || frameType < 0) {
            owner.log("invalid frame");
            return false;
        }
        if (frameType == 0) {
            byte ackNo = value[1];
            int dataLen = ByteUtils.readBigEndian(value, 2, 2);
            if (LinkService.MAX_PACKET < dataLen) {
                owner.log("data too large");
                owner.sendFrame((short) 21, new byte[]{5});
                return false;
            }
            // Buffered transfers (ackNo non-zero) must fit both the announced total and this
            // frame's data in rxBuffer. ackNo 0 frames are delivered straight from the frame, so
            // they skip this check.
            if (ackNo != 0 && (rxCapacity() < dataLen || rxCapacity() < value.length - 4)) {
                owner.log("recv buffer over");
                owner.sendFrame((short) 21, new byte[]{5});
                return false;
            }
            // Type 3 is later split into a 16-byte IV plus ciphertext, so anything under 32 bytes
            // is refused here.
            if (ackNo == 3 && dataLen < 32) {
                owner.log("enc data too short");
                owner.sendFrame((short) 21, new byte[]{5});
                return false;
            }
            if (dataLen == 0) {
                owner.log("data too short");
                owner.sendFrame((short) 21, new byte[]{5});
                return false;
            }
            // A single-frame (ackNo 0) message must carry all dataLen bytes. This case is refused
            // without sending code 21.
            if (ackNo == 0 && value.length - 4 < dataLen) {
                owner.log("frame length error");
                return false;
            }
            return true;
        }
        // Continuation frame n is written at (n-1)*19+16, so its end must fit: frame 2 with 19
        // data bytes ends at 35+19 = 54.
        if (rxCapacity() < value.length - 1 + ((frameType - 1) * 19 + 16)) {
            owner.log("recv buffer over");
            owner.sendFrame((short) 21, new byte[]{5});
            return false;
        }
        return true;
    }

    //--------------------------------------------------
    // notify受信
    //--------------------------------------------------
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        owner.log(new StringBuilder("notify:")
                .append(ByteUtils.toHex(characteristic.getValue())).toString());

        byte []value = characteristic.getValue();
        // An invalid frame drops the whole connection, not just that frame.
        if (!isValidFrame(value)) {
            owner.disconnect();
            return;
        }

        int frameType = value[0];
        int ackNo = 0;
        int dataOffset = 1;
        if (frameType == 0) {
            ackNo = value[1];
            int dataLen = ByteUtils.readBigEndian(value, 2, 2);

            // ackNo 0 is a whole message in one frame. It is delivered at once as type 0, with no
            // state change and no code 6 reply.
            if (ackNo == 0) {
                byte []data = new byte[dataLen];
                System.arraycopy(value, 4, data, 0, dataLen);
                owner.deliverData((byte)0, data, data.length);
                return;
            }

            // Only IDLE or RX may start a new message. In other states the header is ignored, and
            // the switch below discards the frame.
            if ((owner.state == LinkService.State.IDLE
                 || owner.state == LinkService.State.RX)) {
                //--------------------------------------------------
                // 先頭データ処理
                //--------------------------------------------------
                owner.rxType = (byte) ackNo;
                owner.rxLength = dataLen;
            }
            dataOffset = 4;
        }

        // Head data goes to offset 0 and continuation frame n to (n-1)*19+16. That means 16 data
        // bytes in the head frame and 19 in each continuation: frame 1 lands at 16, frame 2 at 35.
        int offset = frameType == 0 ? 0 : (frameType - 1) * 19 + 16;

        switch (owner.state) {
            case RX:
                //----------------------------------------
                // 後続データ
                //----------------------------------------
                int size = value.length - dataOffset;
                // Data is copied before the sequence checks. A repeated frame rewrites the same
                // bytes, and a frame after a gap still lands at its own offset.
                System.arraycopy(value, dataOffset, owner.rxBuffer, offset, size);

                // Frames at or below rxSeq are repeats and are dropped without any reply.
                if (frameType <= owner.rxSeq) {
                    return;
                }
                // A skipped sequence number sends an empty code 21 and leaves rxSeq unchanged.
                if ((owner.rxSeq + 1) < (frameType)) {
                    owner.log("RX seq error");
                    owner.lastTime = new Date();
                    owner.sendFrame((short) 21, new byte[]{});
                    return;
                }

                // The message is complete once the data reaches rxLength. For example, rxLength 40
                // needs the head frame (bytes 0–15), frame 1 (16–34) and 5 bytes of frame 2
                // (35–39).
                if (owner.rxLength > offset + size) {
                    //未だ途中
                    owner.lastTime = new Date();
                    owner.rxSeq = frameType;
                    return;
                }

                //完了確定
                owner.rxSeq = frameType;
                break;
            case IDLE:
                //----------------------------------------
                // 先頭データ受信
                //----------------------------------------
                size = value.length - dataOffset;
                // A continuation frame that arrives in IDLE has no head. It is still copied, then
                // answered with code 21.
                System.arraycopy(value, dataOffset, owner.rxBuffer, offset, size);
                if (frameType != 0){
                    owner.log("invalid sequence");
                    owner.sendFrame((short) 21, new byte[] {});
                    return;
                }

                // A head frame alone completes any message no longer than its own data. Longer
                // messages move to RX with rxSeq 0, where TimeoutChecker allows at most 300 ms
                // between frames.
                if (owner.rxLength > size) {
                    //未だ途中
                    owner.rxSeq = 0;
                    owner.retryCount = 0;
                    owner.lastTime = new Date();
                    owner.setState(LinkService.State.RX);
                    return;
                }

                //完了確定
                break;
            // Data that arrives in any sending state (TX_END, TX, WAIT_TX) abandons the outgoing
            // transfer, returns to IDLE and replies with an empty code 21.
            case TX_END:
                //----------------------------------------
                // ACK待ち中のデータ受信
                //----------------------------------------
                owner.log("DATA on TX_END");
                owner.setState(LinkService.State.IDLE);
                owner.sendFrame((short) 21, new byte[] {});
                return;
            case TX:
                //----------------------------------------
                // データ送信中のデータ受信
                //----------------------------------------
                owner.log("DATA on TX");
                owner.setState(LinkService.State.IDLE);
                owner.sendFrame((short) 21, new byte[]{});
                return;
            case WAIT_TX:
                //----------------------------------------
                // 送信開始待ち中のデータ受信
                //----------------------------------------
                owner.log("DATA on WAIT_TX");
                owner.setState(LinkService.State.IDLE);
                owner.sendFrame((short) 21, new byte[]{});
                return;
            // All other states, including RX_END, drop the frame silently.
            default:
                return;
        }

        // On a complete message the state becomes RX_END and code 6 is sent. Delivery waits for
        // that write's callback in onCharacteristicWrite.
        owner.lastTime = new Date();
        owner.setState(LinkService.State.RX_END);
        owner.sendFrame((short) 6, null);
    }

    //--------------------------------------------------
    // 送信結果
    //--------------------------------------------------
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Stamped on every write callback, whatever the state or status. TimeoutChecker's WAIT_TX
        // case starts sending only 80 ms after this time.
        owner.lastWriteTime = new Date();

        switch (owner.state) {
            case TX:
                //------------------------------------------------------------------------------
                // データ送信中
                //------------------------------------------------------------------------------
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    owner.log("データ送信失敗：RETRY");
                    // A failed write steps txSeq back by one, so the remaining-data test below
                    // counts that chunk as not yet sent.
                    owner.txSeq--;
                }

                // Data remains while the next chunk's offset lies inside txBuffer. With a 256-byte
                // buffer, txSeq 13 gives 12*19+16 = 244 (more to send) and txSeq 14 gives 263
                // (done).
                if ((owner.txSeq - 1) * 19 + 16 < owner.txBuffer.length) {
                    //残りデータあり
                    owner.lastTime = new Date();
                    owner.writing = false;
                    // With a non-zero txInterval the next chunk is left to TimeoutChecker, which
                    // sends it once the interval has passed since lastTime.
                    if (owner.txInterval == 0) {
                        //送信間隔なしの場合は即時送信
                        owner.sendNextData(); //次データ送信
                    }
                }
                else {
                    //完了
                    owner.writing = false;
                    owner.lastTime = new Date();
                    // TX_END waits for the peer. TimeoutChecker restarts the whole transfer after
                    // ackTimeout, up to 10 times.
                    owner.setState(LinkService.State.TX_END);
                }
                break;
            case RX_END:
                //------------------------------------------------------------------------------
                // ACK送信完了、受信データを通知する
                //------------------------------------------------------------------------------
                String message = "";
                // Only a successful reply write delivers. On failure the state stays RX_END and
                // the empty message is logged, which leaves TimeoutChecker's 4 s default case to
                // disconnect.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    owner.lastTime = new Date();
                    owner.setState(LinkService.State.IDLE);
                    // 3: 暗号化データ
                    if (owner.rxType != 3) {
                        owner.deliverData(owner.rxType, owner.rxBuffer, owner.rxLength);
                        break;
                    }

                    // 復号準備
                    int l = owner.rxLength - 32;
                    // The payload is a 16-byte IV followed by ciphertext in whole 16-byte blocks,
                    // at least one block. rxLength 48 gives the IV plus 32 bytes; rxLength 40
                    // leaves 8 extra bytes and is dropped, with the state already IDLE.
                    if (l < 0 || l % 16 != 0) {
                        owner.log("暗号文:受信データ異常");
                        break;
                    }

                    byte []iv = new byte[16];
                    byte []cipher = new byte[owner.rxLength - 16];
                    System.arraycopy(owner.rxBuffer, 0, iv, 0, 16);
                    System.arraycopy(owner.rxBuffer, 16, cipher, 0,owner.rxLength - 16);

                    owner.log(String.format("", ByteUtils.toHex(owner.rxBuffer,0,owner.rxLength)));

                    //---------------------------------------------
                    // 復号
                    //---------------------------------------------
                    byte []clear = owner.crypt(false,owner.cryptKey,iv,cipher);
                    // A null result from crypt ends the message with no delivery. Decrypted text
                    // is delivered as type 2, not 3.
                    if (clear == null) {
                        owner.log("暗号文:復号化失敗");
                        break;
                    }

                    //---------------------------------------------
                    // 平文を通知
                    //---------------------------------------------
                    owner.deliverData((byte) 2, clear, clear.length);
                    break;
                }
                owner.log(message);
                break;
        }
    }

    //--------------------------------------------------
    // 接続状態変化通知
    //--------------------------------------------------
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newStatus) {
        super.onConnectionStateChange(gatt, status, newStatus);
        owner.log(String.format("getBtGattCallback: status=%02x, newStatus=%02x", status, newStatus));

        try {
            switch (newStatus) {
                case BluetoothProfile.STATE_CONNECTED:
                    owner.log("");
                    // Counts every connect event, even ones ignored below.
                    owner.linkInfo.connectCount = (owner.linkInfo.connectCount + 1);
                    // A connect outside WAIT_CONNECT breaks out to the stopSelf below instead of
                    // starting GATT setup.
                    if (owner.state != LinkService.State.WAIT_CONNECT) {
                        break;
                    }
                    owner.retryCount = 0;
                    owner.lastTime = new Date();
                    owner.bluetoothGatt = gatt;
                    owner.setState(LinkService.State.INIT_GATT);
                    owner.log("Discover SV");
                    owner.notifyStatus(LinkService.STATUS_CONNECTED, 0);
                    // Returns so the service keeps running. While INIT_GATT lasts, TimeoutChecker
                    // repeats discovery every 2.5 s.
                    gatt.discoverServices();
                    return;
                case BluetoothProfile.STATE_DISCONNECTED:
                    owner.log("");
                    // Disconnect always tears down the link: notifications on txCharacteristic are
                    // turned off, the GATT is closed and cleared, then the service stops.
                    owner.setState(LinkService.State.DISC);
                    //--------------------------------------------------
                    // 通知を解除しておく
                    //--------------------------------------------------
                    if (owner.txCharacteristic != null) {
                        gatt.setCharacteristicNotification(owner.txCharacteristic, false);
                    }
                    gatt.close();
                    owner.bluetoothGatt = null;
                    break;
                default:
                    // In-between states such as connecting or disconnecting change nothing.
                    return;
            }
            //--------------------------------------------------
            // サービス停止
            //--------------------------------------------------
            owner.stopSelf();
        } catch (Exception ex) {
            // Exceptions are logged here and not rethrown to the Bluetooth callback.
            owner.log(Log.getStackTraceString(ex));
        }
    }

    //--------------------------------------------------
    // Descriptor（CCC等）の書き込み通知
    //--------------------------------------------------
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
        // Only the CCCD write made during WAIT_UPDATE_CCCD matters; other descriptor writes are
        // ignored.
        if (owner.state == LinkService.State.WAIT_UPDATE_CCCD) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                owner.setState(LinkService.State.IDLE);
                owner.onLinkReady();
                return;
            }
            // retryCount, zeroed in onServicesDiscovered, allows 10 refresh-and-rewrite retries.
            // The eleventh failure, at retryCount 10, disconnects.
            if (owner.retryCount++ < 10) {
                owner.refreshGatt(gatt);
                owner.updateCccd();
            }
            else {
                owner.log("update cccd retry over");
                owner.disconnect();
            }
        }
    }

    //--------------------------------------------------
    // サービス列挙通知
    //--------------------------------------------------
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status){
        // A failed discovery stays in INIT_GATT so that TimeoutChecker retries it.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            owner.log("discover失敗");
            return;
        }

        //--------------------------------------------------
        // 対象のサービス、Characteristics,CCCD存在チェック
        //--------------------------------------------------
        BluetoothGattService s = gatt.getService(LinkService.SV_UUID);
        // If the service or its characteristics are missing, the owner's refreshGatt is called and
        // then the link is dropped.
        if (s == null) {
            owner.log("ACMEサービスなし");
            owner.refreshGatt(gatt);
            owner.disconnect();
            return;
        }
        owner.log("サービス検索完了");

        owner.txCharacteristic = s.getCharacteristic(LinkService.TX_UUID);
        owner.rxCharacteristic = s.getCharacteristic(LinkService.RX_UUID);

        if (owner.txCharacteristic == null   //送信用
                || owner.rxCharacteristic == null) { //受信用
            owner.log("TX-RX Characteristics無し");
            owner.refreshGatt(gatt);
            owner.disconnect();
            return;
        }
        // Both buffers are reallocated at 256 bytes on each successful discovery. That size bounds
        // rxCapacity and the TX end-of-data test.
        int size = 256;
        owner.rxBuffer = new byte[size];
        owner.txBuffer = new byte[size];

        //--------------------------------------------------
        // CCCDを取得する
        //--------------------------------------------------
        owner.cccd = owner.txCharacteristic.getDescriptor(LinkService.CONFIG_UUID);
        // The CCCD is looked up on txCharacteristic, the same characteristic whose notifications
        // onConnectionStateChange turns off.
        owner.cccdEnabled = false;

        // With a CCCD present, retries restart at zero for the descriptor write, whose result
        // arrives in onDescriptorWrite.
        if (owner.cccd != null) {
            owner.retryCount = 0;
            owner.lastTime = new Date();
            //CCCD更新
            owner.updateCccd();
            return;
        }

        // Without a CCCD, discovery is repeated after a GATT refresh, sharing retryCount with
        // TimeoutChecker's INIT_GATT retries. A refresh that returns false, or retryCount reaching
        // 10, disconnects.
        if (owner.retryCount++ < 10) {
            if (owner.refreshGatt(owner.bluetoothGatt)) {
                owner.bluetoothGatt.discoverServices();
                return;
            }
            owner.log("gatt refresh error");
        }
        else {
            owner.log("discover retry over");
        }
        owner.disconnect();
    }
}
