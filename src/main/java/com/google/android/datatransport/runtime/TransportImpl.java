/*
 * Represents one named transport bound to a fixed context, encoding and transformer. schedule
 * wraps each event with those values into a SendRequest and passes it, together with the caller's
 * callback, to TransportInternal, while send reuses schedule.
 */
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.Transport;
import com.google.android.datatransport.TransportScheduleCallback;

final class TransportImpl implements Transport {

  private final String name;

  private final Encoding payloadEncoding;

  private final Transformer transformer;

  private final TransportInternal transportInternal;

  private final TransportContext transportContext;

  TransportImpl(
      TransportContext transportContext,
      String name,
      Encoding payloadEncoding,
      Transformer transformer,
      TransportInternal transportInternal) {
    this.transportContext = transportContext;
    this.name = name;
    this.payloadEncoding = payloadEncoding;
    this.transformer = transformer;
    this.transportInternal = transportInternal;
  }

  TransportContext getTransportContext() {
    return transportContext;
  }

  @Override
  public void schedule(Event event, final TransportScheduleCallback callback) {
    // A new SendRequest is built per event, while the context, name, transformer and encoding come
    // from the fields fixed at construction.
    transportInternal.send(
        SendRequest.builder()
            .setTransportContext(transportContext)
            .setEvent(event)
            .setTransportName(name)
            .setTransformer(transformer)
            .setEncoding(payloadEncoding)
            .build(),
        callback);
  }

  @Override
  public void send(Event event) {
    // The empty callback discards the outcome, so a failure exception reported by the send is
    // ignored by callers of send.
    schedule(event, exception -> {
    });
  }
}
