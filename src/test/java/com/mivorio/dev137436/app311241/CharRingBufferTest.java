/*
 * Checks CharRingBuffer, a char deque of fixed power-of-two capacity that overwrites the opposite
 * end when full. filled() appends a string char by char, so more chars than the capacity show
 * which ones are dropped. The tests cover capacity rounding, overwriting from either end, removal
 * from an empty buffer, and toString and suffix matching when the content wraps past the array's
 * end.
 */
package com.mivorio.dev137436.app311241;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.NoSuchElementException;

import org.junit.Test;

public class CharRingBufferTest {
    private static CharRingBuffer filled(int minCount, String s) {
        CharRingBuffer b = new CharRingBuffer(minCount);
        for (char c : s.toCharArray()) {
            b.addLast(c);
        }
        return b;
    }

    @Test
    public void sizeIsNextPowerOfTwoAtLeastFour() {
        // A new buffer's free space equals its capacity: 0 rounds up to the minimum 4, 5 to 8, 8
        // stays 8, 9 to 16.
        assertEquals(4, new CharRingBuffer(0).getFreeSpace());
        assertEquals(8, new CharRingBuffer(5).getFreeSpace());
        assertEquals(8, new CharRingBuffer(8).getFreeSpace());
        assertEquals(16, new CharRingBuffer(9).getFreeSpace());
    }

    @Test
    public void addingWhenFullOverwritesTheOtherEnd() {
        // Capacity 4 and five chars: adding 'e' drops the oldest, 'a'.
        CharRingBuffer b = filled(4, "abcde");
        assertEquals("bcde", b.toString());
        assertEquals(0, b.getFreeSpace());
        // addFirst on a full buffer drops the last char, 'e', instead of the first.
        b.addFirst('z');
        assertEquals("zbcd", b.toString());
        assertEquals('z', b.peekFirst());
        assertEquals('d', b.peekLast());
    }

    @Test(expected = NoSuchElementException.class)
    public void removeFirstOnEmptyThrows() {
        CharRingBuffer b = filled(4, "ab");
        assertEquals('a', b.removeFirst());
        assertEquals('b', b.removeFirst());
        // Third removal from a buffer that held two chars.
        b.removeFirst();
    }

    @Test
    public void endsWithAndToStringAcrossTheWrap() {
        // head moves to 6 of 8, the content "ghij" wraps to slots 0-1
        CharRingBuffer b = filled(8, "abcdefghij");
        for (int i = 0; i < 4; i++) {
            b.removeFirst();
        }
        assertEquals("ghij", b.toString());
        assertTrue(b.endsWith("hij"));
        assertTrue(b.endsWith("ghij"));
        assertTrue(b.endsWithChars("ij".toCharArray()));
        assertFalse(b.endsWith("ghi"));
        assertFalse(b.endsWith("fghij"));
        // a full buffer whose head is not at 0
        CharRingBuffer full = filled(4, "abcdef");
        assertEquals("cdef", full.toString());
        assertTrue(full.endsWith("cdef"));
    }
}
