package com.google.android.datatransport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportScheduleCallback;

final class TransportImpl implements Transport {

  private final String b;

  private final Encoding c;

  private final Transformer d;

  private final TransportInternal e;

  private final TransportContext a;

  TransportImpl(
      TransportContext transportContext,
      String name,
      Encoding payloadEncoder,
      Transformer transformer,
      TransportInternal scheduler) {
    this.a = transportContext;
    this.b = name;
    this.c = payloadEncoder;
    this.d = transformer;
    this.e = scheduler;
  }

  TransportContext getTransportContext() {
    return a;
  }

  @Override
  public void schedule(Event event, final TransportScheduleCallback callback) {
    // Each call builds a new SendRequest from the fixed context, name, transformer and encoding,
    // plus the given event.
    e.send(
        SendRequest.builder()
            .setTransportContext(a)
            .setEvent(event)
            .setTransportName(b)
            .setTransformer(d)
            .setEncoding(c)
            .build(),
        callback);
  }

  @Override
  public void send(Event event) {
    // The callback does nothing, so the outcome of the send is discarded.
    schedule(event, callback -> {
    });
  }
}
