package util.func;

/**
 * Work that gives a result, run where its caller decides (for example on a list's engine).
 */
public interface Computation<T> {
    T compute();
}
