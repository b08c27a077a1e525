/*
 * Runs one of three loops over a shared CloudTransport, picked by mode, and each loop ends when
 * session.running turns false. Mode 0 reads PCM from session.output in 3840-byte blocks, encodes
 * two blocks per datagram, sends the datagram on the current NodeLink socket and records it with
 * its UdpSession. Mode 1 receives datagrams and routes control packets to the UdpSession and audio
 * frames into session.receiveWindow. Any other mode pulls frames from that window, passes them to
 * the decoder and writes PCM back to session.output on a 40 ms beat. session.connection can be
 * swapped while the loops run, and the window and UdpSession are locked before use.
 */
package app.audio.output;

import android.os.SystemClock;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;
import io.github.jaredmdobson.concentus.OpusFramesize;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public final class AudioWorker {
  public final int mode;
  public final CloudTransport session;

  public AudioWorker(CloudTransport session, int mode) {
    this.mode = mode;
    this.session = session;
  }

  /**
   * Blocks until the chosen loop ends, and exceptions from that loop propagate to the caller.
   */
  public final void run() throws OpusException, IOException, InterruptedException {
    switch (mode) {
      case 0:
        audioOutputWorker(session);
        break;
      case 1:
        nodeReceiveWorker(session);
        break;
      default:
        nodeAudioPlayoutWorker(session);
        break;
    }
  }


/** 编码麦克风 PCM，并把本机音频发给节点。 */
private static void audioOutputWorker(CloudTransport session)
    throws OpusException, IOException, InterruptedException {
    // 创建音频编码器
    OpusEncoder encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
    encoder.setBitrate(96000);
    encoder.setComplexity(3);
    
    byte[] buffer1 = new byte[3840];    // 收满一块的音频数据
    byte[] buffer2 = new byte[3840];    // 整块读取时复用的缓冲
    short[] samples = new short[1920];  // 音频样本
    byte[] encoded = new byte[600];     // 编码后的数据
    
    // Each worker reserves a block of 1000 from the shared seed. Masking to 30 bits keeps the
    // value non-negative, and a result of zero is moved to 1.
    int sequence = CloudTransport.sessionCounter.getAndAdd(1000) & 0x3fffffff;
    if (sequence <= 0) {
      sequence = 1;
    }
    // peak is the largest absolute sample in the current 1920-sample block and is cleared after
    // each block is encoded.
    int peak = 0;
    
    while (session.running.get()) {
      // Each datagram carries two encoded blocks, which the inner loop below fills.
      byte[][] blocks = new byte[2][];
      // Gain is read once per datagram, so a change takes effect from the next pair of blocks.
      float gain = session.micGain;
      
      for (int i = 0; i < 2; i++) {
        // 读取指定字节数的音频
        int total = 0;
        while (total < 3840) {
          if (!session.running.get()) return;
          
          int need = 3840 - total;
          // A full-size read reuses buffer2; a partial refill allocates only the missing length,
          // so the copy cannot run past the end of buffer1.
          byte[] temp = need == 3840 ? buffer2 : new byte[need];
          
          int read = session.output.read(temp);
          
          // A negative count means the stream is closed; zero means no data yet, so the loop polls
          // every 2 ms and rechecks running.
          if (read < 0) {
            throw new IOException("麦克风通道已关闭");
          }
          if (read == 0) {
            Thread.sleep(2);
            continue;
          }
          
          System.arraycopy(temp, 0, buffer1, total, read);
          total += read;
        }
        
        if (!session.running.get()) return;
        
        // 处理音频：字节数组 → 短整型数组
        for (int k = 0; k < 1920; k++) {
          // Little-endian 16-bit: the low byte is masked to stay unsigned, while the high byte
          // keeps its sign.
          int low = buffer1[k * 2] & 0xFF;
          int high = buffer1[k * 2 + 1] << 8;
          samples[k] = (short)(low | high);
        }
        
        // 应用麦克风增益（0.5..3），超过 24576 的部分做软限幅，同时求峰值
        float factor = Float.isNaN(gain) ? 1.0f : Math.max(0.5f, Math.min(3.0f, gain));
        // Within 1% of unity the samples are left untouched and only the peak is measured.
        boolean unity = Math.abs(factor - 1.0f) < 0.01f;
        for (int k = 0; k < 1920; k++) {
          int sample = samples[k];
          if (!unity) {
            float scaled = sample * factor;
            float magnitude = Math.abs(scaled);
            // Above 24576 the excess is bent by x/(x+1), so the result approaches 32767 without
            // passing it. Example: 16000 at gain 2 gives 32000; over = 7424/8191 ≈ 0.906, and
            // limited ≈ 0.475 × 8191 + 24576 ≈ 28470.
            if (magnitude > 24576.0f) {
              float over = (magnitude - 24576.0f) / 8191.0f;
              float limited = over / (over + 1.0f) * 8191.0f + 24576.0f;
              if (!(scaled >= 0.0f)) {
                limited = -limited;
              }
              scaled = limited;
            }
            sample = Math.max(-32767, Math.min(32767, Math.round(scaled)));
            samples[k] = (short) sample;
          }
          int abs = Math.abs(sample);
          if (abs > peak) {
            peak = abs;
          }
        }
        
        // 计算音量水平
        session.level = peak * 100 / 32768;
        
        // 按编码器的帧长设置推算本次帧长
        OpusFramesize frameDuration = encoder.getExpertFrameDuration();
        int sampleRate = encoder.getSampleRate();
        int minFrame = sampleRate / 400;
        int frameSize;
        // Maps frameDuration to a sample count. The result is -1 when the value is unsupported,
        // the count exceeds 1920, or the count is not sampleRate divided by 400, 200, 100, 50 or
        // 25, or three fiftieths of sampleRate. Example: with sampleRate 48000, OPUS_FRAMESIZE_ARG
        // gives 1920 (1920 × 25 = 48000) and OPUS_FRAMESIZE_VARIABLE gives 960.
        frameSizeCheck: {
          if (1920 < minFrame) {
            frameSize = -1;
          } else {
            if (frameDuration == OpusFramesize.OPUS_FRAMESIZE_ARG) {
              frameSize = 1920;
            } else if (frameDuration == OpusFramesize.OPUS_FRAMESIZE_VARIABLE) {
              frameSize = sampleRate / 50;
            } else {
              // Other values shift minFrame left by their distance from OPUS_FRAMESIZE_2_5_MS and
              // are capped at three fiftieths of sampleRate. Values outside the range from
              // OPUS_FRAMESIZE_2_5_MS to OPUS_FRAMESIZE_60_MS are rejected.
              if (frameDuration.ordinal() < OpusFramesize.OPUS_FRAMESIZE_2_5_MS.ordinal()
                  || frameDuration.ordinal() > OpusFramesize.OPUS_FRAMESIZE_60_MS.ordinal()) {
                frameSize = -1;
                break frameSizeCheck;
              }
              int maxFrame = sampleRate * 3 / 50;
              frameSize = minFrame << frameDuration.ordinal() - OpusFramesize.OPUS_FRAMESIZE_2_5_MS.ordinal();
              if (maxFrame < frameSize) {
                frameSize = maxFrame;
              }
            }
            if (frameSize > 1920) {
              frameSize = -1;
            } else if (frameSize * 400 != sampleRate && frameSize * 200 != sampleRate
                && frameSize * 100 != sampleRate) {
              int frameSize50 = frameSize * 50;
              if (frameSize50 != sampleRate && frameSize * 25 != sampleRate
                  && frameSize50 != sampleRate * 3) {
                frameSize = -1;
              }
            }
          }
        }
        if (frameSize < 0) {
          frameSize = -1;
        }
        if (frameSize > 1920) {
          throw new IllegalArgumentException("Not enough samples provided in input signal: Expected "
              + frameSize + " samples, found 1920");
        }
        
        // 编码音频
        int encodedLength;
        try {
          // Output is limited to the 600 bytes of encoded. A negative result is an error code: -1
          // becomes IllegalArgumentException, and any other code is thrown as OpusException with
          // that code.
          encodedLength = encoder.encode(samples, 0, frameSize, encoded, 0, 600);
          if (encodedLength < 0) {
            if (encodedLength == -1) {
              throw new IllegalArgumentException("OPUS_BAD_ARG while encoding");
            }
            throw new OpusException("An error occurred during encoding", encodedLength);
          }
        } catch (ArithmeticException e) {
          throw new OpusException("Internal error during encoding: " + e.getMessage(), 1);
        }
        
        // Only encodedLength bytes are copied, because encoded is reused for the second block.
        blocks[i] = Arrays.copyOf(encoded, encodedLength);
        peak = 0;
      }
      
      // 构建UDP数据包
      long elapsed = SystemClock.elapsedRealtime();
      // A reconnect is only tried after 20 sent packets and 5.5 s without accepted audio, which
      // gives a fresh link time to answer.
      if (session.packetsSent >= 20L && elapsed - session.lastReceiveAt >= 5500L) {
        session.maybeReconnect(5500L);
      }
      
      // A 30-bit millisecond clock relative to startedAt; it wraps after about 298 hours, and the
      // receive loop builds its own clock value the same way to estimate latency.
      int timestamp = (int) (elapsed - session.startedAt & 0x3fffffffL);
      UUID deviceId = session.config.deviceId;
      byte[] first = blocks[0];
      byte[] second = blocks[1];
      if (first == null || first.length == 0 || first.length > 600) {
        throw new IllegalArgumentException("Invalid Opus frame");
      }
      if (second == null || second.length == 0 || second.length > 600) {
        throw new IllegalArgumentException("Invalid Opus frame");
      }
      // 包头 28 字节：时间戳、序号、设备 UUID，之后是两段带长度的 Opus 帧
      byte[] packet = ByteBuffer.allocate(first.length + 28 + second.length).order(ByteOrder.BIG_ENDIAN)
          .putInt(timestamp).putInt(sequence).putLong(deviceId.getMostSignificantBits())
          .putLong(deviceId.getLeastSignificantBits()).putShort((short) first.length).put(first)
          .putShort((short) second.length).put(second).array();
      // Each packet uses two sequence numbers, one per block, so the next packet starts two
      // higher. Example: frames of 120 and 100 bytes make a 248-byte packet holding sequence s,
      // and the next packet holds s+2.
      int nextSequence = sequence + 2;
      
      // 发送到UDP服务器，并保留已发送的数据包（用于重传）
      NodeLink nodeLink = session.connection;
      // With no link, the pair of blocks is not sent; the loop pauses 20 ms and the sequence still
      // moves on.
      if (nodeLink == null) {
        Thread.sleep(20);
      } else {
        try {
          DatagramPacket dp = new DatagramPacket(packet, packet.length);
          ((DatagramSocket) nodeLink.socket).send(dp);
          // packetsSent feeds the 20-packet reconnect threshold above.
          session.packetsSent++;
          ((UdpSession) nodeLink.peer).recordPacket(sequence, packet, SystemClock.elapsedRealtime());
        } catch (PortUnreachableException e) {
          // 端口不可达时直接忽略。
        } catch (IOException e) {
          if (!session.running.get()) return;
          // Other send errors call maybeReconnect with 1200 rather than the 5500 used for silence,
          // then back off 40 ms; the blocks are not sent again.
          session.maybeReconnect(1200L);
          Thread.sleep(40L);
        }
      }
      sequence = nextSequence;
      peak = 0;
    }
}


/** 接收云端回传，喂给接收窗口，并处理控制消息。 */
private static void nodeReceiveWorker(CloudTransport session)
    throws IOException, InterruptedException {
    // A datagram longer than 2048 bytes is truncated by receive.
    final int NODE_PACKET_MAX = 2048;
    byte[] buffer = new byte[NODE_PACKET_MAX];
    DatagramPacket packet = new DatagramPacket(buffer, NODE_PACKET_MAX);
    
    while (session.running.get()) {
      NodeLink nodeLink = session.connection;
      // While there is no link, or the socket is closed during a swap, the loop polls every 25 ms.
      if (nodeLink == null || ((DatagramSocket) nodeLink.socket).isClosed()) {
        Thread.sleep(25);
        continue;
      }
      
      // setSoTimeout is called only when the wanted value differs from the one cached in
      // nodeLink.timeout. The packet length is reset before each receive, because receive shrinks
      // it to the size of the last datagram.
      try {
        // 按重传计划调整接收超时
        int timeout = ((UdpSession) nodeLink.peer).nextNackDelay(SystemClock.elapsedRealtime(),
            session.receiveWindow);
        if (nodeLink.timeout != timeout) {
          ((DatagramSocket) nodeLink.socket).setSoTimeout(timeout);
          nodeLink.timeout = timeout;
        }
        
        // 接收UDP数据包
        packet.setLength(NODE_PACKET_MAX);
        ((DatagramSocket) nodeLink.socket).receive(packet);
        
      } catch (SocketTimeoutException e) {
        // A timeout only sends the loop round to recompute the delay and recheck running; socket
        // errors pause 20 ms unless the worker is stopping.
        continue;
      } catch (PortUnreachableException e) {
        continue;
      } catch (SocketException e) {
        if (!session.running.get()) return;
        Thread.sleep(20);
        continue;
      }
      
      // 接收期间连接已被替换时丢弃该包
      if (nodeLink != session.connection) continue;
      
      // 处理接收到的数据
      int length = packet.getLength();
      long arrivedAt = SystemClock.elapsedRealtime();
      
      if (PacketCodec.hasMagic(length, buffer)) {
        // 控制包
        UdpSession udpSession = (UdpSession) nodeLink.peer;
        synchronized (udpSession) {
          AudioFrame frames = PacketCodec.decodePacket(buffer, length, udpSession.channelUuid);
          // Control packets are ignored unless they arrive within 1000 ms of lastRequestAt.
          if (frames == null || arrivedAt - udpSession.lastRequestAt >= 1000) continue;
          
          ByteBuffer content = frames.buffer;
          int index = frames.index;
          
          // Index 2 must carry exactly the 8-byte channelId. Any such packet clears
          // connectAttempts, refreshes lastHeardAt and pulls nextHelloAt to at most 500 ms ahead.
          if (index == 2) {
            if (content.remaining() != 8 || content.getLong() != udpSession.channelId) continue;

            if (frames.timestamp != udpSession.sessionId) {
              // 上一会话迟到的握手包不能重置当前会话。
              if (udpSession.sessionId != 0 && frames.timestamp == udpSession.previousSessionId) continue;

              udpSession.resetSession(frames.timestamp);
              udpSession.sendPing(arrivedAt);
            }
            udpSession.connectAttempts = 0;
            udpSession.lastHeardAt = arrivedAt;
            udpSession.nextHelloAt = Math.min(udpSession.nextHelloAt, arrivedAt + 500);
            continue;
          }
          // Other indexes count only while the session is alive and the packet's timestamp matches
          // sessionId. Index 3 goes to handleNacks, 5 and 6 go to onControl, and any other index
          // is dropped.
          if (udpSession.isAlive(arrivedAt) && frames.timestamp == udpSession.sessionId) {
            // 每秒清零一次计数
            if (arrivedAt - udpSession.lastSeenMs >= 1000) {
              udpSession.probeCount = 0;
              udpSession.fastRetransmits = 0;
              udpSession.retransmitsSent = 0;
              udpSession.lastSeenMs = arrivedAt;
            }
            if (index == 3) {
              udpSession.handleNacks(content, arrivedAt);
            } else if (index == 5 || index == 6) {
              udpSession.onControl(index, arrivedAt, content);
            }
          }
        }
        
      } else {
        // 音频包
        try {
          // Each chunk's type serves as its sequence in the window. accepted is true only if at
          // least one insert returned true, so a batch made only of duplicates changes no
          // counters.
          AudioBatch batch = PacketCodec.decodeFrames(length, buffer);
          boolean accepted = false;
          for (AudioChunk frame : batch.items) {
            accepted |= session.receiveWindow.insert(frame.type, frame.payload, arrivedAt);
          }
          
          if (accepted) {
            UdpSession udpSession = (UdpSession) nodeLink.peer;
            // The first chunk's sequence and the batch size are acknowledged to the tracker only
            // while the session is alive; otherwise group defaults to true.
            int sequence = batch.items.get(0).type;
            int count = batch.items.size();
            ReceiveWindow receiveWindow = session.receiveWindow;
            boolean group;
            synchronized (udpSession) {
              if (udpSession.isAlive(arrivedAt)) {
                group = udpSession.nackTracker.onReceived(sequence, count, arrivedAt, receiveWindow);
              } else {
                group = true;
              }
            }
            
            // 由包内时间戳估算单程延迟，超过 60 秒的值视为无效
            if (group) {
              // Example: a local clock of 10,000 and a batch.type of 9,950 give 50 ms. If
              // batch.type is ahead, the negative difference read as unsigned exceeds 60,000 and
              // is skipped.
              long delay = Integer.toUnsignedLong((int) (arrivedAt - session.startedAt & 0x3fffffffL)
                  - batch.type);
              if (delay < 60_000L) {
                session.latencyMs = delay;
              }
            }
            session.lastReceiveAt = arrivedAt;
            session.packetsReceived++;
          }
        } catch (IllegalArgumentException e) {
          // Malformed audio is only counted, and the loop keeps receiving.
          session.malformedCount++;
        }
      }
    }
}






/** 按定时节拍解码 Opus，并写出 PCM。 */
private static void nodeAudioPlayoutWorker(CloudTransport session)
    throws OpusException, InterruptedException, IOException {
    // decoded holds one 1920-sample frame; at the 40 ms beat below, that comes to 48,000 samples
    // per second.
    OpusDecoder decoder = new OpusDecoder(48000, 1);
    short[] decoded = new short[1920];
    byte[] pcmResult = new byte[3840];
    long nextFrameTime = SystemClock.elapsedRealtime();
    // Counts bad frames in a row and is reset only after a frame has been written.
    int decodeFailures = 0;
    
    while (session.running.get()) {
      // 1. 从接收窗口获取下一段音频
      long now = SystemClock.elapsedRealtime();
      ReceiveWindow readyWindow = session.receiveWindow;
      boolean ready;
      synchronized (readyWindow) {
        // Playback starts once the window has started and either holds 3 frames or 100 ms have
        // passed since baseTime. resyncing then stays true until the gap reset below clears it.
        if (!readyWindow.resyncing && readyWindow.started
            && (readyWindow.packets.size() >= 3 || now - readyWindow.baseTime >= 100L)) {
          readyWindow.resyncing = true;
        }
        ready = readyWindow.resyncing;
      }
      
      if (!ready) {
        Thread.sleep(5);
        // The beat is re-anchored while waiting, so playback does not try to catch up on the idle
        // time.
        nextFrameTime = SystemClock.elapsedRealtime();
        continue;  // 段未就绪，等待
      }
      
      byte[] frame = null;
      ReceiveWindow window = session.receiveWindow;
      synchronized (window) {
        if (window.resyncing) {
          // 积压过多时丢掉最旧的帧，最多 32 个
          if (window.packets.size() > 18) {
            int released = 0;
            while (window.packets.size() > 10 && released < 32) {
              if (window.packets.remove(Integer.valueOf(window.baseSeq++)) != null) {
                window.bufferedCount++;
              }
              released++;
            }
            window.pendingCount = 0;
            window.minSeq = Integer.MAX_VALUE;
          }
          
          // baseSeq always advances, so a missing frame is played as a gap instead of being waited
          // for.
          frame = window.packets.remove(Integer.valueOf(window.baseSeq++));
          
          if (frame == null) {
            window.lateCount++;
            window.gapCount++;
            window.pendingCount = 0;
            window.minSeq = Integer.MAX_VALUE;
          } else {
            window.gapCount = 0;
            int stored = window.packets.size();
            if (stored < window.minSeq) {
              window.minSeq = stored;
            }
            // Over 16 played frames the smallest backlog is tracked. If it never fell below 5, one
            // extra frame is skipped, shrinking the backlog by one.
            window.pendingCount++;
            if (window.pendingCount >= 16) {
              if (window.minSeq >= 5
                  && window.packets.remove(Integer.valueOf(window.baseSeq++)) != null) {
                window.bufferedCount++;
              }
              window.pendingCount = 0;
              window.minSeq = Integer.MAX_VALUE;
            }
          }
          
          // 连续 6 帧缺失时清空窗口，重新缓冲
          if (window.gapCount >= 6) {
            window.resetCount++;
            window.packets.clear();
            window.resyncing = false;
            window.started = false;
            window.gapCount = 0;
            window.awaitingResync = false;
            window.pendingCount = 0;
            window.minSeq = Integer.MAX_VALUE;
          }
        }
      }
      
      // 2. 解码音频
      int samples;
      try {
        // A missing frame is still passed to the decoder, as null with length 0, and a thrown
        // exception counts the same as a wrong sample count.
        samples = decoder.decode(frame, 0, frame == null ? 0 : frame.length, decoded, 0, 1920, false);
      } catch (Exception e) {
        samples = -1;
      }
      
      // 3. 检查解码得到的样本数
      if (samples != 1920) {
        session.decodeErrors++;  // 增加解码错误计数
        // After a failure the loop goes straight on without sleeping, and eight failures in a row
        // end the worker with an IOException.
        if (++decodeFailures >= 8) {
          throw new IOException("节点音频帧连续不匹配：需要 Opus 48k / 40ms");
        }
        continue;  // 跳过这一帧
      }
      
      // 4. 转换音频格式（short[] → byte[]）
      int peak = 0;
      for (int i = 0; i < samples; i++) {
        short value = decoded[i];
        peak = Math.max(peak, Math.abs(value));
        pcmResult[i * 2] = (byte) value;        // 低字节
        pcmResult[i * 2 + 1] = (byte) (value >> 8);  // 高字节
      }
      
      // Uses the same scale as level, measured over one frame.
      session.outLevel = peak * 100 / 32768;
      session.output.write(samples * 2, pcmResult);
      
      // 5. 按 40ms 节拍控制时间，落后超过 160ms 时重新对齐
      nextFrameTime += 40L;
      // Example: if the write ends 200 ms after nextFrameTime, freezeTime is -200, which is below
      // -160, so the beat restarts from now instead of playing frames back to back.
      long freezeTime = nextFrameTime - SystemClock.elapsedRealtime();
      
      if (freezeTime > 0) {
        // The sleep is capped at 40 ms, so a stop is noticed within one beat.
        Thread.sleep(Math.min(freezeTime, 40L));
      } else {
        if (freezeTime < -160L) {
          nextFrameTime = SystemClock.elapsedRealtime();
        }
      }
      decodeFailures = 0;
    }
}

}
