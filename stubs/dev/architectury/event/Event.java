// Stand-in for Architectury's Event: listeners kept in registration order, reached through one invoker.
package dev.architectury.event;

public interface Event<T> {
    /** Calls every listener in registration order (for EventResult events: up to the first interrupt). */
    T invoker();

    /**
     * There is no unregister or clearListeners, unlike Architectury's Event.
     */
    void register(T listener);
}
