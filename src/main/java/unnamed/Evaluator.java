/*
 * Declares a yes-or-no test over items of type T.
 */
package unnamed;

public interface Evaluator<T> {
    boolean evaluate(T item);
}
