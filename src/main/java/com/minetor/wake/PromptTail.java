/*
 * Fixed-capacity ring buffer that keeps only the newest PCM samples passed to append. takeWith
 * returns them in arrival order with a new block appended, then empties the buffer. Capacity zero
 * makes append a no-op, and takeWith then returns just the suffix.
 */
package com.minetor.wake;

import java.util.Arrays;

/** Ring buffer that keeps the most recent PCM samples. */
final class PromptTail {
  private final short[] samples;
  private int start;
  private int size;

  PromptTail(int samples) {
    if (samples < 0) throw new IllegalArgumentException("Negative tail capacity");
    this.samples = new short[samples];
  }

  void append(short[] pcm, int count) {
    if (pcm == null || count < 0 || count > pcm.length) {
      throw new IllegalArgumentException("Invalid PCM buffer/count");
    }
    if (count == 0 || samples.length == 0) return;
    // A block at least as long as the capacity replaces everything with its last capacity samples.
    if (count >= samples.length) {
      System.arraycopy(pcm, count - samples.length, samples, 0, samples.length);
      start = 0;
      size = samples.length;
      return;
    }
    // The write position follows the newest sample and may wrap to index 0, which needs the second
    // copy.
    int write = (int) (((long) start + size) % samples.length);
    int first = Math.min(count, samples.length - write);
    System.arraycopy(pcm, 0, samples, write, first);
    System.arraycopy(pcm, first, samples, 0, count - first);

    // Samples beyond the free space overwrite the oldest ones. Example: capacity 8, start 2, size
    // 6, count 4 writes at 0 to 3, overwrites 2, then start becomes 4 and size 8.
    int overwritten = count - Math.min(count, samples.length - size);
    start = (int) (((long) start + overwritten) % samples.length);
    size += count - overwritten;
  }

  /** Returns retained audio followed by the given PCM block and leaves the buffer empty. */
  short[] takeWith(short[] suffix) {
    if (suffix == null || suffix.length > Integer.MAX_VALUE - size) {
      throw new IllegalArgumentException("Invalid PCM buffer");
    }
    short[] full = new short[size + suffix.length];
    // The first copy takes the run from start to the array end, and the second takes any wrapped
    // part from index 0.
    int first = Math.min(size, samples.length - start);
    System.arraycopy(samples, start, full, 0, first);
    System.arraycopy(samples, 0, full, first, size - first);
    System.arraycopy(suffix, 0, full, size, suffix.length);
    clear();
    return full;
  }

  void clear() {
    // Zero-filling means cleared audio does not linger in the array.
    Arrays.fill(samples, (short) 0);
    start = 0;
    size = 0;
  }
}
