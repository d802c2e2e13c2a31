/*
 * Keeps an installation id with its properties and licences, and detects whether they changed
 * since the last sync. buildKeyString joins the id with every property key and value into one
 * string. updateFrom stores another instance's string as lastHash, and hasChanged compares the
 * current string against it. clearHash empties lastHash, so hasChanged then reports a change
 * unless the key string is itself empty. setProperties rebuilds the properties under limits read
 * from the ReportDocument, and copy duplicates both maps.
 */
package mitavo.analytics.monitor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class InstallationSettings {
  public String installationId = "";
  private String lastHash = "";
  private HashMap<String, String> properties;
  HashMap<String, LicenseInfo> licenses;

  /**
   * Concatenates without separators, in HashMap iteration order. For example, id "a" with property
   * k=v gives "akv", and a null value adds the text "null".
   */
  private String buildKeyString()
  {
    StringBuilder val = new StringBuilder(installationId);

    for (String key : this.properties.keySet())
    {
      val.append(key);
      val.append(this.properties.get(key));
    }

    return val.toString();
  }

  InstallationSettings()
  {
    this.properties = new HashMap<String, String>();
    this.licenses = new HashMap<String, LicenseInfo>();
  }

  public Map<String, String> getProperties()
  {
    return Collections.unmodifiableMap(this.properties);
  }

  public void putProperty(String name, String value)
  {
    this.properties.put(name, value);
  }

  /**
   * Replaces the id and all properties. Empty keys and keys longer than propertyKeyLimit are skipped
   * with a message. Once propertyCountLimit properties are stored, loading stops and the rest are
   * dropped. report is read for every non-empty key.
   */
  public void setProperties(String newId, Map<String, String> updates, ReportDocument report, ILogAnalyticsMonitor log)
  {
    // A null id becomes "", so buildKeyString and matches never start from null here.
    this.installationId = null == newId ? "" : newId;

    this.properties.clear();

    if (updates != null)
    {
      for (String key : updates.keySet())
      {
        if (Strings.isNullOrEmpty(key))
        {
          log.logMessage("Empty property name is ignored");
          continue;
        }

        int len = key.length();
        int limit = report.settings.propertyKeyLimit.getValue();

        if (len > limit)
        {
          log.logMessage(String.format("Property name '%s' is too long; length is %d and limit is %d chars", key, len, limit));
          continue;
        }

        if (this.properties.containsKey(key))
        {
          String value = updates.get(key);
          this.properties.put(key, value);
        }
        else
        {
          limit = report.settings.propertyCountLimit.getValue();

          // Example with a count limit of 2: the first two new keys are stored, the third logs an
          // error and returns, and every later key is dropped as well.
          if (this.properties.size() >= limit)
          {
            log.logError(String.format("No more than %d installation properties are allowed", limit));
            return;
          }

          String value = updates.get(key);
          this.properties.put(key, value);
        }
      }
    }
  }

  /**
   * Ids compare ignoring case, and only the presence of this object's keys in value is checked,
   * not their values and not extra keys. So id "a" with {k} matches id "A" with {k, m}, and a null
   * value never matches.
   */
  boolean matches(InstallationSettings value)
  {
    if (null == value) return false;

    if (this.installationId.equalsIgnoreCase(value.installationId))
    {
      for (String key : this.properties.keySet())
      {
        if (!value.properties.containsKey(key))
        {
          return false;
        }
      }

      return true;
    }

    return false;
  }

  /**
   * Drops licences that value also holds, then stores value's key text so hasChanged compares
   * against it.
   */
  public void updateFrom(InstallationSettings value)
  {
    for (String key : value.licenses.keySet())
      this.licenses.remove(key);

    this.lastHash = value.buildKeyString();
  }

  boolean hasChanged()
  {
    return !this.lastHash.equals(this.buildKeyString());
  }

  void clearHash()
  {
    this.lastHash = "";
  }

  InstallationSettings copy()
  {
    InstallationSettings val = new InstallationSettings();

    val.installationId = this.installationId;
    val.lastHash = this.lastHash;

    // New maps mean later puts on either object do not reach the other, though the LicenseInfo
    // objects themselves are shared.
    val.properties = new HashMap<String, String>(this.properties);
    val.licenses = new HashMap<String, LicenseInfo>(this.licenses);

    return val;
  }
}
