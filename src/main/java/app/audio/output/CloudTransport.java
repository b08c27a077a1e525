/*
 * Holds a UDP link to the configured voice endpoint and the workers that use it. start() opens a
 * connected datagram socket, wraps it with a UdpSession in a NodeLink, sets `running`, and starts
 * three daemon threads for send, receive and play. maybeReconnect() swaps in a fresh socket under
 * `lock`, close() clears `running` and the connection, and stats() reports the counters as JSON.
 * maybeReconnect() does nothing until start() has set `running`.
 */
package app.audio.output;

import android.os.SystemClock;

import app.callback.BackgroundTask;
import app.callback.ResultConsumer;
import app.voice.VoiceEndpoint;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class CloudTransport implements AutoCloseable{
    public static final AtomicInteger sessionCounter=new AtomicInteger(1);
    public final VoiceEndpoint config;
    public final AudioStream output;
    public final Consumer listener;
    public final ReceiveWindow receiveWindow=new ReceiveWindow();
    public final AtomicBoolean running=new AtomicBoolean(false);
    public final Object lock=new Object();
    /**
     * Volatile so stats() can read these from another thread without taking `lock`.
     */
    public volatile long startedAt,lastReceiveAt,lastReconnectAt,packetsSent,packetsReceived,malformedCount,decodeErrors,latencyMs;
    public volatile int reconnects,level,outLevel;
    public volatile float micGain=1f;
    /**
     * Replaced only under `lock`, but read without it, so readers copy it to a local before use.
     */
    public volatile NodeLink connection;
    public CloudTransport(VoiceEndpoint config,AudioStream output,int micGainPct,ResultConsumer listener){
        this.config=config;
        this.output=output;
        this.listener=listener;
        // Clamps the percentage to 50..300 and turns it into a factor, so 20 gives 0.5f, 120 gives
        // 1.2f and 400 gives 3.0f.
        micGain=Math.max(50,Math.min(300,micGainPct))/100f;
    }
    public final NodeLink openSocket() throws SocketException, UnknownHostException {
        VoiceEndpoint config=this.config;
        // Created unbound so reuse-address can be set, since it only takes effect before bind.
        DatagramSocket dataChannel=new DatagramSocket(null);
        try{
            dataChannel.setReuseAddress(true);
            dataChannel.bind(new InetSocketAddress(0));
            dataChannel.setReceiveBufferSize(65536);
            dataChannel.setSendBufferSize(16384);
            // Some platforms reject traffic classes, and the socket is still usable without one.
            try{dataChannel.setTrafficClass(0xB8);}catch(Exception ignored){}
            // A blocking receive on this socket throws a timeout after 500 ms instead of waiting
            // forever.
            dataChannel.setSoTimeout(500);
            dataChannel.connect(InetAddress.getByName(config.address),config.port);
            NodeLink link=new NodeLink(0);
            link.timeout=500;
            link.socket=dataChannel;
            link.peer=new UdpSession(config.uuid,new EqPresetApi(dataChannel));
            return link;
        }catch(Exception exception){
            try{dataChannel.close();}catch(Throwable ignored){}
            throw exception;
        }
    }
    /**
     * Clearing `running` before taking `lock` makes a reconnect that enters after this return
     * early. A reconnect already inside has its new socket closed here.
     */
    @Override public final void close(){try{running.set(false);synchronized(lock){NodeLink connection=this.connection;this.connection=null;if(connection!=null)((DatagramSocket)connection.socket).close();}output.close();}catch(Throwable throwable){throw sneakyThrow(throwable);}}
    /**
     * If 10 s pass with no packet received, awaitingCloud becomes true, because lastReceiveAt
     * starts at startedAt. The queue size is read under the window's own monitor, which insert()
     * also holds. Any exception returns the fields filled so far.
     */
    public final JSONObject stats(){JSONObject object=new JSONObject();long silence=SystemClock.elapsedRealtime()-lastReceiveAt;NodeLink connection=this.connection;try{JSONObject head=object.put("sent",packetsSent).put("received",packetsReceived).put("latency",latencyMs).put("level",level).put("outLevel",outLevel).put("micGainPct",Math.round(micGain*100f));int queued;synchronized(receiveWindow){queued=receiveWindow.packets.size();}head.put("queued",queued).put("discarded",receiveWindow.droppedCount).put("concealed",receiveWindow.lateCount).put("trimmed",receiveWindow.bufferedCount).put("reconnects",reconnects).put("malformed",malformedCount).put("decodeErrors",decodeErrors).put("lastReceiveAge",silence).put("awaitingCloud",packetsReceived==0&&silence>10000).put("nackActive",connection!=null&&((UdpSession)connection.peer).isAlive(SystemClock.elapsedRealtime())).put("upRetransmitted",connection==null?0L:((UdpSession)connection.peer).retransmitted).put("downNackSent",connection==null?0L:((UdpSession)connection.peer).nackTracker.nackPacketsSent).put("downRequestedArrived",connection==null?0L:((UdpSession)connection.peer).nackTracker.reorderedCount).put("nackSendErrors",connection==null?0L:((UdpSession)connection.peer).nackSendErrors).put("localPort",connection==null?0:((DatagramSocket)connection.socket).getLocalPort()).put("transport","UDP");}catch(Exception ignored){return object;} return object;}
    /**
     * The interval is checked again inside `lock`, so two threads arriving together reconnect
     * once. With minInterval 2000, last 10000 and now 11500, both return. lastReconnectAt is set
     * before the open, so a failed open also waits a full interval. The old socket is closed only
     * after the new one is installed.
     */
    public final void maybeReconnect(long minInterval){if(!running.get()) return;long now=SystemClock.elapsedRealtime();if(now-lastReconnectAt<minInterval)return;synchronized(lock){if(!running.get()) return;now=SystemClock.elapsedRealtime();if(now-lastReconnectAt<minInterval)return;lastReconnectAt=now;NodeLink fresh;try{fresh=openSocket();}catch(Exception exception){return;}NodeLink previous=connection;connection=fresh;reconnects++;if(previous!=null)((DatagramSocket)previous.socket).close();}}
    public final void start() throws SocketException, UnknownHostException {
        synchronized(lock){connection=openSocket();}
        // The timestamps start at now, so the reconnect throttle and receive silence count from
        // start, not from zero.
        startedAt=SystemClock.elapsedRealtime();lastReceiveAt=startedAt;lastReconnectAt=startedAt;running.set(true);startThread("cloud-send",new AudioWorker(this,0));startThread("cloud-receive",new AudioWorker(this,1));startThread("cloud-play",new AudioWorker(this,2));
    }
    /**
     * Daemon threads do not keep the process alive after other threads end.
     */
    public final void startThread(String name,AudioWorker role){Thread thread=new Thread(new BackgroundTask(this,role,3),name);thread.setDaemon(true);thread.start();}
    // Rethrows checked exceptions from AudioStream.close() without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{throw (T)thrown;}
}
