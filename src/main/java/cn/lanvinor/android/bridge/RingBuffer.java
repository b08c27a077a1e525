/*
 * A fixed-size byte ring for 16-bit PCM between two threads. push keeps the newest bytes, dropping
 * the oldest when the ring is full; read takes up to max bytes and, with block, waits for some.
 * available counts the bytes held. All access is synchronized on the ring itself.
 */
package cn.lanvinor.android.bridge;

public final class RingBuffer {
    public final byte[] data;
    public int available;
    private int head;

    public RingBuffer(int capacity) {
        data = new byte[capacity];
    }

    public synchronized void push(int length, byte[] source) {
        int start = Math.max(0, length - data.length);
        for (int i = start; i < length; i++) {
            data[(head + available) % data.length] = source[i];
            if (available < data.length) {
                available++;
            } else {
                head = (head + 1) % data.length;
            }
        }
        notifyAll();
    }

    public synchronized int read(byte[] target, int max, boolean block) throws InterruptedException {
        while (block && available == 0) {
            wait();
        }
        int count = Math.min(max, available);
        for (int i = 0; i < count; i++) {
            target[i] = data[head];
            head = (head + 1) % data.length;
        }
        available -= count;
        return count;
    }

    public synchronized void clear() {
        head = 0;
        available = 0;
    }
}
