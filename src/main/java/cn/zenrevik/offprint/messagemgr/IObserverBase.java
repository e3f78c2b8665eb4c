/*
 * Empty marker interface that the observer interfaces extend, giving MessageID one bound type.
 */
package cn.zenrevik.offprint.messagemgr;

public interface IObserverBase {
}
