/*
 * Stand-in for Forge's IEventBus: typed listeners with priorities, posted events.
 */
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** The event type is the listener's parameter type, found as Forge finds it. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType, Consumer<T> consumer);

    /** Returns whether the event ended cancelled. */
    boolean post(Event event);
}
