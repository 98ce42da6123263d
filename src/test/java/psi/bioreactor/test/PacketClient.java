/*
 * Connects to the server's client port and turns the socket into a queue of decoded packets. A
 * daemon thread feeds incoming bytes to PacketDataProcessor, which adds each complete packet to
 * the received queue. send writes packets from the caller's thread. await consumes that queue and
 * drops every packet whose operation it was not asked for, so a packet skipped by one wait is gone
 * for later waits. request, login, awaitDevice and group are all built from send followed by
 * await.
 */
package psi.bioreactor.test;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.device.GroupInfo;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.message.packet.PacketDataProcessor;

/**
 * A client of the server's client port, as a GUI client uses it: packets are written and read with
 * the project's own Packet classes.
 */
public class PacketClient implements AutoCloseable {

    private final Socket socket;
    /**
     * Only the reader thread fills this queue and only await empties it. It is unbounded, so
     * packets pile up while nobody waits.
     */
    private final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();

    public PacketClient(int port) throws IOException {
        socket = new Socket("localhost", port);
        Thread reader = new Thread(this::read, "packet-client-reader");
        // A daemon thread, so a client left open never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    private void read() {
        PacketDataProcessor processor = new PacketDataProcessor((connId, packet) -> received.add(packet));
        // An unfinished packet plus the next chunk must fit into these 4 MiB (1 << 22 bytes).
        ByteBuffer bb = ByteBuffer.allocate(1 << 22).order(ByteOrder.LITTLE_ENDIAN);
        try {
            InputStream in = socket.getInputStream();
            byte[] chunk = new byte[65536];
            int n;
            while ((n = in.read(chunk)) > 0) {
                bb.put(chunk, 0, n);
                // flip exposes the bytes gathered so far to the processor. compact then moves any
                // trailing partial packet to the front, so the next chunk is appended after it.
                bb.flip();
                processor.incommingData(null, bb);
                bb.compact();
            }
        } catch (IOException | MessageException e) {
            // the connection is closed
        }
    }

    public void send(String[] path, String op, Object... params) throws IOException, MessageException {
        Packet packet = new Packet(path, op, params);
        // The buffer uses the same byte order as the reader's and is sized to the packet, so its
        // position after serialize is the number of bytes to write.
        ByteBuffer bb = ByteBuffer.allocate(packet.length()).order(ByteOrder.LITTLE_ENDIAN);
        packet.serialize(bb);
        socket.getOutputStream().write(bb.array(), 0, bb.position());
    }

    public void send(String path, String op, Object... params) throws IOException, MessageException {
        // A slash path such as "dev-list" or "a/b" is split into segments. Keys containing a
        // slash, such as serial port paths, need the array form.
        send(path.split("/"), op, params);
    }

    /** The next packet with one of the operations, the others before it skipped. */
    public Packet await(long timeoutMs, String... ops) throws InterruptedException {
        // The deadline is fixed once, and left is recomputed after each poll, so skipped packets
        // use up the wait; for example, 20000 ms with a skip after 500 ms leaves 19500 ms.
        long end = System.currentTimeMillis() + timeoutMs;
        for (long left = timeoutMs; left > 0; left = end - System.currentTimeMillis()) {
            Packet packet = received.poll(left, TimeUnit.MILLISECONDS);
            // poll returns null when time runs out, and the loop condition then ends the wait.
            if (packet != null && Arrays.asList(ops).contains(packet.getOperation())) {
                return packet;
            }
        }
        throw new AssertionError("None of " + Arrays.toString(ops) + " within " + timeoutMs + " ms");
    }

    public Packet await(String... ops) throws InterruptedException {
        return await(20000, ops);
    }

    /** Sends a request and returns its answer, or the error answer "#answerOp". */
    public Packet request(String path, String op, String answerOp, Object... params) throws Exception {
        send(path, op, params);
        // For example, request("server", "db-backup", "db-backup") returns the first db-backup or
        // #db-backup packet.
        return await(answerOp, "#" + answerOp);
    }

    public boolean login(String login, String pwd) throws Exception {
        // Item 0 of the login answer is the success flag.
        return request("authentication", "login", "login", login, pwd).getParams().getItem(0).getBool();
    }

    /** Waits until the device list holds a ready device with this name. */
    public DeviceInfo awaitDevice(String name) throws Exception {
        // Up to 60 tries, 500 ms apart, each sending a fresh list request; a device counts as
        // found as soon as its name matches.
        for (int i = 0; i < 60; i++) {
            for (ParBase item : request("dev-list", "list", "list").getParams().get("devices").getArray()) {
                DeviceInfo info = new DeviceInfo();
                info.deserialize(item);
                if (name.equals(info.name)) {
                    return info;
                }
            }
            Thread.sleep(500);
        }
        throw new AssertionError("No device " + name);
    }

    /** The group with this name, or null. */
    public GroupInfo group(String name) throws Exception {
        // A single list request with no retry; the result is null if the group is not in that one
        // answer.
        for (ParBase item : request("dev-list", "list", "list").getParams().get("groups").getArray()) {
            GroupInfo info = new GroupInfo();
            info.deserialize(item);
            if (name.equals(info.name)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
