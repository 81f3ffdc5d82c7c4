package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

abstract class TransportRuntimeComponent implements Closeable {
  abstract EventStore getEventStore();

  abstract TransportRuntime getTransportRuntime();

  /**
   * Closes the associated EventStore.
   *
   * <p>Doesn't clean any static state from the runtime.
   */
  @Override
  public void close() throws IOException {
    // Only the store from getEventStore() is closed. Other objects the graph built are not
    // released here.
    getEventStore().close();
  }

  interface Builder {

    TransportRuntimeComponent build();

    Builder setApplicationContext(Context applicationContext);
  }
}
