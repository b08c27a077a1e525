/*
 * Buffers received payloads by sequence number within 32 of a base and decides whether each
 * arrival is kept. insert() moves the base back for slightly late packets and resets on a jump of
 * 32 or more. It drops duplicates and old packets. When over 32 entries, it evicts the entry
 * furthest ahead of the base and returns false if that was the new one.
 */
package app.audio.output;

import java.util.HashMap;

public final class ReceiveWindow {
    public final HashMap<Integer, byte[]> packets=new HashMap<>();
    public int minSeq=Integer.MAX_VALUE;
    /**
     * Other classes read this while holding the instance monitor, matching the synchronized
     * insert().
     */
    public int baseSeq;
    public int resyncSeq;
    public int gapCount;
    public int pendingCount;
    public long baseTime;
    public long resyncTime;
    public long droppedCount;
    public long lateCount;
    public long bufferedCount;
    /**
     * Incremented on each reset; NackScheduler compares it to discard requests from before the
     * reset.
     */
    public long resetCount;
    public boolean started;
    public boolean resyncing;
    public boolean awaitingResync;
    // A low sequence number far behind the base may mean the sender restarted; the window resets after two consecutive such packets.
    public final synchronized boolean insert(int seq,byte[] data,long now){if(!started){started=true;baseSeq=seq;baseTime=now;awaitingResync=false;}int distance=seq-baseSeq;if(distance<0){if(resyncing||distance<-32){if(distance<-32&&seq>=0&&seq<=50){if(!awaitingResync||seq!=resyncSeq||now-resyncTime>400){awaitingResync=true;resyncSeq=seq+1;resyncTime=now;droppedCount++;return false;}resetCount++;droppedCount+=packets.size();packets.clear();baseSeq=seq;baseTime=now;resyncing=false;gapCount=0;awaitingResync=false;}else{droppedCount++;return false;}}else{baseSeq=seq;awaitingResync=false;}}else if(distance>=32){resetCount++;droppedCount+=packets.size();packets.clear();baseSeq=seq;baseTime=now;resyncing=false;gapCount=0;awaitingResync=false;}else{awaitingResync=false;}if(packets.putIfAbsent(seq,data)!=null){droppedCount++;return false;}if(packets.size()>32){int oldest=baseSeq;for(Integer key:packets.keySet()){if(key.intValue()-baseSeq>oldest-baseSeq)oldest=key;}packets.remove(oldest);droppedCount++;if(oldest==seq)return false;}return true;}
}
