/*
 * Keeps an ordered list of monitor sessions plus a pointer to the one in progress. startNewState
 * appends a fresh session and makes it current, and finishCurrentState closes it and clears the
 * pointer. copy snapshots the history by deep-copying only the current session, and mergeFrom
 * later reconciles this history with such a snapshot.
 */
package mitavo.analytics.monitor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

class StateHistory implements Serializable{

    private static final long serialVersionUID = 8430960326423408043L;

    /**
     * Random for each new history. copy carries it over, and mergeFrom acts only on a history that
     * shares it.
     */
    private UUID instanceId = UUID.randomUUID();

    /**
     * The current state
     */
    MonitorState currentState;

    /**
     * Revision of the history
     */
    int revision = 0;

    /**
     * List of monitor states
     */
    final List<MonitorState> states = new ArrayList<MonitorState>();


    /**
     * Initializes a new instance of StateHistory class
     */
    public StateHistory()
    {
    }

    /**
     * Searches the list in order and returns the first session with an equal id, or null if none
     * matches. A null sessionId throws.
     */
    public MonitorState findState(UUID sessionId)
    {
        for(MonitorState state : this.states)
        {
            if(sessionId.equals(state.sessionId))
            {
                return state;
            }
        }

        return null;
    }

    /**
     * Past sessions are shared by reference. The current one is deep-copied, keeps its place in
     * the list and becomes the copy's current state. With no current state, every session is
     * shared.
     */
    public StateHistory copy()
    {
        StateHistory result = new StateHistory();

        result.revision = this.revision;
        result.instanceId = this.instanceId;

        for(MonitorState state : this.states)
        {
            if(state != this.currentState)
            {
                result.states.add(state);
                continue;
            }

            MonitorState state2 = result.currentState = state.copy();
            result.states.add(state2);
        }

        return result;
    }

    /**
     * Replaces currentState without closing the previous one, which stays in states.
     */
    public void startNewState(InstallationSettings config, Version version)
    {
        TimeSpan now = Clock.getNow();

        UUID sessionId;
        sessionId = UUID.randomUUID();		

        // create new state
        this.currentState = new MonitorState(sessionId, config, version);
        this.currentState.startTime = now;
        this.currentState.endTime = TimeSpan.ZERO;

        this.states.add(this.currentState);
    }

    /**
     * Each of other's sessions that is found here by id is dropped if it was not other's current
     * session, or merged into if it was. Sessions unknown here are ignored.
     */
    public void mergeFrom(StateHistory other)
    {
        if(other == null || other.instanceId != this.instanceId)
        {
            return;
        }

        for(MonitorState otherState : other.states)
        {
            MonitorState thisState = this.findState(otherState.sessionId);
            if (thisState != null)
            {
                if (otherState != other.currentState)
                {
                    this.states.remove(thisState);
                }
                else
                {
                    thisState.mergeFrom(otherState);
                }
            }
        }

    }

    /**
     * With no current state, only the null assignment happens.
     */
    public void finishCurrentState()
    {
        if(this.currentState != null)
        {
            this.currentState.close();
        }
        this.currentState = null;
    }

    /**
     * Two histories match when their current states are both null or match each other, and their
     * session lists have equal length and match pairwise in order.
     */
    public boolean isSameAs(StateHistory other)
    {
        boolean compatibleCurrentState = false;
        if(other != null && ((this.currentState == null && other.currentState == null) || (this.currentState != null  && other.currentState != null && this.currentState.isSameAs(other.currentState))))
        {
            compatibleCurrentState = true;
        }

        if(other != null && compatibleCurrentState && this.states != null && other.states != null && this.states.size() == other.states.size())
        {		
            for(int i=0;i< this.states.size();i++)
            {
                if(!this.states.get(i).isSameAs(other.states.get(i)))
                {
                    return false;
                }
            }

            return true;
        }
        else
        {
            return false;
        }		

    }

    @Override
    public boolean equals(Object obj)
    {
        if(obj instanceof StateHistory)
        {
            return this.isSameAs((StateHistory)obj);
        }
        else
        {
            return false;
        }
    }	
}
