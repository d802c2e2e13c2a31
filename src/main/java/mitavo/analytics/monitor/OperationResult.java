/*
 * Carries an operation's outcome: status, a deferred flag and a reason text.
 */
package mitavo.analytics.monitor;

class OperationResult {

    ResultStatus status;

    boolean deferred;

    String reason;
}
