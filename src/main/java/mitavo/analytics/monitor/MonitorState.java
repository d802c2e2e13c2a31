package mitavo.analytics.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Represents a single monitor session state.
 */
class MonitorState implements Serializable {

    /**
     * A fixed value keeps serialized states readable while the fields stay compatible.
     */
    private static final long serialVersionUID = -88092560732926123L;

    /**
     * The session count for this monitor state.
     */
    int sessionCount;

    /**
     * The version of the product the monitor state is for
     * 
     */
    Version version;

    /**
     * The features of the monitor state
     */
    final Map<String, FeatureCounter> features;

    /**
     * The flows for the monitor state and session
     */
    final Map<String, Flow> counters;

    /**
     * The local entries added to the monitor state
     */
    final List<ExceptionInfo> entries;

    /**
     * The local file records.
     */
    final List<FeatureRecord> records;

    /**
     * A time-stamp reflecting when this session was started
     */
    TimeSpan startTime;

    /**
     * The config values
     */
    InstallationSettings config;

    /**
     * A time-stamp reflecting when this session was ended
     */
    TimeSpan endTime;

    /**
     * A session ID for the monitor state and session
     */
    final UUID sessionId;

    /**
     * The exception information to track for the monitor state and session
     */
    ExceptionTracker exceptions;

    /**
     * A flag indicating if this instance has been merged with a previous state.
     */
    boolean merged;

    /**
     * A flag indicating if this has been closed. Object should be treated as immutable after this flag set to <code>true</code>
     */
    boolean ended;

    /**
     * Start and end times begin at TimeSpan.ZERO and every collection starts empty. sessionCount
     * is 0, and merged and ended are false.
     */
    public MonitorState(UUID sessionId, InstallationSettings config, Version version)
    {
        this.version = version;

        this.config = config;

        this.sessionId = sessionId;
        this.features = new HashMap<String, FeatureCounter>();
        this.counters = new HashMap<String, Flow>();
        this.entries = new ArrayList<ExceptionInfo>();
        this.records = new ArrayList<FeatureRecord>();
        this.exceptions = new ExceptionTracker();
        this.startTime = TimeSpan.ZERO;
        this.endTime = TimeSpan.ZERO;
    }

    /**
     * Config, features, counters and exceptions are copied. Entries, records and version are the
     * same objects as in this state.
     */
    public MonitorState copy()
    {
        MonitorState state = new MonitorState(this.sessionId, this.config.copy(), this.version);

        state.sessionCount = this.sessionCount;

        state.startTime = this.startTime;
        state.endTime = this.endTime;

        state.merged = this.merged;
        state.ended = this.ended;

        for(String keyName : this.features.keySet())
        {
            state.features.put(keyName, this.features.get(keyName).copy());
        }

        for(String keyName : this.counters.keySet())
        {
            state.counters.put(keyName, this.counters.get(keyName).copy());
        }

        for(ExceptionInfo info : this.entries)
        {
            state.entries.add(info);
        }

        for(FeatureRecord record : this.records)
        {
            state.records.add(record);
        }

        state.exceptions = this.exceptions.copy();

        return state;
    }

    /**
     * previous holds what was already uploaded. Matching entries, records and exception ids are
     * removed here, and features and counters are updated. Keys found only in previous are
     * ignored.
     */
    public void mergeFrom(MonitorState previous)
    {
        this.merged = true;

        //removal of uploaded exceptions
        for(ExceptionInfo e : previous.entries)
        {
            // Removal goes by equals, one occurrence per entry in previous.
            this.entries.remove(e);
        }

        //removal of uploaded records
        for(FeatureRecord r : previous.records)
        {
            this.records.remove(r);
        }


        for(String key : previous.features.keySet())
        {
            FeatureCounter memCounter = this.features.get(key);
            if(memCounter != null)
            {
                // synced is replaced by the hit count from previous, not added to it.
                memCounter.synced = previous.features.get(key).hits;
            }
        }

        for(String key : previous.counters.keySet())
        {
            Flow memFlow = this.counters.get(key);

            if(memFlow != null)
            {
                memFlow.mergeFrom(previous.counters.get(key));
            }
        }

        // remove exceptions that are already uploaded 
        this.exceptions.removeExceptionsFrom(previous.exceptions);

        this.config.updateFrom(previous.config);
    }

    /**
     * Copying the config keeps later changes to the shared settings object out of this ended
     * state.
     */
    void close()
    {
        // make the config read only 
        this.config = this.config.copy();

        // mark the state as completed
        this.ended = true;
    }

    /**
     * merged, counters' size and exceptions take no part in the comparison. Entries and records
     * are compared in order.
     */
    public boolean isSameAs(MonitorState other)
    {
        boolean result = false;

        if (other != null && this.sessionId.equals(other.sessionId) &&
                sessionCount == other.sessionCount && this.startTime.equals(other.startTime) &&
                this.endTime.equals(other.endTime) && ended == other.ended && config.matches(other.config) && 
                this.features.size() == other.features.size() &&
                this.records.size() == other.records.size() && this.entries.size() == other.entries.size() && this.version.equalsVersion(other.version))
        {		
            for(String key : this.features.keySet())
            {
                if(!other.features.containsKey(key) || !this.features.get(key).sameAs(other.features.get(key)))
                {
                    return result;
                }
            }

            for(String key : this.counters.keySet())
            {
                if(!other.counters.containsKey(key) || !this.counters.get(key).isSameAs(other.counters.get(key)))
                {
                    return result;
                }
            }

            // The sizes were checked above, so indexing into other stays in range.
            for(int i = 0; i < this.entries.size(); i++)
            {
                if(!this.entries.get(i).isSameAs(other.entries.get(i)))
                {
                    return result;
                }
            }

            for(int i = 0; i < this.records.size(); i++)
            {
                if(!this.records.get(i).matches(other.records.get(i)))
                {
                    return result;
                }
            }				

            result = true;
        }

        return result;
    }

}
