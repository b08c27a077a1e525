/*
 * Holds one sent packet with its send time and resend count for answering NACKs.
 */
package app.audio.output;

public final class HistoryEntry {
    public int sendCount;public long lastSentAt;public final int seq;public final byte[] data;public final long timestamp;
    public HistoryEntry(int seq,byte[] data,long timestamp){this.seq=seq;this.data=data;this.timestamp=timestamp;}
}
