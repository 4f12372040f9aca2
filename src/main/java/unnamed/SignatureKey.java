/*
 * A Glide cache key built from a single string. Keys with equal strings compare equal and feed
 * identical bytes into the disk cache digest.
 */
package unnamed;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class SignatureKey implements Key {
    private final String signature;

    public SignatureKey(String signature) {
        // Rejecting null here lets equals and hashCode use the string without null checks.
        if (signature == null)
            throw new NullPointerException("Signature cannot be null!");
        
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        SignatureKey that = (SignatureKey) o;

        return signature.equals(that.signature);
    }

    @Override
    public int hashCode() {
        return signature.hashCode();
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) throws UnsupportedEncodingException {
        // UTF-8 fixes the byte encoding, so the same string always gives the same digest input on
        // any device.
        messageDigest.update(signature.getBytes("UTF-8"));
    }

    @Override
    public String toString() {
        return "StringSignature{" +
                "signature='" + signature + '\'' +
                '}';
    }
}
