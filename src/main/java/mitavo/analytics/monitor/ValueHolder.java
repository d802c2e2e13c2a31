package mitavo.analytics.monitor;

/**
 * Stores one string given at construction; null is kept as given.
 */
class ValueHolder {
  private String value;

  public ValueHolder(String value)
  {
    this.value = value;
  }
}
