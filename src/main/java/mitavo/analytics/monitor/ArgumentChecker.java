/*
 * Validates and normalizes API arguments and reports problems through the FormattingLogger as log
 * lines. The check methods return true when an argument is rejected and false when it is
 * acceptable, so callers stop on true. truncate and format hand back a usable value, and
 * handleInternalException sends a caught exception to both the log and the statistics monitor.
 */
package mitavo.analytics.monitor;

class ArgumentChecker {

    private IMonitorControl statisticsMonitor;
    private FormattingLogger log;	
    private ReportDocument policy;

    /**
     * Initializes a new instance of ArgumentChecker class
     */
    ArgumentChecker(IMonitorControl statisticsMonitor, FormattingLogger log, ReportDocument policy)
    {
        this.statisticsMonitor = Preconditions.checkNotNull(statisticsMonitor, "statisticsMonitor");
        this.log = Preconditions.checkNotNull(log, "log");
        this.policy = Preconditions.checkNotNull(policy, "policy");
    }

    /**
     * Returns s unchanged when its length is at most limit, and null becomes the empty string. For
     * example, a 12-char value with limit 10 logs "length is 12 chars and limit is 10 chars" and
     * is passed to Strings.truncate, while a 10-char value passes as is.
     */
    public String truncate(String callingMethodName, String argname, String s, int limit)
    {
        if(s == null)
        {
            s = "";
        }

        int n = s.length();
        if (n > limit)
        {
            this.log.logFormattedMessage("%s: %s exceeds limit and will be truncated; length is %d chars and limit is %d chars", callingMethodName, argname, n, limit);
            s = Strings.truncate(s, limit);
        }

        return s;
    }

    /**
     * With no args, messageFormat is returned as is and no % sequence is processed. Otherwise each
     * arg becomes its toString, a null arg becomes "", and an arg whose toString throws becomes
     * its class name. Every value reaches String.format as a String, so %s works but %d raises an
     * exception, which is logged with methodName and leaves null as the result.
     */
    public String format(String methodName, String argName, String messageFormat, Object... args)
    {
        String message = null;
        try
        {
            if(args == null || args.length == 0)
            {
                message = messageFormat;
            }
            else
            {
                Object[] preppedArgs = new Object[args.length];
                for(int i = 0; i < args.length; i++)
                {
                    try
                    {
                        preppedArgs[i] = args[i] == null ? "" : args[i].toString();
                    }
                    catch(Exception ex)
                    {
                        preppedArgs[i] = args[i] == null ? "" : args[i].getClass().getName();
                    }
                }				
                message = String.format(messageFormat, preppedArgs);
            }		
        }
        catch(Exception ex)
        {
            this.log.logFormattedError("%s failed: format \"%s\" was invalid: %s", methodName, (messageFormat == null ? "(null)" : messageFormat), (Strings.isNullOrEmpty(ex.getMessage()) ? "unknown reason" : ex.getMessage()));
        }

        return message;
    }

    /**
     * Logs methodName with the exception's message, or "unknown reason" if it has none, then
     * forwards both to the statistics monitor. Anything thrown here is swallowed. A null ex fails
     * at getMessage, so nothing is logged or forwarded.
     */
    public void handleInternalException(String methodName, Exception ex)
    {
        try
        {
            // tell the log about the issue
            String reason = (Strings.isNullOrEmpty(ex.getMessage()) ? "unknown reason" : ex.getMessage());
            this.log.logFormattedError("%s failed with an internal exception: %s", methodName, reason);			

            // Log the exception for the statistics as well
            if(this.statisticsMonitor != null)
            {
                this.statisticsMonitor.handleInternalException(methodName, ex);
            }		
        }
        catch(Exception ex1)
        {
            // ignore exceptions in this method
        }
    }

    /**
     * Checks whether the feature name is missing or longer than the configured limit.
     * @return true if the feature name is null, empty or too long; false otherwise or if no policy is set
     */
    public boolean isFeatureNameTooLong(String methodName, String featureName)
    {
        // Null or empty counts as too long and returns true without logging. The limit is the
        // featureNameLimit setting, 1000 by default.
        if (Strings.isNullOrEmpty(featureName))
            return true;
        if (this.policy == null)
        {
            return false;
        }

        int length = featureName.length();
        // Only a length strictly above the limit fails: at limit 1000, 1000 chars pass, while 1001
        // chars log an error and return true.
        int limit = this.policy.settings.featureNameLimit.getValue();
        if (length > limit)
        {
            this.log.logFormattedError("%s failed: feature name \"%s\" is too long; length is %d and limit is %d chars", methodName, featureName, length, limit);

            return true;
        }

        return false;
    }

    /**
     * Logs the blocking reason and returns true when blocked reports itself blocked at the current
     * Clock time. blocked must be non-null, since nothing here handles a null.
     */
    public boolean isBlocked(String methodName, String exchangeName, BlockingState blocked)
    {
        TimeSpan now = Clock.getNow();

        if (blocked.isBlockedAt(now))
        {
            String reason = blocked.describeReason();
            log.logFormattedMessage("%s failed: %s is blocked; %s", methodName, exchangeName, reason);

            return true;
        }

        return false;
    }

    /**
     * Logs and returns true for a null arg; otherwise the result comes from checkValid.
     */
    public boolean checkNotNull(String methodName, String argName, Object arg)
    {
        if (arg == null)
        {
            log.logFormattedError("%s failed: argument %s may not be null", methodName, argName);

            return true;
        }

        return checkValid(methodName, argName, arg);
    }

    public boolean checkNotNullString(String methodName, String argName, String arg)
    {
        if (arg == null)
        {
            log.logFormattedError("%s failed: argument %s may not be null", methodName, argName);
            return true;
        }
        if (checkValid(methodName, argName, arg))
        {
            return true;
        }

        return false;
    }

    /**
     * Returns false for every argument, so the not-null checks reduce to their null test.
     */
    public boolean checkValid(String methodName, String argName, Object arg)
    {
        return false;
    }

    /**
     * A null arg is logged only as null, not as empty. "" logs the empty-string error, and any
     * other string, whitespace included, passes.
     */
    public boolean checkNotEmpty(String methodName, String argName, String arg)
    {
        if (checkNotNullString(methodName, argName, arg))
        {
            return true;
        }
        if (arg.length() == 0)
        {
            log.logFormattedError("%s failed: argument %s may not be an empty string", methodName, argName);

            return true;
        }

        return false;
    }
}
