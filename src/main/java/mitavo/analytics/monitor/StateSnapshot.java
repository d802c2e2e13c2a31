/*
 * Holds a copied state history and the pending-sync flag taken with it.
 */
package mitavo.analytics.monitor;

class StateSnapshot {

    final StateHistory state;
    final boolean forceSync;

    StateSnapshot(StateHistory state, boolean forceSync) {
        this.state = state;
        this.forceSync = forceSync;
    }
}
