// Stand-in for androidx.lifecycle.LifecycleRegistry (lifecycle-runtime, served only as an AAR):
// the lifecycle an activity owns, moving its observers through the states as the activity
// reports its events.
package androidx.lifecycle;

import androidx.arch.core.internal.FastSafeIterableMap;

import java.util.Iterator;
import java.util.Map;

/**
 * Holds the owner's current state and brings every observer to it, one event at a time: up in
 * the order the observers were added, down in the reverse order. An observer added late is
 * brought up from INITIALIZED at once.
 */
public class LifecycleRegistry extends Lifecycle {
    private final FastSafeIterableMap<LifecycleObserver, ObserverWithState> observers = new FastSafeIterableMap<>();
    /**
     * Held strongly; the library keeps only a weak reference to the owner.
     */
    private final LifecycleOwner owner;
    private State state = State.INITIALIZED;

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    @Override
    public void addObserver(LifecycleObserver observer) {
        ObserverWithState entry = new ObserverWithState(observer, state == State.DESTROYED ? State.DESTROYED : State.INITIALIZED);
        if (observers.putIfAbsent(observer, entry) != null) {
            return;
        }
        // The observer may remove itself while it is being brought up.
        while (entry.state.compareTo(state) < 0 && observers.contains(observer)) {
            entry.dispatch(owner, upEvent(entry.state));
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /**
     * Moves to the state the event leads to and tells every observer.
     */
    public void handleLifecycleEvent(Event event) {
        // No main-thread or re-entrancy check here, unlike the library, which also throws on
        // INITIALIZED to DESTROYED and drops every observer once DESTROYED.
        state = event.getTargetState();
        Iterator<Map.Entry<LifecycleObserver, ObserverWithState>> down = observers.descendingIterator();
        while (down.hasNext()) {
            Map.Entry<LifecycleObserver, ObserverWithState> next = down.next();
            while (next.getValue().state.compareTo(state) > 0 && observers.contains(next.getKey())) {
                Event downEvent = Event.downFrom(next.getValue().state);
                if (downEvent == null) {
                    throw new IllegalStateException("no event down from " + next.getValue().state);
                }
                next.getValue().dispatch(owner, downEvent);
            }
        }
        Iterator<Map.Entry<LifecycleObserver, ObserverWithState>> up = observers.iteratorWithAdditions();
        while (up.hasNext()) {
            Map.Entry<LifecycleObserver, ObserverWithState> next = up.next();
            while (next.getValue().state.compareTo(state) < 0 && observers.contains(next.getKey())) {
                next.getValue().dispatch(owner, upEvent(next.getValue().state));
            }
        }
    }

    private static Event upEvent(State from) {
        Event event = Event.upFrom(from);
        if (event == null) {
            throw new IllegalStateException("no event up from " + from);
        }
        return event;
    }

    /** One observer, adapted to an event observer, with the state it has been brought to. */
    private static final class ObserverWithState {
        State state;
        final LifecycleEventObserver observer;

        ObserverWithState(LifecycleObserver observer, State initialState) {
            this.observer = Lifecycling.lifecycleEventObserver(observer);
            this.state = initialState;
        }

        void dispatch(LifecycleOwner owner, Event event) {
            State newState = event.getTargetState();
            if (newState.compareTo(state) < 0) {
                state = newState;
            }
            observer.onStateChanged(owner, event);
            state = newState;
        }
    }
}
