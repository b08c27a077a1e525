/*
 * Finds gaps in incoming sequence numbers and decides when to request them. onReceived() records
 * each arrival and queues skipped numbers in pendingPackets. nextTimeout(), called repeatedly,
 * sends type-3 requests of at most 8 numbers and returns the wait. Both methods drop their state
 * when the ReceiveWindow's resetCount changes. The class has no locking of its own, and
 * nextTimeout() is called with the UdpSession monitor held.
 */
package app.audio.output;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NackScheduler {
    public final EqPresetApi sender;
    /**
     * Insertion-ordered map from sequence number to PendingPacket, capped at 32 entries.
     */
    public final LinkedHashMap<Integer, PendingPacket> pendingPackets=new LinkedHashMap<>();
    public boolean started,nackSentInRound;
    public int windowStart,windowLength,sentNackCount,lastSentCount,retransmitCount,inflightCount;
    public long windowEpoch,lastArrivalAt;
    public long lastNackAt,nextNackAllowedAt;
    public volatile long nackPacketsSent,reorderedCount;
    /**
     * Scratch list for one request; its length caps a request at 8 numbers.
     */
    public final int[] nackBuffer=new int[8];
    public NackScheduler(EqPresetApi sender){this.sender=sender;}
    /**
     * With fromSeq 10, count 3 and base 5, numbers 10 to 12 (deltas 5 to 7) are added. Anything 32
     * or more ahead of the base is skipped. putIfAbsent keeps the send history of numbers already
     * queued.
     */
    public final void addMissing(int fromSeq,int count,int windowBaseSeq,long now){for(int i=0;i<count&&pendingPackets.size()<32;i++){int seq=fromSeq+i;int delta=seq-windowBaseSeq;if(delta>=0&&delta<32)pendingPackets.putIfAbsent(seq,new PendingPacket(now));}}
    /**
     * Returns false when the arrival does not pass windowStart, which means it is old or a
     * duplicate. With windowStart 10, lastSentCount 0 and an arrival of seq 13 count 1, the gap of
     * 3 queues 10 to 12, and windowStart becomes 14. If nextTimeout already queued 10 and 11
     * (lastSentCount 2), only 12 is added. A gap of 32 or more clears the queue.
     */
    public final boolean onReceived(int seq,int count,long now,ReceiveWindow window){long epoch;synchronized(window){epoch=window.resetCount;}if(windowEpoch!=epoch){pendingPackets.clear();started=false;nackSentInRound=false;lastSentCount=0;}windowEpoch=epoch;for(int i=0;i<count&&!pendingPackets.isEmpty();i++){int packetSeq=seq+i;PendingPacket pending=pendingPackets.remove(packetSeq);if(pending!=null&&pending.sendCount>0){int base;synchronized(window){base=window.baseSeq;}if(packetSeq-base>=0)reorderedCount++;}}int nextSeq=seq+count;if(started){int delta=nextSeq-windowStart;if(delta<=0)return false;int gap=seq-windowStart;if(gap>=32)pendingPackets.clear();else if(gap>0){int checkedMissing=gap-lastSentCount;int windowBaseSeq;synchronized(window){windowBaseSeq=window.baseSeq;}addMissing(windowStart+lastSentCount,checkedMissing,windowBaseSeq,now);}}started=true;nackSentInRound=false;lastSentCount=0;windowStart=nextSeq;windowLength=count;lastArrivalAt=now;return true;}
    // Sends due NACKs for missing sequence numbers and returns the delay in ms until the next check.
    public final int nextTimeout(long now,ReceiveWindow window,int rttTimeout){long epoch;synchronized(window){epoch=window.resetCount;}if(windowEpoch!=epoch){pendingPackets.clear();started=false;nackSentInRound=false;lastSentCount=0;}if(!started)return 500;if(now-lastNackAt>=1000){lastNackAt=now;sentNackCount=0;retransmitCount=0;inflightCount=0;}int windowBaseSeq;synchronized(window){windowBaseSeq=window.baseSeq;}long nextTimeout=now+500;if(!nackSentInRound){long newestRequestDeadline=lastArrivalAt+windowLength*40L+20;long sendAt=windowStart-windowBaseSeq<=2?newestRequestDeadline:Math.max(newestRequestDeadline,lastArrivalAt+120);if(now>=sendAt){nackSentInRound=true;if(sentNackCount<4&&windowStart+windowLength-windowBaseSeq>0&&now-sendAt<120){addMissing(windowStart,windowLength,windowBaseSeq,now);lastSentCount=windowLength;sentNackCount++;}}else nextTimeout=Math.min(nextTimeout,newestRequestDeadline<=now?sendAt:newestRequestDeadline);}if(!pendingPackets.isEmpty()){Iterator<Map.Entry<Integer,PendingPacket>> iterator=pendingPackets.entrySet().iterator();int nackCount=0;boolean hasRetransmit=false;while(iterator.hasNext()){Map.Entry<Integer,PendingPacket> entry=iterator.next();int seq=entry.getKey();PendingPacket packet=entry.getValue();int observed=seq-windowBaseSeq;if(observed>=0&&now<packet.expiresAt){if(packet.sendCount==0&&inflightCount<8){if(now<nextNackAllowedAt){nextTimeout=Math.min(nextTimeout,nextNackAllowedAt);}else if(nackCount<nackBuffer.length)nackBuffer[nackCount++]=seq;}}else iterator.remove();}if(nackCount==0&&rttTimeout>0&&retransmitCount<4){for(Map.Entry<Integer,PendingPacket> entry:pendingPackets.entrySet()){PendingPacket packet=entry.getValue();if(packet.sendCount==1){long sendAt=Math.max(nextNackAllowedAt,packet.lastSentAt+rttTimeout);if(Math.max(now,sendAt)+rttTimeout<packet.expiresAt&&(entry.getKey()-windowBaseSeq+1)*40>rttTimeout){if(now<sendAt)nextTimeout=Math.min(nextTimeout,sendAt);else if(nackCount<nackBuffer.length)nackBuffer[nackCount++]=entry.getKey();}}}hasRetransmit=true;}if(nackCount>0){nextNackAllowedAt=now+20;UdpSession peer=(UdpSession)sender.client;long id=peer.sessionId;ByteBuffer wire=PacketCodec.encodeHeader(3,peer.channelUuid,id,nackCount*4+2).putShort((short)nackCount);for(int i=0;i<nackCount;i++)wire.putInt(nackBuffer[i]);if(peer.sendBuffer(wire)){if(hasRetransmit)retransmitCount++;else inflightCount++;nackPacketsSent++;for(int i=0;i<nackCount;i++){PendingPacket packet=pendingPackets.get(nackBuffer[i]);packet.lastSentAt=now;packet.sendCount++;}}nextTimeout=Math.min(nextTimeout,nextNackAllowedAt);} }return (int)(nextTimeout-now);}
}
