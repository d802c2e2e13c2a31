/*
 * One no-argument callback, onTimeout; SyncTimer.setCallback takes one of these.
 */
package mitavo.analytics.monitor;

interface ScheduleCallback {

    void onTimeout();
}
