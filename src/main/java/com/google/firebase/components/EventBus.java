/*
 * Routes each published event to the handlers subscribed for exactly its type class, running each
 * handler on the executor it was subscribed with. Subscribers that give no executor get the one
 * passed to the constructor. Events published before flushPendingEvents are queued; the flush
 * replays them in order, and from then on publish delivers immediately. The handler map and the
 * queue are guarded by the instance lock, while handlers are dispatched outside it.
 */
package com.google.firebase.components;

import androidx.annotation.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Broker that delivers published events to their interested subscribers.
 */
class EventBus implements Subscriber, Publisher {
  /**
   * Executor used by the subscribe overload that takes none.
   */
  private final Executor executor;

  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlersByType = new HashMap<>();

  // Holds events published before the flush; set to null once they have been flushed.
  @GuardedBy("this")
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  EventBus(Executor executor) {
    this.executor = executor;
  }

  @Override
  public void publish(final Event<?> event) {
    Preconditions.checkNotNull(event);

    synchronized (this) {
      // While the queue still exists, the event is only stored; delivery waits for
      // flushPendingEvents.
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }

    // The entry set belongs to a ConcurrentHashMap, so subscribing or unsubscribing while this
    // loop runs does not throw ConcurrentModificationException.
    for (final Map.Entry<EventHandler<Object>, Executor> entry : getSubscribersFor(event)) {
      entry.getValue().execute(() -> entry.getKey().handle(event));
    }
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    if (!handlersByType.containsKey(type)) {
      handlersByType.put(type, new ConcurrentHashMap<>());
    }

    // Subscribing the same handler again replaces its executor instead of adding a second entry.
    handlersByType.get(type).put((EventHandler<Object>)(EventHandler<?>) handler, executor);
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, executor, handler);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (!handlersByType.containsKey(type)) {
      return;
    }

    ConcurrentHashMap<EventHandler<Object>, Executor> handlers = handlersByType.get(type);
    handlers.remove(handler);
    // Empty maps are dropped, so later publishes of this type get the empty set from
    // getSubscribersFor.
    if (handlers.isEmpty()) {
      handlersByType.remove(type);
    }
  }

  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getSubscribersFor(Event<?> event) {
    // Only the exact event type is looked up; handlers subscribed to a supertype are not found.
    Map<EventHandler<Object>, Executor> handlers = handlersByType.get(event.getType());
    return handlers == null
        ? Collections.<Map.Entry<EventHandler<Object>, Executor>>emptySet()
        : handlers.entrySet();
  }

  void flushPendingEvents() {
    Queue<Event<?>> events = null;
    synchronized (this) {
      // Taking the queue and nulling the field under the lock makes a second flush do nothing.
      // Because the field is already null, the replayed publish calls deliver instead of queuing
      // again.
      if (pendingEvents != null) {
        events = pendingEvents;
        this.pendingEvents = null;
      }
    }
    if (events != null) {
      for (Event<?> event : events) {
        publish(event);
      }
    }
  }
}
