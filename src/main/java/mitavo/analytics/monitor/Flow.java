/*
 * Records a path through named waypoints as transitions keyed by the ids of their two ends. Each
 * transition keeps a step count, a synced count and the total milliseconds spent on it. addStep
 * gives each new waypoint the next id after the highest one seen, and charges the time since the
 * previous step to the transition taken. copy, isSameAs and mergeFrom work on copies: mergeFrom
 * takes a copy back in, marks that copy's counts as synced on this flow and removes the copy's
 * goals.
 */
package mitavo.analytics.monitor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named path through waypoints: the transitions taken between them, with counts and times, and
 * the goals reached. A step with an empty name ends the path.
 */
class Flow {

    final String name;
    final Map<String, Transition> transitions = new HashMap<String, Transition>();
    /**
     * Goals waiting to be sent; isLocalOnly treats the flow as having data to upload while any
     * remain.
     */
    final List<StatisticsPayload> groups = new ArrayList<StatisticsPayload>();
    final Map<String, Endpoint> waypointsByName = new HashMap<String, Endpoint>();
    private final LimitSettings limits;
    /**
     * Waypoint of the previous step; null before the first step and after a step with an empty
     * name.
     */
    private Endpoint last;
    private TimeSpan lastStepAt;

    Flow(String name, TimeSpan start) {
        this(name, start, null);
    }

    /**
     * With limits, waypoint names are cut to MaxWaypointNameLength and no more than
     * MaxTransitionsInFlow transitions are kept.
     */
    Flow(String name, TimeSpan start, LimitSettings limits) {
        this.name = name;
        this.lastStepAt = start;
        this.limits = limits;
    }

    /**
     * Keys use waypoint ids, not names, and a null end becomes empty. From id 1 to id 2 gives
     * "1>2", a first step to id 1 gives ">1", and an ending step from id 2 gives "2>".
     */
    static String transitionKey(Endpoint from, Endpoint to) {
        return (from == null ? "" : Integer.toString(from.port)) + ">" + (to == null ? "" : Integer.toString(to.port));
    }

    void addStep(String step, TimeSpan now) {
        Endpoint to = null;
        if (!Strings.isNullOrEmpty(step)) {
            String waypoint = limits == null ? step : Strings.truncate(step, limits.waypointNameLimit.getValue());
            to = waypointsByName.get(waypoint);
            if (to == null) {
                // A new waypoint gets the highest existing id plus one, so the first is 1 and the
                // next is 2.
                int id = 0;
                for (Endpoint e : waypointsByName.values()) {
                    id = Math.max(id, e.port);
                }
                to = new Endpoint(waypoint, id + 1);
                waypointsByName.put(waypoint, to);
            }
        } else if (last == null) {
            return;
        }
        String key = transitionKey(last, to);
        Transition transition = transitions.get(key);
        if (transition == null) {
            // At the limit only new transitions are refused. The whole step is dropped and last
            // and lastStepAt stay unchanged, so the next recorded step's time also covers this
            // one.
            if (limits != null && transitions.size() >= limits.transitionLimit.getValue()) {
                return;
            }
            transition = new Transition(last, to, 0, 0, 0);
            transitions.put(key, transition);
        }
        transition.count++;
        // Steps at 1000 ms and 1500 ms add 500 to this transition's time.
        transition.time += now.subtract(lastStepAt).getMillis();
        last = to;
        lastStepAt = now;
    }

    /**
     * True when nothing is left to upload: every transition is synced and no goal is waiting.
     */
    boolean isLocalOnly() {
        for (Transition t : transitions.values()) {
            if (t.count > t.sync) {
                return false;
            }
        }
        return groups.isEmpty();
    }

    Flow copy() {
        // The copy's start is this flow's lastStepAt. Its transitions are new objects, but the
        // goal list and the waypoint map hold the same entries.
        Flow result = new Flow(name, lastStepAt, limits);
        for (Map.Entry<String, Transition> e : transitions.entrySet()) {
            Transition t = e.getValue();
            result.transitions.put(e.getKey(), new Transition(t.from, t.to, t.count, t.sync, t.time));
        }
        result.groups.addAll(groups);
        result.waypointsByName.putAll(waypointsByName);
        result.last = last;
        return result;
    }

    boolean isSameAs(Flow other) {
        // Goals are compared only by how many there are, and waypoints and the last step are not
        // compared.
        if (other == null || !name.equals(other.name) || transitions.size() != other.transitions.size() || groups.size() != other.groups.size()) {
            return false;
        }
        for (Map.Entry<String, Transition> e : transitions.entrySet()) {
            Transition t = other.transitions.get(e.getKey());
            if (t == null || t.count != e.getValue().count || t.sync != e.getValue().sync || t.time != e.getValue().time) {
                return false;
            }
        }
        return true;
    }

    /**
     * previous holds what was uploaded: its transition counts become synced, and its goals are
     * dropped.
     */
    void mergeFrom(Flow previous) {
        for (Map.Entry<String, Transition> e : previous.transitions.entrySet()) {
            Transition t = transitions.get(e.getKey());
            if (t != null) {
                // sync is set to the count the copy held, not to the live count, so steps taken
                // after the copy was made still count as unsent.
                t.sync = e.getValue().count;
            }
        }
        groups.removeAll(previous.groups);
    }
}
