/*
 * Base class for receivers of packet events sent over the link. Every hook has an empty default
 * except onDone and onNotify, which each subclass must implement.
 */
package app.ble.link;

/**
 * パケットコールバック（リンク経由で送付されるパケット情報に対するコールバック）
 *
 */
abstract public class PacketCallback {

    public void onReset() {

    }

    public void onBegin(byte [] data,int len) {

    }

    public void onChunk(byte [] data,int len) {

    }

    abstract public void onDone();

    public void onReceive (byte [] data,int len) {

    }

    abstract public void onNotify (byte [] data,int len);

    public void onWrite (byte [] data,int len) {

    }

    public void onAck (byte [] data,int len) {

    }
}
