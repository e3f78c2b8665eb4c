/*
 * Single-method boolean test deciding whether a value is acceptable.
 */
package cn.zenrevik.offprint.delegate;

public interface IPredicate<T> {
    public boolean isOk(T value);
}
