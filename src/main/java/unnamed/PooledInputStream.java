/*
 * Wraps an InputStream in a recyclable shell that turns read and skip failures into an end-of-data
 * or zero result while storing the IOException. obtain takes a shell from a shared queue, or makes
 * a new one, and attaches the stream. After use, release detaches the stream and returns the shell
 * to the queue. Callers should check getException after reading to tell a failure apart from a
 * real end of stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Queue;

public class PooledInputStream extends InputStream {

   private static final Queue<PooledInputStream> POOL = Util.createQueue(0);
   private InputStream stream;
   private IOException exception;

   public static PooledInputStream obtain(InputStream toWrap) {
      PooledInputStream result;
      synchronized (POOL) {
         result = POOL.poll();
      }

      if (result == null) {
         result = new PooledInputStream();
      }

      result.setInputStream(toWrap);
      return result;
   }

   PooledInputStream() {
   }

   void setInputStream(InputStream toWrap) {
      this.stream = toWrap;
   }

   @Override
   public int available() throws IOException {
      return this.stream.available();
   }

   @Override
   public void close() throws IOException {
      // Closing only closes the wrapped stream; it does not return this shell to the pool, which
      // only release does.
      this.stream.close();
   }

   @Override
   public void mark(int readlimit) {
      this.stream.mark(readlimit);
   }

   @Override
   public boolean markSupported() {
      return this.stream.markSupported();
   }

   @Override
   public int read(byte[] buffer) throws IOException {
      try {
         return this.stream.read(buffer);
      } catch (IOException e) {
         this.exception = e;
         return -1;
      }
   }

   @Override
   public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
      try {
         return this.stream.read(buffer, byteOffset, byteCount);
      } catch (IOException e) {
         this.exception = e;
         return -1;
      }
   }

   @Override
   public synchronized void reset() throws IOException {
      this.stream.reset();
   }

   @Override
   public long skip(long byteCount) throws IOException {
      try {
         return this.stream.skip(byteCount);
      } catch (IOException e) {
         this.exception = e;
         // skip reports a failure as 0 bytes skipped, not -1.
         return 0L;
      }
   }

   @Override
   public int read() throws IOException {
      try {
         return this.stream.read();
      } catch (IOException e) {
         this.exception = e;
         return -1;
      }
   }

   public IOException getException() {
      return this.exception;
   }

   public void release() {
      this.exception = null;
      // After release the shell has no stream, so any stream call throws NullPointerException
      // until obtain attaches a new one.
      this.stream = null;
      synchronized (POOL) {
         POOL.offer(this);
      }
   }
}
