/*
 * Drives LinkService under Robolectric against a Peer that plays the far end of the GATT link.
 * Each test starts the service by Intent and installs a PacketCallback that records every event as
 * a string. It then pushes frames from the peer or packets from the service and checks the service
 * state, the events list and what the peer recorded. Time is simulated: the service's timer is
 * cancelled, and tick() ages the service's activity timestamps before it runs one TimeoutChecker
 * pass. This lets timeouts and retry limits be reached in a fixed order.
 */
package app.ble.link;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import blepeer.Peer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The link's jobs run from LinkService's start against the stand-in peripheral. */
@RunWith(RobolectricTestRunner.class)
public class LinkServiceTest {
    /**
     * The 16-byte key sent in EXTRA_CRYPT_KEY. j4 encrypts the peer's packet with this same array,
     * so decryption works only if the service takes its key from the Intent.
     */
    static final byte[] KEY = "0123456789abcdef".getBytes();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Synchronized because the callback fills this list while the polling loop in onePacketEachWay
     * reads it, and with the real timer running these need not be the same thread.
     */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by start() to the most recent peer. naks() and the gatt checks read this field, so after
     * a second link() in one test they see only the new peer.
     */
    Peer peer;
    LinkService svc;
    ServiceController<LinkService> ctl;

    /** Starts the service by Intent, as an app would; with realTimer false the test runs TimeoutChecker itself. */
    LinkService start(Peer p, String address, long txInterval, boolean realTimer) {
        peer = p;
        Intent i = new Intent(app, LinkService.class).putExtra(LinkService.EXTRA_ADDRESS, address)
                .putExtra(LinkService.EXTRA_CRYPT_KEY, KEY).putExtra(LinkService.EXTRA_TX_INTERVAL, txInterval);
        // create() followed by startCommand(0, 1) runs onStartCommand with start id 1.
        // aStartAfterADropLinksAgain later sends start id 2 on this same controller.
        ctl = Robolectric.buildService(LinkService.class, i).create().startCommand(0, 1);
        svc = ctl.get();
        // Once the timer is cancelled nothing fires on its own, and tick() becomes the only clock.
        if (!realTimer) {
            svc.timer.cancel();
        }
        // Clears events left by an earlier link in the same test. The callback is installed before
        // idle(), so work run on the looper below is already recorded.
        events.clear();
        svc.packetCallback = new PacketCallback() {
            @Override public void onBegin(byte[] d, int n) { events.add("begin " + ByteUtils.toHex(d, 0, n)); }
            @Override public void onChunk(byte[] d, int n) { events.add("chunk"); }
            @Override public void onWrite(byte[] d, int n) { events.add("write"); }
            @Override public void onAck(byte[] d, int n) { events.add("ack"); }
            @Override public void onReceive(byte[] d, int n) { events.add("receive " + ByteUtils.toHex(d, 0, n)); }
            @Override public void onNotify(byte[] d, int n) { events.add("notify " + ByteUtils.toHex(d, 0, n)); }
            @Override public void onReset() { events.add("reset"); }
            @Override public void onDone() { events.add("done"); }
        };
        // Runs the connection work posted to the main looper, so link() returns with the link up
        // unless the peer refuses a set-up step.
        idle();
        return svc;
    }

    LinkService link(Peer p) {
        return start(p, Peer.ADDRESS, 0, false);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets ms pass for the link's timeouts, then runs the service's TimeoutChecker once. */
    void tick(long ms) {
        // Both timestamps move back by the same ms, so a timeout measured from either one sees ms
        // elapsed. For example, tick(301) makes the link look 301 ms quieter than it was.
        svc.lastTime = new Date(svc.lastTime.getTime() - ms);
        svc.lastWriteTime = new Date(svc.lastWriteTime.getTime() - ms);
        // One TimeoutChecker pass does what one firing of the cancelled timer would.
        new TimeoutChecker(svc).run();
        idle();
    }

    /**
     * Returns n bytes counting up from first; the byte cast wraps values past 127. For example,
     * bytes(4, 9) is 09 0A 0B 0C, the payload checked in aStartAfterADropLinksAgain.
     */
    static byte[] bytes(int n, int first) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (first + i);
        }
        return b;
    }

    /**
     * Builds the packet as the peer records it: the type byte followed by the data. For 40 bytes
     * of data, typed(1, out) is 41 bytes long and starts with 1.
     */
    static byte[] typed(int type, byte[] data) {
        byte[] b = new byte[data.length + 1];
        b[0] = (byte) type;
        System.arraycopy(data, 0, b, 1, data.length);
        return b;
    }

    /**
     * Counts the controls the peer received whose first byte is 21.
     * badFramesAreNakedAndDropTheLink shows a whole one as {21, 5}.
     */
    int naks() {
        int n = 0;
        for (byte[] c : peer.controls) {
            n += c[0] == 21 ? 1 : 0;
        }
        return n;
    }

    /**
     * A dropped link ends in DISC, with the service having called stopSelf.
     */
    void assertDropped() {
        assertEquals(LinkService.State.DISC, svc.state);
        assertTrue(shadowOf(svc).isStoppedBySelf());
    }

    @Test
    public void j1EverySerialKeyIsRefused() {
        // 32 hex characters plus forty "5A" pairs give 32 + 80 = 112 characters. Replacing A with
        // G makes the string non-hex. Every case is refused, including the well-formed one, and
        // SerialKey's constructor throws for it.
        String wellFormed = "00112233445566778899AABBCCDDEEFF" + String.join("", Collections.nCopies(40, "5A"));
        assertEquals(112, wellFormed.length());
        assertFalse(SerialKeyVerifier.verify(null));
        assertFalse(SerialKeyVerifier.verify("00112233"));
        assertFalse(SerialKeyVerifier.verify(wellFormed.replace('A', 'G')));
        assertFalse(SerialKeyVerifier.verify(wellFormed));
        assertThrows(IllegalArgumentException.class, () -> new SerialKey(app, wellFormed));
    }

    @Test
    public void j2LinkComesUp() {
        link(new Peer());
        assertEquals(LinkService.State.IDLE, svc.state);
        // Set-up ends with notifications enabled after exactly one CCCD write, and the descriptor
        // holds ENABLE_NOTIFICATION_VALUE.
        assertTrue(svc.cccdEnabled);
        assertEquals(1, peer.cccdWrites);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, svc.cccd.getValue());
        assertEquals(1, svc.linkInfo.connectCount);
        // The last broadcast must carry STATUS_READY; -1 only appears if EXTRA_STATUS is missing.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(LinkService.STATUS_READY, sent.get(sent.size() - 1).getIntExtra(LinkService.EXTRA_STATUS, -1));
    }

    /** The README's example: the service's own timer, one packet each way. */
    @Test
    public void onePacketEachWay() throws Exception {
        // realTimer is true here, so the service's own timer paces the frames.
        start(new Peer(), Peer.ADDRESS, 0, true);
        byte[] out = bytes(40, 1);
        assertTrue(svc.sendPacket((byte) 1, out));
        // Waits in real time for the ack event, up to 250 rounds of 20 ms (5 s).
        for (int i = 0; i < 250 && !events.contains("ack"); i++) {
            Thread.sleep(20);
            idle();
        }
        // A 40-byte packet goes out as begin, three chunk events and write, then ack once the peer
        // confirms it.
        assertEquals(List.of("begin " + ByteUtils.toHex(out), "chunk", "chunk", "chunk", "write", "ack"), events);
        assertArrayEquals(typed(1, out), peer.packets.get(0));

        byte[] in = bytes(50, 100);
        peer.sendPacket(2, in);
        idle();
        assertEquals("receive " + ByteUtils.toHex(in), events.get(events.size() - 1));
        // Receiving the peer's 50-byte packet sends the peer one control, the single byte {6}, and
        // the service returns to IDLE.
        assertArrayEquals(new byte[]{6}, peer.controls.get(0));
        assertEquals(LinkService.State.IDLE, svc.state);
    }

    @Test
    public void j3FramesEveryTxIntervalAndResendsUntilAckTimeoutOver() {
        Peer p = new Peer();
        p.ack = false;
        // The peer withholds acks and the service sends at most one frame per 50 ms.
        start(p, Peer.ADDRESS, 50, false);
        byte[] out = bytes(40, 7);
        svc.sendPacket((byte) 1, out);
        tick(100);
        // tick(100) passes the 50 ms interval and sends the first chunk. tick(10) does not pass
        // it, so only one chunk has gone and the state stays TX.
        tick(10);
        assertEquals(LinkService.State.TX, svc.state);
        assertEquals(1, Collections.frequency(events, "chunk"));
        // Two 60 ms ticks send chunks two and three, which completes the packet at the peer; the
        // service then waits for the ack in TX_END.
        tick(60);
        tick(60);
        assertEquals(LinkService.State.TX_END, svc.state);
        assertEquals(1, peer.packets.size());
        // In each round the ack timeout starts a resend whose first chunk goes in that same tick,
        // and two 60 ms ticks finish it. Ten rounds give 1 + 10 = 11 copies at the peer.
        for (int i = 0; i < 10; i++) {
            tick(svc.ackTimeout + 1);
            tick(60);
            tick(60);
        }
        assertEquals(11, peer.packets.size());
        assertArrayEquals(typed(1, out), peer.packets.get(10));
        // The eleventh ack timeout passes the resend limit, so the link drops and onDone fires.
        tick(svc.ackTimeout + 1);
        assertDropped();
        assertTrue(events.contains("done"));
    }

    @Test
    public void j4ReceivesEncryptedControlAndGappedPackets() throws Exception {
        link(new Peer());
        // An encrypted packet under KEY, with the 16 bytes bytes(16, 50) given to the peer
        // alongside the plaintext. The receive event must carry the decrypted text.
        peer.sendEncrypted(KEY, bytes(16, 50), "hello, link".getBytes());
        idle();
        assertEquals("receive " + ByteUtils.toHex("hello, link".getBytes()), events.get(events.size() - 1));

        // In the layout used by badFramesAreNakedAndDropTheLink (frame number, type, two length
        // bytes, data), this is frame 0 of type 0 with 2 data bytes. It arrives through onNotify,
        // not onReceive.
        peer.notifyFrame(0, 0, 0, 2, 0x11, 0x22);
        idle();
        assertEquals("notify 1122", events.get(events.size() - 1));

        byte[] in = bytes(40, 9);
        // The peer skips frame 1. The gap costs exactly one NAK, and the packet still arrives
        // whole.
        peer.dropFrame = 1;
        peer.sendPacket(2, in);
        idle();
        assertEquals(1, naks());
        assertEquals("receive " + ByteUtils.toHex(in), events.get(events.size() - 1));
        assertEquals(LinkService.State.IDLE, svc.state);
    }

    @Test
    public void j5TimeoutsLeadWhereTheySay() {
        link(new Peer());
        // A first frame of type 1 that announces 40 bytes (length bytes 0, 40) but carries only
        // 16, so the service waits in RX for the rest.
        byte[] first = bytes(20, 0);
        first[0] = 0;
        first[1] = 1;
        first[2] = 0;
        first[3] = 40;
        peer.notifyFrame(first);
        idle();
        assertEquals(LinkService.State.RX, svc.state);
        // Each 301 ms tick passes the receive timeout and sends one NAK. The eleventh tick drops
        // the link and closes the GATT.
        for (int i = 0; i < 10; i++) {
            tick(301);
        }
        assertEquals(10, naks());
        tick(301);
        assertDropped();
        assertTrue(shadowOf(peer.gatt).isClosed());

        // The peer never connects: after 7001 ms the service waits in WAIT_DISC, and it drops once
        // waitDiscTimeout has passed.
        Peer silent = new Peer();
        silent.connects = false;
        link(silent);
        tick(7001);
        assertEquals(LinkService.State.WAIT_DISC, svc.state);
        tick(svc.waitDiscTimeout + 1);
        assertDropped();
        assertTrue(shadowOf(peer.gatt).isClosed());

        // A null address makes the service scan: one LE scan callback is registered until
        // scanTimeout passes, then removed as the link drops.
        start(new Peer(), null, 0, false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
        tick(svc.scanTimeout + 1);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertDropped();

        // Destroying the service closes the GATT of a live link.
        link(new Peer());
        ctl.destroy();
        assertTrue(shadowOf(peer.gatt).isClosed());
    }

    /** The idle link drops; a bound client's next start on the same instance sets up a new link. */
    @Test
    public void aStartAfterADropLinksAgain() {
        link(new Peer());
        // 4001 ms without traffic drops an idle link.
        tick(4001);
        assertDropped();
        // Sends start id 2 to the same instance. svc.timer is cancelled again afterwards so that
        // tick() stays the only clock.
        ctl.startCommand(0, 2);
        svc.timer.cancel();
        idle();
        assertEquals(LinkService.State.IDLE, svc.state);
        svc.sendPacket((byte) 1, bytes(4, 0));
        tick(100);
        // The packetCallback from the first start is still installed, so events keep being
        // recorded.
        assertEquals("ack", events.get(events.size() - 1));
        peer.sendPacket(2, bytes(4, 9));
        idle();
        assertEquals("receive 090A0B0C", events.get(events.size() - 1));
    }

    @Test
    public void aRefusedWriteDropsTheLink() {
        link(new Peer());
        // Every later characteristic write reports ERROR_UNKNOWN, so the first frame write on the
        // next tick fails.
        shadowOf(peer.gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
        svc.sendPacket((byte) 1, bytes(4, 0));
        tick(100);
        assertDropped();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(LinkService.STATUS_DISCONNECTED, sent.get(sent.size() - 1).getIntExtra(LinkService.EXTRA_STATUS, -1));
    }

    @Test
    public void setUpFailuresRetryThenDisconnect() {
        Peer p = new Peer();
        // A peer with no service, then one with no RX characteristic: each drops during link()
        // itself, before any tick.
        p.hasService = false;
        link(p);
        assertDropped();
        p = new Peer();
        p.hasRx = false;
        link(p);
        assertDropped();

        p = new Peer();
        // Failing CCCD writes are retried: 1 + 10 = 11 writes, then the link drops.
        p.failCccdWrites = 99;
        link(p);
        assertEquals(11, peer.cccdWrites);
        assertDropped();

        p = new Peer();
        // The CCCD write goes through but no answer comes, so the service waits in
        // WAIT_UPDATE_CCCD until 2001 ms have passed.
        p.answersCccd = false;
        link(p);
        assertEquals(LinkService.State.WAIT_UPDATE_CCCD, svc.state);
        tick(2001);
        assertDropped();

        p = new Peer();
        // Failed discoveries are retried on each 2501 ms tick, and the service stays in INIT_GATT
        // ten times before the eleventh tick drops it.
        p.failDiscoveries = 99;
        link(p);
        for (int i = 0; i < 10; i++) {
            tick(2501);
            assertEquals(LinkService.State.INIT_GATT, svc.state);
        }
        tick(2501);
        assertDropped();
    }

    @Test
    public void badFramesAreNakedAndDropTheLink() {
        // Byte 0 is the frame number, byte 1 the type and bytes 2 and 3 the big-endian length. For
        // example, 0x01, 0x1B gives 283, which is one more than 282.
        int[][] frames = {
                {0, 1, 0x01, 0x1B, 1},        // longer than 282
                {0, 1, 0x01, 0x01, 1},        // more than the buffer holds
                {14, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19}, // frame past the buffer
                {0, 1, 0, 0},                 // no data
                {0, 3, 0, 16, 1},             // encrypted, shorter than IV and one block
                {0, 0, 0, 5, 1},              // control packet shorter than its length: no NAK
        };
        for (int[] f : frames) {
            link(new Peer());
            peer.notifyFrame(f);
            idle();
            assertDropped();
            // Frames of a data or encrypted type get the NAK {21, 5} before the drop. A short
            // control packet drops without one.
            if (f[1] != 0) {
                assertArrayEquals(new byte[]{21, 5}, peer.controls.get(0));
            } else {
                assertTrue(peer.controls.isEmpty());
            }
        }
    }

    @Test
    public void framesOutOfTurnAreNaked() {
        // With a 50 ms interval, nothing is sent until a tick.
        start(new Peer(), Peer.ADDRESS, 50, false);
        peer.notifyFrame(1, 0xAA);           // continuation while IDLE
        idle();
        assertEquals(1, naks());

        svc.sendPacket((byte) 1, bytes(4, 0));
        // A complete one-byte type 1 packet arrives while the service is still waiting to send,
        // and the service ends in IDLE.
        peer.notifyFrame(0, 1, 0, 1, 0x55);  // WAIT_TX
        idle();
        assertEquals(LinkService.State.IDLE, svc.state);

        svc.sendPacket((byte) 1, bytes(40, 0));
        tick(100);
        assertEquals(LinkService.State.TX, svc.state);
        peer.notifyFrame(0, 1, 0, 1, 0x55);  // TX
        idle();
        assertEquals(LinkService.State.IDLE, svc.state);

        peer.ack = false;
        svc.sendPacket((byte) 1, bytes(4, 0));
        tick(100);
        assertEquals(LinkService.State.TX_END, svc.state);
        peer.notifyFrame(0, 1, 0, 1, 0x55);  // TX_END
        idle();
        assertEquals(LinkService.State.IDLE, svc.state);
        // One NAK is for the stray continuation and one each for the three out-of-turn first
        // frames. Each of those three frames also reset the outgoing packet.
        assertEquals(4, naks());
        assertEquals(3, Collections.frequency(events, "reset"));
    }
}
