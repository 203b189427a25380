/*
 * Run as a TimerTask, it compares the current time with owner.lastTime (lastWriteTime in WAIT_TX)
 * to drive a timeout or retry for each link state. Retry cases count with owner.retryCount up to
 * 10 and restamp lastTime, so the next window starts fresh. When a case expires or runs out of
 * retries it sets timeout, which ends in owner.disconnect() after logging any message. It shares
 * state, txSeq, retryCount and lastTime with GattCallback through the owner.
 */
package app.ble.link;

import java.util.Date;
import java.util.TimerTask;

/**
 * タイムアウトチェッカ
 */
public class TimeoutChecker extends TimerTask {

    public final LinkService owner;

    //--------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------
    public TimeoutChecker(final LinkService owner) {
        this.owner = owner;
    }

    //--------------------------------------------------
    // タイムアウトチェック
    //--------------------------------------------------
    @Override
    public void run() {
        String message = null;
        boolean timeout = false;

        Date currentTime = new Date();

        switch (owner.state) {
            case SCAN:
                //デバイススキャンのタイムアウト
                if (owner.scanTimeout < currentTime.getTime() - owner.lastTime.getTime()) {
                    owner.log("scan timeout");
                    owner.stopScan();
                    timeout = true;
                }
                break;
            case WAIT_CONNECT:
                //接続タイムアウト
                if (7000L < currentTime.getTime() - owner.lastTime.getTime()) {
                    owner.log("connect timeout");
                    timeout = true;
                }
                break;
            case INIT_GATT:
                //サービス検索の再試行
                if (2500L < currentTime.getTime() - owner.lastTime.getTime()) {
                    if (owner.retryCount++ < 10) {
                        owner.log(new StringBuilder("DISCOVER RETRY:")
                                .append(owner.retryCount).toString());
                        owner.lastTime = new Date();
                        owner.bluetoothGatt.discoverServices();
                    }
                    else {
                        owner.log("discover retry over");
                        timeout = true;
                    }
                }
                break;
            case WAIT_UPDATE_CCCD:
                //CCCD更新のタイムアウト
                if (2000L < currentTime.getTime() - owner.lastTime.getTime()) {
                    owner.log("update cccd failed");
                    timeout = true;
                }
                break;
            case TX:
                //送信間隔経過後、書き込み中でなく残りデータがあれば次を送信
                if (!owner.writing
                        && owner.txInterval != 0
                        && owner.txInterval < (currentTime.getTime() - owner.lastTime.getTime())
                        && (owner.txSeq - 1) * 19 + 16 < owner.txBuffer.length)
                {
                    owner.sendNextData(); //次データ送信
                }
                break;
            case TX_END:
                //ACK待ちタイムアウト
                if (owner.ackTimeout < (currentTime.getTime() - owner.lastTime.getTime())) {
                    //リトライ(10回まで)
                    if (owner.retryCount++ < 10) {
                        owner.log(new StringBuilder("TX RETRY:")
                                .append(owner.retryCount).toString());
                        owner.lastTime = new Date();
                        owner.txSeq = 0;
                        owner.setState(LinkService.State.TX);
                        owner.sendNextData(); //次データ送信
                    }
                    else {
                        message = "ack timeout";
                        timeout = true;
                    }
                }
                break;
            case WAIT_TX:
                //最後の書き込みから一定時間経過で送信開始
                if (80L < currentTime.getTime() - owner.lastWriteTime.getTime())
                {
                    //再送試行
                    owner.txSeq = 0;
                    owner.lastTime = new Date();
                    owner.setState(LinkService.State.TX);
                    owner.sendNextData(); //次データ送信
                }
                break;
            case RX:
                //受信タイムアウト
                if (300L < currentTime.getTime() - owner.lastTime.getTime()) {
                    owner.lastTime = new Date();
                    if (owner.retryCount++ < 10) {
                        owner.log(new StringBuilder("RX timeout RETRY:")
                                .append(owner.retryCount).toString());
                        owner.sendFrame((short) 21, new byte [] {});
                    }
                    else {
                        message = "rx retry over";
                        timeout = true;
                    }
                }
                break;
            case WAIT_DISC:
                //切断待ちタイムアウト
                if (owner.waitDiscTimeout < (currentTime.getTime() - owner.lastTime.getTime())) {
                    owner.log("wait disc timeout");
                    owner.forceDisconnect();
                }
                break;
            case DISC:
                //切断タイムアウト
                if (4000L < (currentTime.getTime() - owner.lastTime.getTime())) {
                    owner.log("disconnect timeout");
                    owner.timer.cancel();
                    owner.stopSelf();
                }
                break;
            default:
                //その他の状態のタイムアウト
                if (4000L < currentTime.getTime() - owner.lastTime.getTime()) {
                    owner.log("sv timeout");
                    timeout = true;
                }
                break;
        }

        if (!timeout) {
            return;
        }

        // Only the TX_END and RX cases set message; the other cases have already logged.
        if (message != null) {
            owner.log(message);
        }
        owner.disconnect();
    }
}
