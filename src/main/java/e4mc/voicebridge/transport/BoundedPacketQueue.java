package e4mc.voicebridge.transport;

import java.net.SocketException;
import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Inbound packets of one voice socket. It starts closed; only offers refused because the queue was
 * full count as dropped, and that count survives open and close.
 */
public final class BoundedPacketQueue<T> {
    private final ArrayDeque<T> packets = new ArrayDeque<>();
    private final AtomicLong dropped = new AtomicLong();
    private final int capacity;
    private boolean open;

    public BoundedPacketQueue(int capacity) { this.capacity = capacity; }

    public synchronized void open() { open = true; }

    public synchronized boolean offer(T packet) {
        if (!open) return false;
        if (packets.size() >= capacity) {
            dropped.incrementAndGet();
            return false;
        }
        packets.add(packet);
        notifyAll();
        return true;
    }

    /**
     * Blocks while the queue is open and empty. Once closed it fails as a read on a closed socket
     * does, so a reader thread ends with its socket.
     */
    public synchronized T take() throws InterruptedException, SocketException {
        while (open && packets.isEmpty()) wait();
        if (!open) throw new SocketException("Socket closed");
        return packets.poll();
    }

    /** Packets still queued are discarded, so a reopened socket starts empty. */
    public synchronized void close() {
        open = false;
        packets.clear();
        notifyAll();
    }

    public long dropped() { return dropped.get(); }
}
