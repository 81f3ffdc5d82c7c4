package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.backends.CreationContextFactory_Factory;
import com.google.android.datatransport.runtime.backends.MetadataBackendRegistry_Factory;
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck;
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import com.google.android.datatransport.runtime.scheduling.DefaultScheduler_Factory;
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory;
import com.google.android.datatransport.runtime.scheduling.SchedulingModule_WorkSchedulerFactory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.Uploader_Factory;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.WorkInitializer_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStore;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_DbNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_SchemaVersionFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_StoreConfigFactory;
import com.google.android.datatransport.runtime.scheduling.persistence.SQLiteEventStore_Factory;
import com.google.android.datatransport.runtime.scheduling.persistence.SchemaManager_Factory;
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory;
import com.google.android.datatransport.runtime.time.TimeModule_UptimeClockFactory;

import javax.inject.Provider;

/**
 * Providers wrapped in DoubleCheck hand out one shared instance. The others create a new object on
 * each get().
 */
final class DaggerTransportRuntimeComponent extends TransportRuntimeComponent {

  // package name
  private Provider g;

  // schema manager
  private Provider f;

  // event store
  private Provider h;

  // uploader
  private Provider l;

  // context
  private Provider c;

  // work initializer
  private Provider m;

  // creation context factory
  private Provider d;

  // transport runtime
  private Provider n;

  // executor
  private Provider b;

  // metadata backend registry
  private Provider e;

  // work scheduler
  private Provider j;

  // default scheduler
  private Provider k;

  // scheduling config
  private Provider i;

  /**
   * Each call returns a fresh builder, and a context must be set on it before build().
   */
  public static TransportRuntimeComponent.Builder builder() {
    return new Builder();
  }
  
  /** Wires up the providers of the runtime graph. */
  private void initialize(final Context contextParam) {

    // Order matters: each field must be assigned before a later factory takes it as an argument,
    // or that factory would capture null.
    this.b = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());

    this.c = InstanceFactory.create(contextParam);

    this.d = CreationContextFactory_Factory.create(this.c,
        TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());

    this.e = DoubleCheck.provider(MetadataBackendRegistry_Factory.create(
        this.c, this.d));

    // This one is not memoized. It is only consumed by h, which is built once.
    this.f = SchemaManager_Factory.create(this.c,
        EventStoreModule_DbNameFactory.create(),
        EventStoreModule_SchemaVersionFactory.create());

    this.g = DoubleCheck
        .provider(EventStoreModule_PackageNameFactory.create(this.c));

    // h is memoized, so every consumer below and getEventStore() share one store.
    this.h = DoubleCheck.provider(SQLiteEventStore_Factory
        .create(TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create(),
            EventStoreModule_StoreConfigFactory.create(), this.f, this.g));

    this.i = SchedulingConfigModule_ConfigFactory
        .create(TimeModule_EventClockFactory.create());

    this.j = SchedulingModule_WorkSchedulerFactory
        .create(this.c, this.h, this.i,
            TimeModule_UptimeClockFactory.create());

    // h is passed for two parameters. Because it is memoized, both receive the same object.
    this.k = DefaultScheduler_Factory
        .create(this.b, this.e, this.j,
            this.h, this.h);

    this.l = Uploader_Factory
        .create(this.c, this.e, this.h,
            this.j, this.b, this.h,
            TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(),
            this.h);

    this.m = WorkInitializer_Factory
        .create(this.b, this.h, this.j, this.h);

    // n is memoized, so getTransportRuntime() always returns the same runtime.
    this.n = DoubleCheck.provider(TransportRuntime_Factory.create(
        TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(),
        this.k, this.l, this.m));
  }

  @Override
  EventStore getEventStore() {
    return (EventStore) this.h.get();
  }

  @Override
  TransportRuntime getTransportRuntime() {
    return (TransportRuntime) this.n.get();
  }

  /**
   * The constructor is private, so instances come only from Builder.build().
   */
  private DaggerTransportRuntimeComponent(final Context contextParam) {

    initialize(contextParam);

  }

  private static final class Builder implements TransportRuntimeComponent.Builder {
    private Context a;

    @Override
    public Builder setApplicationContext(final Context context) {
      // A null context is rejected here, when it is set, not later in build().
      this.a = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public TransportRuntimeComponent build() {
      // Calling build() without setApplicationContext() first throws.
      Preconditions.checkBuilderRequirement(a, Context.class);
      return new DaggerTransportRuntimeComponent(a);
    }
  }
}
