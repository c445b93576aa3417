package com.mivorio.dev137436.app311241;

import java.util.NoSuchElementException;

// can add entries at either end of the buffer; when full, adding
// overwrites entries at the other end
// does NOT allocate memory when used
public final class CharRingBuffer {

	// The index of the first element
	private int head;

	// The array into which the elements of the deque are stored.
	// Always a power of 2 in size.
	private final char[] buffer;

	// # items in buffer
	int count;

	// bit mask
	private int mask;

	// number of unused slots in the buffer
	public int getFreeSpace() {
		return buffer.length - count;
	}

	// allocate char buffer with the next power of two >= max(minCount, 4) slots
	public CharRingBuffer(int minCount) {
		// The bit smear rounds up to a power of two. For example, 0 becomes 4, 5 becomes 8, and 8
		// stays 8.
		final int initSize = minCount >= 4 ? minCount : 4;
		int val = initSize - 1;
		val |= val >>> 1;
		val |= val >>> 2;
		val |= val >>> 4;
		val |= val >>> 8;
		val |= val >>> 16;
		val++;
		buffer = new char[val];
		// With a power-of-two length, "& mask" equals a non-negative modulo.
		mask = buffer.length - 1;
	}

	public void addFirst(char ch) {
		// Use & instead of % to avoid negatives.
		head = (head - 1) & mask; // Decrement.
		buffer[head] = ch;
		// size grows unless the buffer is already full
		if (count != buffer.length)
			++count;
	}

	// Check if the end of the ring buffer matches a given sequence *without*
	// allocating memory
	public boolean endsWith(CharSequence match) {
		if (count < match.length())
			return false;
		final int len = match.length();
		// startIndex may exceed the buffer length; each read is masked back into range.
		final int startIndex = head + (count - match.length());
		for (int i = 0; i < len; ++i) {
			if (buffer[(startIndex + i) & mask] != match.charAt(i))
				return false;
		}
		return true;
	}

	// Check if the end of the ring buffer matches a given sequence *without*
	// allocating memory
	public boolean endsWithChars(char[] match) {
		if (count < match.length)
			return false;
		final int len = match.length;
		final int startIndex = head + (count - match.length);
		for (int i = 0; i < len; ++i) {
			if (buffer[(startIndex + i) & mask] != match[i])
				return false;
		}
		return true;
	}

	// throws NoSuchElementException if deque empty
	public char removeFirst() {
		if (count == 0)
			throw new NoSuchElementException();
		char val = buffer[head];
		head = (head + 1) & mask;
		--count;
		return val;
	}

	public boolean addLast(char ch) {
		// Use & instead of % to avoid negatives.
		final int tail = (head + count) & mask;
		buffer[tail] = ch;

		// stomping ourselves
		if (count == buffer.length)
			head = (head + 1) & mask;
		else
			++count;
		return true;
	}

	public char peekFirst() {
		// An empty buffer returns char 0, which cannot be told apart from a stored '\0'.
		if (count == 0)
			return 0;
		return buffer[head];
	}

	public char peekLast() {
		if (count == 0)
			return 0;
		final int tail = (head + count - 1) & mask;
		return buffer[tail];
	}

	@Override
	public String toString() {
		final char[] chars = new char[count];
		if (count > 0) {
			// fill
			final int tail = (head + count) & mask;
			if (head < tail) {
				System.arraycopy(buffer, head, chars, 0, count);
			} else {
				if (head == 0) {
					System.arraycopy(buffer, 0, chars, 0, count);
				}
				else {
					// Copies the wrapped data in two parts. For example, with length 8, head 6 and
					// count 4, tail is 2, so chars 6-7 are copied and then 0-1. A full buffer has
					// tail equal to head and also takes this path.
					if (head >= tail) {
						int headPart = buffer.length - head;
						System.arraycopy(buffer, head, chars, 0, headPart);
						System.arraycopy(buffer, 0, chars, headPart, tail);
					}
				}
			}
		}
		return new String(chars);
	}
}
