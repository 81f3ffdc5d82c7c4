package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;

import java.io.Closeable;
import java.io.IOException;

abstract class k_2 implements Closeable {
  abstract EventStore u();

  abstract TransportRuntime x();

  /**
   * Closes the associated EventStore.
   *
   * <p>Doesn't clean any static state from the runtime.
   */
  @Override
  public void close() throws IOException {
    // Only the store from u() is closed. Other objects the graph built are not released here.
    u().close();
  }

  interface a_2 {

    k_2 build();

    a_2 a(Context applicationContext);
  }
}
