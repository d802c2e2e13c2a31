/*
 * Three public constants naming kinds of stored data, in this order.
 */
package mitavo.analytics.monitor;

public enum StorageDataType {

    SessionData, Policy, Statistics
}
