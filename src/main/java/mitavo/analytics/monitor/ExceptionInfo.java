/*
 * Builds exception records whose text fields are cut to the limits in LimitSettings, and compares
 * them field by field. fromException walks a throwable's cause chain from the outermost exception
 * inward, then builds the records from the innermost outward, so each outer record holds the
 * record below it as innerException. create builds a single record from raw strings, with no inner
 * exception.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.List;

/**
 * One tracked exception with its inner exceptions. The timestamp is the time since the session
 * started, and source is the caller's context text.
 */
class ExceptionInfo {

    final TimeSpan timestamp;
    final String source;
    final String typeName;
    final String message;
    final String stackTrace;
    final ExceptionInfo innerException;

    ExceptionInfo(TimeSpan timestamp, String source, String type, String message, String stackTrace, ExceptionInfo inner) {
        this.timestamp = timestamp;
        this.source = source;
        this.typeName = type;
        this.message = message;
        this.stackTrace = stackTrace;
        this.innerException = inner;
    }

    /**
     * Context, message and stack trace are cut to MaxExceptionExtraInfo, MaxExceptionMessage and
     * MaxExceptionStackTrace.
     */
    static ExceptionInfo create(TimeSpan sinceStart, String area, String source, String message, String stackTrace, LimitSettings limits) {
        // area is stored as typeName and source as the source text. Only source, message and stack
        // trace are cut; area keeps its full length.
        return new ExceptionInfo(sinceStart, cut(source, limits.extraInfoLimit), area, cut(message, limits.exceptionMessageLimit),
                cut(stackTrace, limits.stackTraceLimit), null);
    }

    /**
     * The throwable and its causes, at most MaxNestedExceptions levels, become nested infos; only
     * the outermost carries the context.
     */
    static ExceptionInfo fromException(TimeSpan sinceStart, Throwable throwable, String context, LimitSettings limits, ILogAnalyticsMonitor log) {
        // At least one level is kept even when the limit is zero or negative.
        int maxLevels = Math.max(1, limits.nestedExceptionLimit.getValue());
        List<Throwable> chain = new ArrayList<Throwable>();
        // The contains check ends the walk on a cause cycle, such as an exception that is its own
        // cause.
        for (Throwable t = throwable; t != null && !chain.contains(t); t = t.getCause()) {
            // With a limit of 2 and a chain A, B, C, only A and B are kept; the message is logged
            // once and C is dropped.
            if (chain.size() == maxLevels) {
                log.logMessage(String.format("Only %d nested exceptions are tracked", maxLevels));
                break;
            }
            chain.add(t);
        }
        ExceptionInfo result = null;
        // Index 0 is the throwable passed in. It is built last, wraps all the others, and is the
        // only record that gets the context.
        for (int i = chain.size() - 1; i >= 0; i--) {
            Throwable t = chain.get(i);
            StringBuilder stack = new StringBuilder();
            for (StackTraceElement frame : t.getStackTrace()) {
                stack.append("at ").append(frame).append('\n');
            }
            result = new ExceptionInfo(sinceStart, cut(i == 0 ? context : null, limits.extraInfoLimit), t.getClass().getName(),
                    cut(t.getMessage(), limits.exceptionMessageLimit), cut(stack.toString(), limits.stackTraceLimit), result);
        }
        return result;
    }

    boolean isSameAs(ExceptionInfo other) {
        // The comparison recurses down the inner chain, so two records match only when their
        // chains have the same depth and equal fields at every level.
        return other != null && timestamp.equals(other.timestamp) && same(source, other.source) && same(typeName, other.typeName)
                && same(message, other.message) && same(stackTrace, other.stackTrace)
                && (innerException == null ? other.innerException == null : innerException.isSameAs(other.innerException));
    }

    /**
     * Null stays null, so a missing message or context is not turned into empty text.
     */
    private static String cut(String value, SettingValue<Integer> limit) {
        return value == null ? null : Strings.truncate(value, limit.getValue());
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
