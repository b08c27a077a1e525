/*
 * Stand-in for the maker's UDP voice node, part of the cloud stand-in: it speaks the packet layout
 * of the app's PacketCodec and UdpSession (hello and session reply, pings, NACKs both ways) and
 * sends the audio it receives back as the changed voice. The AI voice change itself is not
 * rebuilt: the Opus frames go back as they came. It keeps the counts that the network metrics
 * report (packets received and lost, jitter), and a test can have it drop one packet it sends.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class VoiceNode implements Runnable {
    private static final byte[] MAGIC = {86, 67, 78, 65, 67, 75, 48, 49};
    private final DatagramSocket socket;
    private final SecureRandom random = new SecureRandom();
    /** Packets sent back, by the sequence of their first frame, for answering NACKs. */
    private final Map<Integer, byte[]> sent = new LinkedHashMap<Integer, byte[]>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, byte[]> eldest) {
            return size() > 64;
        }
    };
    private SocketAddress client;
    private UUID channel;
    private long sessionId;
    private long received;
    private long lost;
    private long nacksAnswered;
    private int nextSequence = -1;
    private double jitterMs;
    private long lastArrival = -1;
    private int lastTimestamp;
    private int dropSequence = Integer.MAX_VALUE;

    public VoiceNode(DatagramSocket socket) {
        this.socket = socket;
        Thread thread = new Thread(this, "voice-node");
        thread.setDaemon(true);
        thread.start();
    }

    /** The next packet sent back that carries at least this sequence is not sent (once). */
    public synchronized void dropOnce(int sequenceAtLeast) {
        dropSequence = sequenceAtLeast;
    }

    public synchronized long nacksAnswered() {
        return nacksAnswered;
    }

    public synchronized JSONObject metrics() throws JSONException {
        double total = received + lost;
        return new JSONObject().put("recv", received).put("lost", lost)
                .put("loss_rate", total == 0 ? 0.0 : lost / total).put("jitter_ms", Math.round(jitterMs * 10) / 10.0);
    }

    @Override
    public void run() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                synchronized (this) {
                    handle(packet.getSocketAddress(), Arrays.copyOf(buffer, packet.getLength()));
                }
            } catch (IOException | RuntimeException e) {
                if (socket.isClosed()) return;
            }
        }
    }

    private void handle(SocketAddress from, byte[] data) throws IOException {
        if (data.length >= 36 && Arrays.equals(Arrays.copyOf(data, 8), MAGIC)) {
            ByteBuffer in = ByteBuffer.wrap(data);
            in.position(9);
            int type = in.get() & 0xff;
            in.getShort();
            UUID uuid = new UUID(in.getLong(), in.getLong());
            long token = in.getLong();
            if (type == 1) {
                // A hello from a new channel opens a new session; repeats keep it alive.
                if (!uuid.equals(channel) || !from.equals(client)) {
                    channel = uuid;
                    client = from;
                    long id;
                    do {
                        id = random.nextLong();
                    } while (id == 0);
                    sessionId = id;
                    nextSequence = -1;
                    sent.clear();
                }
                send(header(2, sessionId, 8).putLong(token));
            } else if (type == 5 && token == sessionId) {
                send(header(6, sessionId, in.remaining()).put(in));
            } else if (type == 3 && token == sessionId) {
                int count = in.getShort() & 0xffff;
                for (int i = 0; i < count && in.remaining() >= 4; i++) {
                    int sequence = in.getInt();
                    for (Map.Entry<Integer, byte[]> entry : sent.entrySet()) {
                        if (sequence == entry.getKey() || sequence == entry.getKey() + 1) {
                            socket.send(new DatagramPacket(entry.getValue(), entry.getValue().length, client));
                            nacksAnswered++;
                            break;
                        }
                    }
                }
            }
            return;
        }
        if (!from.equals(client) || data.length < 32) return;
        // Audio: timestamp, sequence, device id, then length-prefixed Opus frames.
        ByteBuffer in = ByteBuffer.wrap(data);
        int timestamp = in.getInt();
        int sequence = in.getInt();
        in.position(24);
        countArrival(timestamp, sequence);
        ByteBuffer out = ByteBuffer.allocate(8 + data.length - 24).putInt(timestamp).putInt(sequence);
        out.put(in);
        byte[] reply = out.array();
        sent.put(sequence, reply);
        if (sequence >= dropSequence) {
            dropSequence = Integer.MAX_VALUE;
            return;
        }
        socket.send(new DatagramPacket(reply, reply.length, client));
    }

    private void countArrival(int timestamp, int sequence) {
        long now = System.nanoTime() / 1_000_000L;
        if (nextSequence >= 0 && sequence > nextSequence) lost += (sequence - nextSequence) / 2;
        if (sequence >= nextSequence) nextSequence = sequence + 2;
        received++;
        if (lastArrival >= 0) {
            double difference = Math.abs((now - lastArrival) - (timestamp - lastTimestamp));
            jitterMs += (difference - jitterMs) / 16;
        }
        lastArrival = now;
        lastTimestamp = timestamp;
    }

    private ByteBuffer header(int type, long token, int payloadLength) {
        return ByteBuffer.allocate(36 + payloadLength).put(MAGIC).put((byte) 1).put((byte) type)
                .putShort((short) payloadLength).putLong(channel.getMostSignificantBits())
                .putLong(channel.getLeastSignificantBits()).putLong(token);
    }

    private void send(ByteBuffer packet) throws IOException {
        socket.send(new DatagramPacket(packet.array(), packet.capacity(), client));
    }
}
