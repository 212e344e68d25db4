package app.textbuffer;

import java.util.ArrayList;
import java.util.Arrays;

import app.numbers.NumberParser;

/**
 * Builder class used for effective string construction.
 * Similar to {@link StringBuilder} but with additional
 * methods needed by streaming text content processing.
 */
public final class SegmentedTextBuilder {

    /**
     * Returned for every zero-length result, so empty content never allocates a new array.
     */
    final static char[] EMPTY = new char[0];

    /**
     * Shared text buffer, used as content without copying.
     */
    private char[] sharedBuffer;
    /**
     * Length of buffer to use
     */
    private int sharedLength;
    /**
     * In case of {@link #sharedBuffer} index of the first char
     */
    private int sharedOffset;

	/**
	 * Also, temporary cached and shared result; assigned if call needs to be
	 * retained past operation that allocated it.
	 */
	private String cachedString;
	/**
	 * In addition, we may also have a full result, in a char array;
	 * if so, it will be used as the shared result value.
	 */
	private char[] cachedChars;
	/**
	 * Currently active segment; not (yet) contained in 'segments'
	 * array.
	 */
	private char[] currentSegment;
	/**
	 * Pointer to the first char after last copied char in
	 * {@link #currentSegment}
	 */
	private int segmentPos;
	/**
	 * Flag that indicates whether there are actual segments or not (false if not,
	 * that is, "single segment" mode).
	 */
	private boolean hasSegments;
	/**
	 * Combined length of all completed segments
	 */
	private int segmentedLength;
	/**
	 * List of completed segments, if any.
	 */
	private ArrayList<char[]> segments;

	/**
	 * References to the buffer recycler used for managing buffer for this object.
	 */
	private final BufferRecycler bufferRecycler;

    //-----------------------------------------------------------------
    // Life-cycle
    //-----------------------------------------------------------------

	public SegmentedTextBuilder(BufferRecycler r) {
		this.bufferRecycler = r;
	}

	/**
	 * "Sub-constructor", used by sub-classes
	 */
	protected SegmentedTextBuilder(BufferRecycler r, char[] initialSegment) {
		// The given array counts as full: segmentPos is its length, so the next append starts a
		// new segment. An offset of -1 marks "not shared".
		bufferRecycler = r;
		currentSegment = initialSegment;
		segmentPos = initialSegment.length;
		sharedOffset = -1;
	}

	/**
	 * Copies the shared slice into an owned segment with needExtra spare slots, and drops the
	 * reference to the caller's array so later writes never touch it. For example, 10 shared chars
	 * with needExtra 16 need a segment of at least 26.
	 */
	private void unshare(int needExtra) {
		int sharedLen = sharedLength;
		sharedLength = 0;
		char[] sharedChars = sharedBuffer;
		sharedBuffer = null;
		int start = sharedOffset;
		sharedOffset = -1;

        // The shared fields are already reset, so only the locals hold the old slice from here on.
        int needed = sharedLen + needExtra;
        // Is buffer big enough, or do we need to reallocate?
        if (currentSegment == null || needed > currentSegment.length) {
            currentSegment = allocBuffer(needed);
        }
        if (sharedLen > 0) {
            System.arraycopy(sharedChars, start, currentSegment, 0, sharedLen);
        }
        segmentedLength = 0;
        segmentPos = sharedLen;
	}

    /**
     * With a recycler, buffers come from bucket 2. Without one, at least 500 chars are allocated,
     * so small requests still leave room.
     */
    private char[] allocBuffer(int size) {
        // Using BufferRecycler
        if (bufferRecycler != null) {
			return bufferRecycler.allocCharBuffer(2, size);
        }
        // Otherwise simple allocation
        return new char[Math.max(size, 500)];
    }

	private char[] newSegment(int minSize) {
		return new char[minSize];
	}

	/**
	 * Only called when hasSegments is true, which is only set after segments is created, so
	 * segments is non-null here. The current segment is kept for reuse.
	 */
	private void clearSegments() {
		hasSegments = false;
		segments.clear();
		segmentedLength = 0;
		segmentPos = 0;
	}

	/**
	 * The size of the new segment depends only on the old one; callers loop to spread longer input
	 * over several segments. For example, 400 becomes 600, 200 is raised to 500, and 50000 would
	 * be 75000 but is capped at 65536.
	 */
	private void addSegment(int needed) {
		if (segments == null) {
			segments = new ArrayList<>();
		}

		char[] curr = currentSegment;
		hasSegments = true;
		segments.add(curr);
		segmentedLength += curr.length;
		segmentPos = 0;
		int oldLen = curr.length;
		// Let's grow by 50% by default
		int newLen = oldLen + (oldLen >> 1);
		// but not below the minimum, and not above the maximum
		int minSize = 500;
		if (newLen >= minSize) {
			if (newLen > 65536) {
				newLen = 65536;
			}
		} else {
			newLen = minSize;
		}

		currentSegment = newSegment(newLen);
	}

    /**
     * The array is used as it is, without copying, as a full current segment with no recycler.
     */
    public static SegmentedTextBuilder wrap(char[] json) {
        return new SegmentedTextBuilder(null, json);
    }

	/**
	 * The source is checked in this order: cached string, shared slice, then the segments.
	 * Completed segments are copied whole because appends only push a segment once it is full.
	 */
	private char[] buildChars() {
		String str = cachedString;
		if (str != null) { // simple, just convert to chars again
			return str.toCharArray();
		}
		int offset = sharedOffset;
		if (offset >= 0) {
			int len = sharedLength;
			if (len < 1) {
				return EMPTY;
			}
			// Same as with simple, but using sub-set of buffer
			if (offset == 0) {
				return Arrays.copyOf(sharedBuffer, len);
			}
			return Arrays.copyOfRange(sharedBuffer, offset, offset + len);
		}

		int totalLen = length();
		if (totalLen < 1) {
			return EMPTY;
		}

		char[] buffer = newSegment(totalLen);
		int offs = 0;
		if (segments != null) {
			for (int i = 0, len = segments.size(); i < len; ++i) {
				char[] curr = segments.get(i);
				int currLen = curr.length;
				System.arraycopy(curr, 0, buffer, offs, currLen);
				offs += currLen;
			}
		}
		System.arraycopy(currentSegment, 0, buffer, offs, segmentPos);
		return buffer;

	}

    //-----------------------------------------------------------------
    // Appending/resetting contents
    //-----------------------------------------------------------------

	public String finishString(int length) {
		segmentPos = length;
		if (segmentedLength > 0) { // longer string
			return contentsAsString();
		}
		// simple!
		String str = (length == 0) ? "" : new String(currentSegment, 0, length);
		cachedString = str;
		return str;
	}

	public void setLength(int length) {
		segmentPos = length;
	}

	/**
	 * Shared mode is checked first because it overrides any segment state. The caches come next
	 * because setString leaves segmentPos at 0.
	 */
	public int length() {
		if (sharedOffset >= 0) {
			return sharedLength;
		}
		if (cachedChars != null) {
			return cachedChars.length;
		}
		if (cachedString != null) {
			return cachedString.length();
		}
		return segmentedLength + segmentPos;
	}

	/**
	 * Any change drops both caches. A shared slice is copied out first, with 16 spare slots.
	 */
	public void appendChar(char ch) {
		if (sharedOffset >= 0) {
			unshare(16);
		}
		cachedChars = null;
		cachedString = null;
		char[] curr = currentSegment;
		if (segmentPos >= curr.length) {
			addSegment(1);
			curr = currentSegment;
		}
		curr[segmentPos++] = ch;
	}

	/**
	 * Fills what is left of the current segment, then adds segments until everything is copied.
	 * For example, with 20 free slots and len 50, 20 chars go here and 30 go into a new segment of
	 * at least 500.
	 */
	public void appendString(String sl2, int start, int len) {
		if (sharedOffset >= 0) {
			unshare(len);
		}
		cachedChars = null;
		cachedString = null;
		char[] curr = currentSegment;
		int max = curr.length - segmentPos;
		if (max >= len) {
			sl2.getChars(start, start + len, curr, segmentPos);
			segmentPos += len;
		} else {
			if (max > 0) {
				sl2.getChars(start, start + max, curr, segmentPos);
				len -= max;
				start += max;
			}
			do {
				addSegment(len);
				int segLen = currentSegment.length;
				if (segLen > len) {
					segLen = len;
				}
				sl2.getChars(start, start + segLen, currentSegment, 0);
				segmentPos += segLen;
				len -= segLen;
				start += segLen;
			} while (len > 0);
		}
	}

	public void appendChars(char[] c, int start, int len) {

		if (sharedOffset >= 0) {
			unshare(len);
		}
		cachedChars = null;
		cachedString = null;
		char[] curr = currentSegment;
		int max = curr.length - segmentPos;

		if (max >= len) {
			System.arraycopy(c, start, curr, segmentPos, len);
			segmentPos += len;
		} else {
			if (max > 0) {
				System.arraycopy(c, start, curr, segmentPos, max);
				len -= max;
				start += max;
			}
			do {
				addSegment(len);
				int segLen = currentSegment.length;
				if (segLen > len) {
					segLen = len;
				}
				System.arraycopy(c, start, currentSegment, 0, segLen);
				segmentPos += segLen;
				len -= segLen;
				start += segLen;
			} while (len > 0);
		}
	}

	/**
	 * The cached array itself is returned, and it stays until the next change, so callers must not
	 * modify it.
	 */
	public char[] toCharArray() {
		char[] all = cachedChars;
		if (all == null) {
			all = buildChars();
			cachedChars = all;
		}
		return all;
	}

	public double parseDouble(boolean t) {
        return NumberParser.parseDouble(contentsAsString(), t);
	}

	public float parseFloat(boolean t) {
        return NumberParser.parseFloat(contentsAsString(), t ) ;
	}

	/**
	 * When t is true, the first char is skipped as a sign and the result is negated; for example,
	 * "-42" gives -42. Outside shared mode only the current segment is parsed, and earlier
	 * segments are not joined.
	 */
	public int parseInt(boolean t) {
		int offset = sharedOffset;
		if (offset >= 0) {
			// fast path for parsing from buffer
			char[] shared = sharedBuffer;
			if (shared != null) {
				if (t) {
					return -NumberParser.parseInt(shared, offset + 1, sharedLength - 1);
				}
				return NumberParser.parseInt(shared, offset, sharedLength);
			}
		}
		// slow path for parsing from the current segment
		if (t) {
			return -NumberParser.parseInt(currentSegment, 1, segmentPos - 1);
		}
		return NumberParser.parseInt(currentSegment, 0, segmentPos);
	}

	public long parseLong(boolean t) {
		int offset = sharedOffset;
		if (offset >= 0) {
			// fast path for parsing from buffer
			char[] shared = sharedBuffer;
			if (shared != null) {
				if (t) {
					return -NumberParser.parseLong(shared, offset + 1, sharedLength - 1);
				}
				return NumberParser.parseLong(shared, offset, sharedLength);
			}
		}
		// slow path for parsing from the current segment
		if (t) {
			return -NumberParser.parseLong(currentSegment, 1, segmentPos - 1);
		}
		return NumberParser.parseLong(currentSegment, 0, segmentPos);
	}

	/**
	 * The built string is cached and reused until the next change clears it.
	 */
	public String contentsAsString() {
		if (cachedString == null) {
			if (cachedChars != null) {
				cachedString = new String(cachedChars);
			} else {
				int offset = sharedOffset;
				if (offset >= 0) {
					int len = sharedLength;
					if (len < 1) {
						cachedString = "";
						return "";
					}
					cachedString = new String(sharedBuffer, offset, len);
				} else {
					int offs = segmentedLength;
					int currLen = segmentPos;
					if (offs == 0) { // only one segment so far
						cachedString = (currLen == 0) ? "" : new String(currentSegment, 0, currLen);
					} else {
						StringBuilder sb = new StringBuilder(offs + currLen);
						if (segments != null) {
							for (int i = 0, len = segments.size(); i < len; ++i) {
								char[] curr = segments.get(i);
								sb.append(curr, 0, curr.length);
							}
						}
						sb.append(currentSegment, 0, segmentPos);
						cachedString = sb.toString();
					}
				}
			}
		}

		return cachedString;
	}

	/**
	 * Resets to empty and returns the current segment for direct writing, allocating one if
	 * release() dropped it.
	 */
	public char[] releaseBuffer() {
		sharedOffset = -1;
		segmentPos = 0;
		sharedLength = 0;
		sharedBuffer = null;
		cachedString = null;
		cachedChars = null;
		if (hasSegments) {
			clearSegments();
		}
		if (currentSegment == null) {
			currentSegment = allocBuffer(0);
		}
		return currentSegment;
	}

	/**
	 * Grows the current segment in place by copying it into a larger array.
	 */
	public char[] expandBuffer() {
		final char[] curr = this.currentSegment;
		int len = curr.length;
		int newLen = len + (len >> 1);
		// grow by only 25% once past the maximum segment size
		if (newLen > 65536) {
			newLen = len + (len >> 2);
		}
		return currentSegment = Arrays.copyOf(curr, newLen);
	}

    /**
     * Method called to move the current segment to the completed
     * segments and start a new, larger one.
     */
	public char[] growBuffer() {
		if (segments == null) {
			segments = new ArrayList<>();
		}

		char[] curr = currentSegment;
		hasSegments = true;
		segments.add(curr);
		segmentedLength += (currentSegment = curr).length;
		segmentPos = 0;
		int oldLen = curr.length;
		// Let's grow by 50% by default
		int newLen = oldLen + (oldLen >> 1);
		int maxSize = 500;
		// but not below the minimum, and not above the maximum
		if (newLen >= maxSize) {
			if (newLen > 65536) {
				newLen = 65536;
			}
		} else {
			newLen = maxSize;
		}
		return currentSegment = newSegment(newLen);
	}

    /**
     * Afterwards the current segment has at least one free slot at segmentPos.
     */
    public char[] ensureBuffer() {
        if (sharedOffset >= 0) {
            unshare(1);
        } else {
            char[] curr = currentSegment;
            if (curr == null) {
				currentSegment = allocBuffer(0);
            } else if (segmentPos >= curr.length) {
                addSegment(1);
            }
        }
        return currentSegment;
    }

    public int getSegmentPos() {
        return segmentPos;
    }

    /**
     * This may return the caller's shared array or an internal buffer. In shared mode the content
     * starts at getSharedOffset(); otherwise it starts at 0, and only length() chars are valid.
     */
    public char[] getTextArray() {
        if (sharedOffset >= 0) {
            return sharedBuffer;
        }
        char[] o = cachedChars;
        if (o != null) {
            return o;
        }
        String sharedString = cachedString;
        if (sharedString != null) {
            return cachedChars = sharedString.toCharArray();
        }
        if (!hasSegments) {
			return (currentSegment == null) ? EMPTY : currentSegment;
        }

        return toCharArray();
    }

    @Override
    public String toString() {
        return contentsAsString();
    }

    /**
     * Gives 0 outside shared mode, where the offset is -1.
     */
    public int getSharedOffset() {
        return Math.max(sharedOffset, 0);
    }

    /**
     * The segment is nulled before it is handed back, so this builder never writes into a buffer
     * the recycler may give out again.
     */
    public void release() {
        sharedOffset = -1;
        segmentPos = 0;
        sharedLength = 0;
        sharedBuffer = null;
        cachedString = null;
        cachedChars = null;
        if (hasSegments) {
            clearSegments();
        }

        if (bufferRecycler != null) {
            char[] storage = currentSegment;
            if (storage != null) {
                currentSegment = null;
                bufferRecycler.releaseCharBuffer(2, storage);
            }
        }
    }

	/**
	 * The chars are copied, so the caller's array is not kept.
	 */
	public void setContents(char[] shared, int offset, int len) {
        sharedBuffer = null;
        sharedOffset = -1;
        sharedLength = 0;
        cachedString = null;
        cachedChars = null;
        if (hasSegments) {
            clearSegments();
        } else if (currentSegment == null) {
			currentSegment = allocBuffer(len);
		}
        segmentedLength = 0;
        segmentPos = 0;
        appendChars(shared, offset, len);
	}

    /**
     * Nothing is copied. The caller's array must stay unchanged while it is shared, and any append
     * copies the slice out first.
     */
    public void setSharedChars(char[] mb, int offset, int len) {
        cachedString = null;
        cachedChars = null;
        sharedBuffer = mb;
        sharedOffset = offset;
        sharedLength = len;
        if (hasSegments) {
            clearSegments();
        }
    }

	public void setString(String str) {
		sharedBuffer = null;
		sharedOffset = -1;
		sharedLength = 0;
		cachedString = str;
		cachedChars = null;
		if (hasSegments) {
			clearSegments();
		}
		segmentPos = 0;
	}
}
