package unnamed;

import java.util.ArrayDeque;
import java.util.Queue;

public final class Util {

    /**
     * An unsynchronized queue for the object pools; callers lock it themselves.
     */
    public static <T> Queue<T> createQueue(int size) {
        return new ArrayDeque<T>(size);
    }
}
