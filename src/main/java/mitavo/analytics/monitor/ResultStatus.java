/*
 * Lists the two outcomes an operation can report, Success or Failure.
 */
package mitavo.analytics.monitor;

enum ResultStatus {

    Success, Failure

}
