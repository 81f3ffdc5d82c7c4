package com.google.android.datatransport.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.PersistedEvent;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeGraphTest {

  private static final Encoding PROTO = Encoding.of("proto");

  private TransportRuntimeComponent graph;

  @Before
  public void buildGraph() {
    graph = DaggerTransportRuntimeComponent.builder()
        .setApplicationContext(RuntimeEnvironment.getApplication())
        .build();
  }

  @After
  public void closeGraph() throws Exception {
    graph.close();
  }

  private static TransportContext context(String backend) {
    return TransportContext.builder().setBackendName(backend).setPriority(Priority.DEFAULT).build();
  }

  private TransportImpl transport(TransportContext context) {
    return new TransportImpl(context, "wpp-log", PROTO,
        s -> s.toString().getBytes(StandardCharsets.UTF_8), graph.getTransportRuntime());
  }

  /** Schedules one event and returns what the runtime's executor hands the callback. */
  private Exception schedule(TransportContext context) throws InterruptedException {
    CountDownLatch done = new CountDownLatch(1);
    AtomicReference<Exception> result = new AtomicReference<>();
    transport(context).schedule(Event.ofData("hello"), e -> {
      result.set(e);
      done.countDown();
    });
    assertTrue("callback within 10 s", done.await(10, TimeUnit.SECONDS));
    return result.get();
  }

  @Test
  public void graphSharesOneRuntimeAndOneStore() {
    assertSame(graph.getTransportRuntime(), graph.getTransportRuntime());
    EventStore store = graph.getEventStore();
    assertSame(store, graph.getEventStore());
  }

  @Test
  public void closeKeepsStoredEventsAndStoreReopens() throws Exception {
    TransportContext context = context("cct");
    assertNull(schedule(context));
    graph.close();
    assertTrue(graph.getEventStore().hasPendingEventsFor(context));
  }

  @Test
  public void builderRejectsNullContextAndMissingContext() {
    assertThrows(NullPointerException.class,
        () -> DaggerTransportRuntimeComponent.builder().setApplicationContext(null));
    assertThrows(IllegalStateException.class,
        () -> DaggerTransportRuntimeComponent.builder().build());
  }

  @Test
  public void scheduleStoresThePendingEvent() throws Exception {
    TransportContext context = context("cct");
    assertNull(schedule(context));
    PersistedEvent stored = graph.getEventStore().loadBatch(context).iterator().next();
    assertEquals("wpp-log", stored.getEvent().getTransportName());
    assertEquals(PROTO, stored.getEvent().getEncodedPayload().getEncoding());
  }

  @Test
  public void scheduleToUnregisteredBackendFailsAndStoresNothing() throws Exception {
    TransportContext context = context("nowhere");
    Exception error = schedule(context);
    assertTrue(error instanceof IllegalArgumentException);
    assertEquals("Transport backend 'nowhere' is not registered", error.getMessage());
    assertFalse(graph.getEventStore().hasPendingEventsFor(context));
  }

  @Test
  public void sendStoresTheEventWithoutCallback() throws Exception {
    TransportContext context = context("cct");
    transport(context).send(Event.ofData("hello"));
    boolean stored = false;
    for (int n = 0; n < 100 && !stored; n++) {
      stored = graph.getEventStore().hasPendingEventsFor(context);
      if (!stored) Thread.sleep(50);
    }
    assertTrue(stored);
    assertEquals("wpp-log", graph.getEventStore().loadBatch(context).iterator().next().getEvent().getTransportName());
  }
}
