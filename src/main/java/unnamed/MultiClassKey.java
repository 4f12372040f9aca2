/*
 * Pairs two classes into a value that can serve as a map key; two keys are equal when both of
 * their classes are equal. Because set can replace the pair, a single instance can be reused as a
 * lookup key.
 */
package unnamed;

public class MultiClassKey {
    private Class<?> first;
    private Class<?> second;

    /**
     * Leaves both classes null, so set must be called before equals or hashCode, since both
     * dereference the classes and would throw NullPointerException.
     */
    public MultiClassKey() {
    }

    public MultiClassKey(Class<?> first, Class<?> second) {
        this.set(first, second);
    }

    public void set(Class<?> first, Class<?> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public String toString() {
        return "MultiClassKey{first=" + this.first + ", second=" + this.second + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this != o) {
            if (o != null && this.getClass() == o.getClass()) {
                MultiClassKey that = (MultiClassKey) o;
                return !this.first.equals(that.first) ? false : this.second.equals(that.second);
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        int result = this.first.hashCode();
        result = 31 * result + this.second.hashCode();
        return result;
    }

}
