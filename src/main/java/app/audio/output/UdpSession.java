/*
 * Runs the session protocol over the socket. recordPacket() keeps each outgoing packet in a
 * 16-slot ring, sends type-1 hellos and, once a session id exists, type-5 pings that give a
 * round-trip time. handleNacks() resends matching history entries as type 4. nextNackDelay()
 * drives the NackScheduler for incoming gaps, holding this object's monitor while it runs.
 */
package app.audio.output;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

public final class UdpSession {
    public static final SecureRandom RANDOM=new SecureRandom();
    public final UUID channelUuid;
    /**
     * Random and never 0; sent as the id in hello headers.
     */
    public final long channelId;
    public final HistoryEntry[] history=new HistoryEntry[16];
    public final EqPresetApi socketWrapper;
    public final NackScheduler nackTracker=new NackScheduler(new EqPresetApi(this));
    public long sessionId,previousSessionId,lastRequestAt,lastHeardAt;
    public long nextHelloAt,lastSeenMs,pingSentAt,rttUpdatedAt;
    public boolean pingPending,established;
    public volatile long retransmitted,nackSendErrors;
    public int writeIndex,rttMs,pingSeq,connectAttempts,retransmitsSent,fastRetransmits,probeCount;
    /**
     * Setting lastRequestAt to -1000 keeps isAlive() false at first and skips the idle reset on
     * the first recordPacket().
     */
    public UdpSession(UUID channelUuid,EqPresetApi socketWrapper){long candidate;do{candidate=RANDOM.nextLong();}while(candidate==0);this.channelId=candidate;lastRequestAt=-1000;this.channelUuid=channelUuid;this.socketWrapper=socketWrapper;}
    /**
     * With now 5000, lastRequestAt 4200 and lastHeardAt 2500, the result is true, since 800 < 1000
     * and 2500 < 3000.
     */
    public final synchronized boolean isAlive(long now){return sessionId!=0&&now-lastRequestAt<1000&&now-lastHeardAt<3000;}
    /**
     * History is cleared so requests under the new id cannot resend data from the previous
     * session.
     */
    public final void resetSession(long id){if(sessionId!=0){previousSessionId=sessionId;Arrays.fill(history,null);}sessionId=id;nackTracker.pendingPackets.clear();nackTracker.started=false;nackTracker.nackSentInRound=false;nackTracker.lastSentCount=0;established=false;pingPending=false;rttMs=0;}
    /**
     * Sends the whole backing array regardless of buffer position, so the array length must equal
     * the packet length.
     */
    public final boolean sendBuffer(ByteBuffer buffer){try{byte[] data=buffer.array();DatagramPacket packet=new DatagramPacket(data,data.length);((DatagramSocket)socketWrapper.client).send(packet);return true;}catch(IOException exception){nackSendErrors++;return false;}}
    /**
     * The payload is the ping counter, the low 32 bits of the send time, and the constant 3 that
     * onControl() checks.
     */
    public final void sendPing(long now){pingSentAt=now;pingPending=sendBuffer(PacketCodec.encodeHeader(5,channelUuid,sessionId,12).putInt(++pingSeq).putInt((int)now).putInt(3));}
    // Type 5 is a probe from the peer and is echoed back as type 6; anything else is checked as the reply to our own ping.
    public final void onControl(int type,long now,ByteBuffer buffer){if(buffer.remaining()!=12||(buffer.getInt(8)&3)!=3)return;if(type==5){if(probeCount++>=4)return;established=true;sendBuffer(PacketCodec.encodeHeader(6,channelUuid,sessionId,12).put(buffer));}else if(pingPending&&now-pingSentAt<1000&&buffer.getInt(0)==pingSeq&&buffer.getInt(4)==(int)pingSentAt&&buffer.getInt(8)==3){pingPending=false;established=true;rttMs=(int)Math.max(1,now-pingSentAt);rttUpdatedAt=now;}}
    /**
     * A requested number s resends the entries for s and s-1. For example, a request for 20
     * matches entries 20 and 19. Entries older than 1 s are ignored. A second send of an entry
     * needs an established session, fewer than 4 such resends and 20 ms since its last send. First
     * sends stop after 8.
     */
    public final void handleNacks(ByteBuffer payload,long now){if(payload.remaining()<2)return;int count=Short.toUnsignedInt(payload.getShort());if(count<1||count>8||payload.remaining()!=count*4)return;for(HistoryEntry entry:history){if(entry==null||now-entry.timestamp>=1000)continue;boolean loss=entry.sendCount!=0;if(loss&&(!established||fastRetransmits>=4||entry.sendCount>=2||now-entry.lastSentAt<20))continue;if(!loss&&retransmitsSent>=8)continue;for(int i=0;i<count;i++){int delta=payload.getInt(i*4+2)-entry.seq;if(delta!=0&&delta!=1)continue;if(sendBuffer(PacketCodec.encodeHeader(4,channelUuid,sessionId,entry.data.length).put(entry.data))){entry.sendCount++;entry.lastSentAt=now;if(loss)fastRetransmits++;else retransmitsSent++;retransmitted++;}break;}}}
    // Hello packets back off to 5 s after six unanswered attempts.
    public final synchronized void recordPacket(int seq,byte[] data,long now){if(lastRequestAt>=0&&now-lastRequestAt>=1000||sessionId!=0&&now-lastHeardAt>=3000){resetSession(0);nextHelloAt=0;connectAttempts=0;}lastRequestAt=now;history[writeIndex]=new HistoryEntry(seq,data,now);writeIndex=(writeIndex+1)%history.length;if(now>=nextHelloAt){sendBuffer(PacketCodec.encodeHeader(1,channelUuid,channelId,0));connectAttempts++;nextHelloAt=now+(connectAttempts>=6&&sessionId==0?5000:500);}if(sessionId!=0&&now-pingSentAt>=1000)sendPing(now);}
    /**
     * An RTT measured within 5 s gives max(20, rtt+10), so 35 gives 45 and 5 gives 20. Otherwise 0
     * disables the resend pass, and a session that is not alive just waits 500 ms.
     */
    public final int nextNackDelay(long now,ReceiveWindow window){synchronized(this){if(isAlive(now))return nackTracker.nextTimeout(now,window,rttMs>0&&now-rttUpdatedAt<5000?Math.max(20,rttMs+10):0);}return 500;}
}
