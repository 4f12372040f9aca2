/*
 * Caps how many bytes can be read after mark. mark sets a budget of readlimit bytes and each read
 * or skip spends from it. Once the budget reaches zero, the stream reports end of data until reset
 * clears the cap. Integer.MIN_VALUE in limit means no mark is active, so everything passes
 * through.
 */
package unnamed;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LimitedInputStream extends FilterInputStream {

   private int limit = Integer.MIN_VALUE;

   public LimitedInputStream(InputStream in) {
      super(in);
   }

   @Override
   public void mark(int readlimit) {
      super.mark(readlimit);
      this.limit = readlimit;
   }

   @Override
   public int read() throws IOException {
      if (this.clampToLimit(1L) == -1L) {
         return -1;
      }
      int result = super.read();
      this.consumeLimit(1L);
      return result;
   }

   @Override
   public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
      // For example, after mark(10) a request for 64 bytes is cut to 10. If all 10 arrive, the
      // budget drops to 0 and the next read returns -1.
      int toRead = (int)this.clampToLimit(byteCount);
      if (toRead == -1) {
         return -1;
      }
      int read = super.read(buffer, byteOffset, toRead);
      this.consumeLimit(read);
      return read;
   }

   @Override
   public void reset() throws IOException {
      super.reset();
      this.limit = Integer.MIN_VALUE;
   }

   @Override
   public long skip(long byteCount) throws IOException {
      long toSkip = this.clampToLimit(byteCount);
      if (toSkip == -1L) {
         return -1L;
      }
      long read = super.skip(toSkip);
      this.consumeLimit(read);
      return read;
   }

   @Override
   public int available() throws IOException {
      // While a mark is active, at most the remaining budget is reported as available.
      return this.limit == Integer.MIN_VALUE?super.available():Math.min(this.limit, super.available());
   }

   private long clampToLimit(long targetByteCount) {
      if (this.limit == 0) {
         targetByteCount = -1L;
      } else if (this.limit != Integer.MIN_VALUE && targetByteCount > this.limit) {
         targetByteCount = this.limit;
      }

      return targetByteCount;
   }

   private void consumeLimit(long bytesRead) {
      // An end-of-stream -1 must not be subtracted, or it would raise the budget by one.
      if (this.limit != Integer.MIN_VALUE && bytesRead != -1L) {
         this.limit = (int)(this.limit - bytesRead);
      }

   }
}
