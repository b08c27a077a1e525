/*
 * Tracks NACK sends for one missing sequence number; it expires 120 ms after creation.
 */
package app.audio.output;

public final class PendingPacket {
    public long lastSentAt;public int sendCount;public final long expiresAt;
    public PendingPacket(long now){expiresAt=now+120;}
}
