/*
 * Pins the ReceiveWindow rules by reading its counters and map directly: duplicates, slightly late
 * packets, jumps of 32 or more, stale packets, a sender restart and the 32-entry limit. The last
 * test checks that decoding equal bytes gives equal AudioBatch values.
 */
package app.audio.output;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReceiveWindowTest {
    private static final byte[] DATA = {1};

    @Test
    public void keepsNewPacketsAndDropsDuplicates() {
        ReceiveWindow window = new ReceiveWindow();
        assertTrue(window.insert(100, DATA, 0));
        assertTrue(window.insert(101, DATA, 0));
        assertFalse(window.insert(101, DATA, 0));
        // A repeat of 101 is rejected and counted as one drop.
        assertEquals(1, window.droppedCount);
        assertEquals(2, window.packets.size());
    }

    @Test
    public void slightlyLatePacketMovesTheBaseBack() {
        ReceiveWindow window = new ReceiveWindow();
        window.insert(100, DATA, 0);
        // 95 is five behind base 100, close enough to be kept, and it becomes the new base.
        assertTrue(window.insert(95, DATA, 0));
        assertEquals(95, window.baseSeq);
    }

    @Test
    public void jumpOfThirtyTwoOrMoreResetsTheWindow() {
        ReceiveWindow window = new ReceiveWindow();
        window.insert(100, DATA, 0);
        window.insert(101, DATA, 0);
        // 132 is exactly 32 ahead of base 100, so the window resets, and both packets it held
        // count as drops.
        assertTrue(window.insert(132, DATA, 0));
        assertEquals(1, window.resetCount);
        assertEquals(132, window.baseSeq);
        assertEquals(1, window.packets.size());
        assertEquals(2, window.droppedCount);
    }

    @Test
    public void oldPacketFarBehindIsDropped() {
        ReceiveWindow window = new ReceiveWindow();
        window.insert(1000, DATA, 0);
        // 900 is 100 behind the base, so it is dropped with no reset.
        assertFalse(window.insert(900, DATA, 0));
        assertEquals(1000, window.baseSeq);
        assertEquals(0, window.resetCount);
    }

    @Test
    public void senderRestartResetsOnlyOnTheSecondConsecutiveLowPacket() {
        ReceiveWindow window = new ReceiveWindow();
        window.insert(1000, DATA, 0);
        // The first low sequence after 1000 is refused, and only a second one in a row, 4, resets
        // the base.
        assertFalse(window.insert(3, DATA, 10));
        assertEquals(0, window.resetCount);
        assertTrue(window.insert(4, DATA, 20));
        assertEquals(1, window.resetCount);
        assertEquals(4, window.baseSeq);
    }

    @Test
    public void overThirtyTwoEntriesEvictsTheOneFurthestAhead() {
        ReceiveWindow window = new ReceiveWindow();
        // Fills the window with the 32 packets 10 through 41.
        for (int seq = 10; seq < 42; seq++) window.insert(seq, DATA, 0);
        assertTrue(window.insert(5, DATA, 0));
        assertEquals(32, window.packets.size());
        // Adding 5 pushes out 41, the entry furthest ahead.
        assertFalse(window.packets.containsKey(41));
    }

    @Test
    public void theSamePacketDecodesToEqualBatches() {
        byte[] packet = {0, 0, 0, 1, 0, 0, 0, 100, 0, 3, 9, 8, 7};
        AudioBatch first = PacketCodec.decodeFrames(packet.length, packet);
        // Decoding a clone gives an equal batch with an equal hash, so AudioBatch compares by
        // content and not by array identity.
        AudioBatch second = PacketCodec.decodeFrames(packet.length, packet.clone());
        assertEquals(first, second);
        assertEquals(first.hashCode(), second.hashCode());
    }
}
