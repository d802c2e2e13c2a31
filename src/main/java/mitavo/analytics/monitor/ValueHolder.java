package mitavo.analytics.monitor;

/**
 * Wraps one string, set at construction and only read afterwards.
 */
public class ValueHolder {
  private String value;

  public ValueHolder(String value)
  {
    this.value = value;
  }

  public String getValue()
  {
    return value;
  }
}
