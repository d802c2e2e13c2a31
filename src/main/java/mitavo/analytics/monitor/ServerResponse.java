package mitavo.analytics.monitor;

/**
 * Carries a server reply: validity flag, body text and error message.
 */
class ServerResponse {
  boolean valid;
  String body;
  String errorMessage;
}
