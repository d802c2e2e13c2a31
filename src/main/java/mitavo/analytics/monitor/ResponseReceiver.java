/*
 * Declares one method that maps a ServerResponse to an OperationResult.
 */
package mitavo.analytics.monitor;

interface ResponseReceiver {

    OperationResult receive(ServerResponse response);
}
