// Stand-in for Fabric API's Event: listeners in registration order and one invoker that calls them all.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private static int registered;
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> invokerOf) {
        this.invoker = invokerOf.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
        // Fabric's Event keeps no count across events.
        registered++;
    }

    /** How many listeners all events have had registered so far. */
    public static int registered() {
        return registered;
    }

    public T invoker() {
        return invoker;
    }
}
