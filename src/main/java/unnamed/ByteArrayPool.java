/*
 * Keeps one process-wide store of reusable 64 KiB byte buffers. getBytes hands out a pooled buffer
 * or a fresh one, and releaseBytes takes one back for reuse, keeping at most 32 buffers (2 MiB).
 */
package unnamed;

import android.util.Log;

import java.util.Queue;

public final class ByteArrayPool {

   private static final ByteArrayPool INSTANCE = new ByteArrayPool();

   private final Queue<byte[]> pool = Util.createQueue(0);

   private ByteArrayPool() {
   }

   public static ByteArrayPool get() {
      return INSTANCE;
   }

   public void clear() {
      synchronized (this.pool) {
         this.pool.clear();
      }
   }

   public byte[] getBytes() {
      byte[] result;
      synchronized (this.pool) {
         result = this.pool.poll();
      }

      // The allocation happens outside the lock; when the pool is empty, the caller simply gets a
      // new buffer.
      if (result == null) {
         result = new byte[65536];
         if (Log.isLoggable("ByteArrayPool", Log.DEBUG)) {
            Log.d("ByteArrayPool", "Created temp bytes");
         }
      }

      return result;
   }

   public boolean releaseBytes(byte[] bytes) {
      boolean result = false;
      // Buffers of any other length are refused and false is returned, so every pooled buffer is
      // exactly 65536 bytes.
      if (bytes.length == 65536) {
         synchronized (this.pool) {
            if (this.pool.size() < 32) {
               this.pool.offer(bytes);
               result = true;
            } else {
               result = false;
            }
         }
      }

      return result;
   }
}
