/*
 * Reads the server's XML reply and applies its directives to the shared ReportDocument. receive
 * checks the root and the protocol version, then handles Redirecting, Blocking, Cookie,
 * Restriction and every SettingsChange node in that order. Each change mutates policy in place,
 * and notifyListener runs once at the end if anything counted as modified. Directives are applied
 * whatever the status attribute says; status only decides whether the returned result is Success
 * or Failure. A parsing or number error anywhere aborts with a Failure result, leaving changes
 * made before it in policy without notifying the listener.
 */
package mitavo.analytics.monitor;

import java.io.ByteArrayInputStream;
import java.net.URI;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class ResponseParser implements ResponseReceiver {

  private final ILogAnalyticsMonitor logger;
  /**
   * Protocol number the ver attribute must equal when it parses as an integer.
   */
  private final int expectedVersion;

  /**
   * Shared configuration that every accepted directive writes into directly.
   */
  private ReportDocument policy;

  ResponseParser(int expectedVersion, ILogAnalyticsMonitor logger, ReportDocument doc) {
    this.expectedVersion = expectedVersion;
    this.logger = logger;
    this.policy = Preconditions.checkNotNull(doc, "policy");
  }

  /**
   * Builds a Failure result that is never deferred, used for a missing root and for a version
   * mismatch.
   */
  private OperationResult failure(String message) {
    OperationResult result = new OperationResult();
    result.reason = message;
    result.status = ResultStatus.Failure;
    result.deferred = false;
    return result;
  }

  /**
   * "#reset#", in any letter case, reverts the setting. Any other text must parse as an integer or
   * a NumberFormatException aborts the whole response.
   */
  private static void applyIntSetting(String value, SettingValue<Integer> setting)
  {
    if (value.equalsIgnoreCase("#reset#"))
    {
      setting.revert();
    }
    else
    {
      setting.setTemporary(Integer.parseInt(value));
    }
  }

  private void applyTimedSetting(Element doc, String id, BlockingState setting)
  {
    // Reset comes first, so a Restriction that omits this attribute clears any earlier block of
    // this kind.
    setting.reset();

    String attr = doc.getAttribute(id);

    if (!Strings.isNullOrEmpty(attr))
    {
      // The attribute is in minutes and the type comes from the attribute named id plus "Type".
      // For example, Session="30" with SessionType="2" blocks for 1800 seconds with type 2. A
      // missing type attribute makes parseInt fail.
      setting.block(Clock.getNow(), TimeSpan.fromSeconds(Integer.parseInt(attr) * 60), Integer.parseInt(doc.getAttribute(id + "Type")));
    }
  }

  private static void applyLongSetting(String value, SettingValue<Long> setting)
  {
    if (value.equalsIgnoreCase("#reset#"))
    {
      setting.revert();
    }
    else
    {
      // The value is in minutes and is narrowed to int before the multiplication by 60, so "5"
      // becomes fromSeconds(300) and the stored value is that span's getMillis.
      setting.setTemporary(TimeSpan.fromSeconds((int)Long.parseLong(value) * 60).getMillis());
    }
  }

  @Override
  public OperationResult receive(ServerResponse response) {
    OperationResult result;
    boolean modified = false;
    String message = null;
    boolean deferred = false;

    // A missing response and an empty body both give Failure without parsing anything.
    if (response == null || Strings.isNullOrEmpty(response.body)) {
      result = new OperationResult();
      result.status = ResultStatus.Failure;
      result.reason = "Empty response from server";
      result.deferred = false;
    } else {
      ByteArrayInputStream bytes = null;

      try {
        // getBytes uses the platform default charset to turn the body back into bytes for the XML
        // parser.
        bytes = new ByteArrayInputStream(response.body.getBytes());
        XmlDocument doc = new XmlDocument(bytes);

        Element node = doc.selectElement("/Response");

        if (node == null) {
          result = failure("Missing root node");
        } else {
          boolean status;
          String attr;

          String statusStr = node.getAttribute("status");

          // Any status other than "success", compared ignoring case, marks the result as Failure,
          // and the message attribute becomes its reason.
          status = statusStr.equalsIgnoreCase("success");

          if (!status) {

            message = node.getAttribute("message");
          }

          String verStr = node.getAttribute("ver");
          // One-element array used as an out parameter for the parsed version.
          int[] version = new int[1];

          // A ver that parses takes this branch. A ver that does not parse, for example one that
          // is absent, falls to the else branch, which applies the same directives without a
          // version check.
          if (VersionParser.parseIntInto(verStr, version)) {
            if (version[0] != expectedVersion) {
              // The failure text shows "nothing" when ver is empty. No directive is applied and
              // the listener is not notified.
              result = failure(String.format("Server responded with wrong version: expected %s but got %s", Integer.toString(expectedVersion),
                  Strings.isNullOrEmpty(verStr) ? "nothing" : verStr));
            } else {
              node = doc.selectElement("//Redirecting");

              if (null != node) {
                attr = node.getAttribute("uri");
                // An empty uri clears the redirect. Malformed text throws URISyntaxException and
                // the catch block turns the response into a failure. Redirecting marks the result
                // deferred.
                policy.info.redirectUri = Strings.isNullOrEmpty(attr) ? null : (new URI(attr));
                modified = true;
                deferred = true;
              }

              node = doc.selectElement("//Blocking");

              if (null != node) {
                attr = node.getAttribute("inMinutes");

                if (!Strings.isNullOrEmpty(attr)) {
                  // inMinutes is converted to seconds, so "15" blocks transmission for 900 seconds
                  // with type 4. This directive does not set modified, so on its own it triggers
                  // no notification.
                  policy.transmission.block(Clock.getNow(), TimeSpan.fromSeconds(Integer.parseInt(attr) * 60), 4);
                }
              }

              node = doc.selectElement("//Cookie");

              if (null != node) {
                // Stores the element's text content as the cookie, which later headers send back.
                policy.info.cookie = node.getTextContent();
                modified = true;
              }

              node = doc.selectElement("//Restriction");

              if (null != node) {
                int restrictionId = Integer.parseInt(node.getAttribute("id"));

                // Only a strictly larger id is applied, so a repeated or older restriction leaves
                // every block untouched.
                if (restrictionId > policy.data.restrictionId)
                {
                  policy.data.restrictionId = restrictionId;

                  // All five blocks are reset and rebuilt from this node, so any kind whose
                  // attribute is absent ends up unblocked.
                  applyTimedSetting(node, "Session", policy.data.sessionBlock);
                  applyTimedSetting(node, "Exception", policy.data.exceptionBlock);
                  applyTimedSetting(node, "FeatureTiming", policy.data.featureTimingBlock);
                  applyTimedSetting(node, "FeatureValue", policy.data.featureValueBlock);
                  applyTimedSetting(node, "Feature", policy.data.featureBlock);
                  modified = true;
                }
              }

              NodeList nodes = doc.selectNodes("//SettingsChange");

              if (null != nodes)
              {
                for (int i = 0; i < nodes.getLength(); ++i)
                {
                  node = (Element)nodes.item(i);

                  {
                    // A missing id attribute is read as "", which makes parseInt throw and fail
                    // the response.
                    int revision = Integer.parseInt(node.getAttribute("id"));

                    // The revision advances per node in document order. With the current revision
                    // at 5, nodes 6 then 7 both apply, but nodes 7 then 6 apply only 7.
                    if (revision > this.policy.settings.revision) {
                      this.policy.settings.revision = revision;
                      String value = node.getAttribute("value");
                      String name = node.getAttribute("name");

                      LimitSettings settings = this.policy.settings;

                      // An empty value still consumes the revision and counts as modified, but
                      // changes no setting.
                      if (!Strings.isNullOrEmpty(value))
                      {
                        if (Strings.isNullOrEmpty(name))
                        {
                          // A node with a value but no name still advances the revision and counts
                          // as modified.
                          modified = true;
                          continue;
                        }

                        // Names are matched exactly and case-sensitively. A name matching none of
                        // the checks below changes nothing but still advances the revision and
                        // sets modified.
                        if (name.equals("AutoSendInterval")) {
                          applyLongSetting(value, settings.autoSendInterval);
                        }

                        if (name.equals("MaxBandwidthUsagePerDayInKB")) {
                          applyIntSetting(value, settings.bandwidthLimitKb);
                        }

                        if (name.equals("MaxExceptionExtraInfo")) {
                          applyIntSetting(value, settings.extraInfoLimit);
                        }

                        if (name.equals("MaxExceptionMessage")) {
                          applyIntSetting(value, settings.exceptionMessageLimit);
                        }

                        if (name.equals("MaxExceptionStackTrace")) {
                          applyIntSetting(value, settings.stackTraceLimit);
                        }

                        if (name.equals("MaxNestedExceptions")) {
                          applyIntSetting(value, settings.nestedExceptionLimit);
                        }

                        if (name.equals("MaxFeatureIdSize")) {
                          applyIntSetting(value, settings.featureNameLimit);
                        }

                        if (name.equals("MaxInstallationProperties")) {
                          applyIntSetting(value, settings.propertyCountLimit);
                        }

                        if (name.equals("MaxInstallationPropertyKeySize")) {
                          applyIntSetting(value, settings.propertyKeyLimit);
                        }

                        if (name.equals("MaxInstallationSettingsHashMapToStore")) {
                          applyIntSetting(value, settings.messageLimit);
                        }

                        if (name.equals("MaxMessageAttempts")) {
                          applyIntSetting(value, settings.attemptLimit);
                        }

                        if (name.equals("MaxSessionExceptions")) {
                          applyIntSetting(value, settings.sessionExceptionLimit);
                        }

                        if (name.equals("MaxSessionFeatureValues")) {
                          applyIntSetting(value, settings.featureValueLimit);
                        }

                        if (name.equals("MaxSessions")) {
                          applyIntSetting(value, settings.batchLimit);
                        }

                        if (name.equals("MaxStorageSizeInKB")) {
                          applyIntSetting(value, settings.sizeLimit);
                        }

                        if (name.equals("MaxInstallationIDSize")) {
                          applyIntSetting(value, settings.installationIdLimit);
                        }

                        if (name.equals("RetrySendInterval")) {
                          applyLongSetting(value, settings.retrySendInterval);
                        }

                        if (name.equals("MinSecondsBetweenForceSync")) {
                          applyIntSetting(value, settings.windowSeconds);
                        }

                        if (name.equals("MaxDataPayloadSizeKB")) {
                          applyIntSetting(value, settings.bufferLimit);
                        }

                        if (name.equals("MaxFlowNameLength")) {
                          applyIntSetting(value, settings.pageLimit);
                        }

                        if (name.equals("MaxWaypointNameLength")) {
                          applyIntSetting(value, settings.waypointNameLimit);
                        }

                        if (name.equals("MaxLicenseIDSize")) {
                          applyIntSetting(value, settings.sessionLimit);
                        }

                        if (name.equals("MaxLicenseTypeSize")) {
                          applyIntSetting(value, settings.trackingLimit);
                        }

                        if (name.equals("MaxNumberOfLicenseInfos")) {
                          applyIntSetting(value, settings.nameLimit);
                        }

                        if (name.equals("MaxFlowQueueLength")) {
                          applyIntSetting(value, settings.tagLimit);
                        }

                        if (name.equals("MaxFlowsInSession")) {
                          applyIntSetting(value, settings.flowLimit);
                        }

                        if (name.equals("MaxGoalsInFlow")) {
                          applyIntSetting(value, settings.payloadLimit);
                        }

                        if (name.equals("MaxTransitionsInFlow")) {
                          applyIntSetting(value, settings.transitionLimit);
                        }
                      }

                      modified = true;
                    }
                  }
                }
              }

              // One notification per response, after every directive has been applied.
              if (modified) {
                this.policy.notifyListener();
              }

              // reason is null on success because message is set only for a non-success status.
              // deferred is true only when a Redirecting element was present.
              result = new OperationResult();
              result.reason = message;
              result.status = status ? ResultStatus.Success : ResultStatus.Failure;
              result.deferred = deferred;

            }
          } else {
            // Version could not be read: the directives below are the same as in the
            // version-checked branch and follow the same rules.
            node = doc.selectElement("//Redirecting");

            if (null != node) {
              attr = node.getAttribute("uri");
              this.policy.info.redirectUri = Strings.isNullOrEmpty(attr) ? null : (new URI(
                  attr));

              modified = true;
              deferred = true;
            }

            node = doc.selectElement("//Blocking");

            if (null != node) {
              attr = node.getAttribute("inMinutes");

              if (!Strings.isNullOrEmpty(attr)) {
                this.policy.transmission.block(Clock.getNow(), TimeSpan.fromSeconds(Integer.parseInt(attr) * 60),
                    4);

              }
            }

            node = doc.selectElement("//Cookie");

            if (null != node) {
              this.policy.info.cookie = node.getTextContent();
              modified = true;
            }

            node = doc.selectElement("//Restriction");

            if (null != node) {
              int restrictionId = Integer.parseInt(node.getAttribute("id"));

              // The same strictly-increasing rule as above decides whether the restriction is
              // applied.
              if (restrictionId > this.policy.data.restrictionId)
              {
                this.policy.data.restrictionId = restrictionId;

                applyTimedSetting(node, "Session", this.policy.data.sessionBlock);
                applyTimedSetting(node, "Exception", this.policy.data.exceptionBlock);
                applyTimedSetting(node, "FeatureTiming", this.policy.data.featureTimingBlock);
                applyTimedSetting(node, "FeatureValue", this.policy.data.featureValueBlock);
                applyTimedSetting(node, "Feature", this.policy.data.featureBlock);
                modified = true;
              }
            }

            NodeList nodes = doc.selectNodes("//SettingsChange");

            if (null != nodes)
            {
              for (int i = 0; i < nodes.getLength(); ++i)
              {
                node = (Element)nodes.item(i);

                {
                  int revision = Integer.parseInt(node.getAttribute("id"));

                  // The revision advances in document order here too, so a node whose id is not
                  // above the current revision is skipped.
                  if (revision > this.policy.settings.revision) {
                    this.policy.settings.revision = revision;
                    String value = node.getAttribute("value");
                    String name = node.getAttribute("name");

                    LimitSettings settings = this.policy.settings;

                    // An empty value or an empty name consumes the revision without touching a
                    // setting, as in the branch above.
                    if (!Strings.isNullOrEmpty(value))
                    {
                      if (Strings.isNullOrEmpty(name))
                      {
                        modified = true;
                        continue;
                      }

                      if (name.equals("AutoSendInterval")) {
                        applyLongSetting(value, settings.autoSendInterval);
                      }

                      if (name.equals("MaxBandwidthUsagePerDayInKB")) {
                        applyIntSetting(value, settings.bandwidthLimitKb);
                      }

                      if (name.equals("MaxExceptionExtraInfo")) {
                        applyIntSetting(value, settings.extraInfoLimit);
                      }

                      if (name.equals("MaxExceptionMessage")) {
                        applyIntSetting(value, settings.exceptionMessageLimit);
                      }

                      if (name.equals("MaxExceptionStackTrace")) {
                        applyIntSetting(value, settings.stackTraceLimit);
                      }

                      if (name.equals("MaxNestedExceptions")) {
                        applyIntSetting(value, settings.nestedExceptionLimit);
                      }

                      if (name.equals("MaxFeatureIdSize")) {
                        applyIntSetting(value, settings.featureNameLimit);
                      }

                      if (name.equals("MaxInstallationProperties")) {
                        applyIntSetting(value, settings.propertyCountLimit);
                      }

                      if (name.equals("MaxInstallationPropertyKeySize")) {
                        applyIntSetting(value, settings.propertyKeyLimit);
                      }

                      if (name.equals("MaxInstallationSettingsHashMapToStore")) {
                        applyIntSetting(value, settings.messageLimit);
                      }

                      if (name.equals("MaxMessageAttempts")) {
                        applyIntSetting(value, settings.attemptLimit);
                      }

                      if (name.equals("MaxSessionExceptions")) {
                        applyIntSetting(value, settings.sessionExceptionLimit);
                      }

                      if (name.equals("MaxSessionFeatureValues")) {
                        applyIntSetting(value, settings.featureValueLimit);
                      }

                      if (name.equals("MaxSessions")) {
                        applyIntSetting(value, settings.batchLimit);
                      }

                      if (name.equals("MaxStorageSizeInKB")) {
                        applyIntSetting(value, settings.sizeLimit);
                      }

                      if (name.equals("MaxInstallationIDSize")) {
                        applyIntSetting(value, settings.installationIdLimit);
                      }

                      if (name.equals("RetrySendInterval")) {
                        applyLongSetting(value, settings.retrySendInterval);
                      }

                      if (name.equals("MinSecondsBetweenForceSync")) {
                        applyIntSetting(value, settings.windowSeconds);
                      }

                      if (name.equals("MaxDataPayloadSizeKB")) {
                        applyIntSetting(value, settings.bufferLimit);
                      }

                      if (name.equals("MaxFlowNameLength")) {
                        applyIntSetting(value, settings.pageLimit);
                      }

                      if (name.equals("MaxWaypointNameLength")) {
                        applyIntSetting(value, settings.waypointNameLimit);
                      }

                      if (name.equals("MaxLicenseIDSize")) {
                        applyIntSetting(value, settings.sessionLimit);
                      }

                      if (name.equals("MaxLicenseTypeSize")) {
                        applyIntSetting(value, settings.trackingLimit);
                      }

                      if (name.equals("MaxNumberOfLicenseInfos")) {
                        applyIntSetting(value, settings.nameLimit);
                      }

                      if (name.equals("MaxFlowQueueLength")) {
                        applyIntSetting(value, settings.tagLimit);
                      }

                      if (name.equals("MaxFlowsInSession")) {
                        applyIntSetting(value, settings.flowLimit);
                      }

                      if (name.equals("MaxGoalsInFlow")) {
                        applyIntSetting(value, settings.payloadLimit);
                      }

                      if (name.equals("MaxTransitionsInFlow")) {
                        applyIntSetting(value, settings.transitionLimit);
                      }
                    }

                    modified = true;
                  }
                }
              }
            }

            // Notifies once, and only if a redirect, cookie, restriction or settings change was
            // applied.
            if (modified) {
              this.policy.notifyListener();
            }

            // Built from the status attribute exactly as in the version-checked branch.
            result = new OperationResult();
            result.reason = message;
            result.status = status ? ResultStatus.Success : ResultStatus.Failure;
            result.deferred = deferred;
          }

        }
      } catch (Exception e) {
        // Covers XML, URI and number errors. The logged text gives the body length and an
        // abbreviated body so the bad reply can be identified.
        int length = response == null || response.body == null ? 0 : response.body.length();
        String abbrStr = Strings.abbreviate(response != null ? response.body : "", 100);
        logger.logError(String.format("Failed to parse the incoming payload (%d characters, '%s'). Error message is %s", length, abbrStr, e.getMessage()));

        result = new OperationResult();
        result.status = ResultStatus.Failure;
        // The returned reason repeats the log text without the exception message.
        result.reason = String.format("Failed to parse the incoming payload (%d characters, '%s').", length, abbrStr);
        result.deferred = false;
      } finally {
        // bytes stays null when the exception occurred before the stream was created, so close
        // runs only on a stream that exists.
        if (bytes != null) {
          try {
            bytes.close();
          } catch (Throwable t) {
            // close failures are ignored
          }
        }
      }
    }

    return result;
  }
}
