/*
 * Wires the dependency graph for the transport runtime. builder() returns a Builder that requires
 * a non-null Context, and build() calls the private constructor, which runs initialize once to
 * create every provider. Providers wrapped in DoubleCheck.provider hand out one instance per
 * component, while unwrapped factories build a new object on each get(). getEventStore and
 * getTransportRuntime are the graph's two exits, and both are backed by memoized providers.
 */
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

final class DaggerTransportRuntimeComponent extends TransportRuntimeComponent {

  // package name
  private Provider packageNameProvider;

  // schema manager
  private Provider schemaManagerProvider;

  // event store
  private Provider eventStoreProvider;

  // uploader
  private Provider uploaderProvider;

  // context
  private Provider contextProvider;

  // work initializer
  private Provider workInitializerProvider;

  // creation context factory
  private Provider creationContextFactoryProvider;

  // transport runtime
  private Provider transportRuntimeProvider;

  // executor
  private Provider executorProvider;

  // metadata backend registry
  private Provider metadataBackendRegistryProvider;

  // work scheduler
  private Provider workSchedulerProvider;

  // default scheduler
  private Provider defaultSchedulerProvider;

  // scheduling config
  private Provider schedulingConfigProvider;

  /**
   * Callers see only the TransportRuntimeComponent.Builder interface, since the concrete Builder
   * is private.
   */
  public static TransportRuntimeComponent.Builder builder() {
    return new Builder();
  }
  
  /** Wires up the providers of the runtime graph. */
  private void initialize(final Context context) {

    // Providers are assigned in dependency order: each factory captures the provider fields as
    // they are when it is created, so moving a line above the ones it reads would pass null. The
    // executor is memoized and shared by scheduler, uploader and work initializer.
    this.executorProvider = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create());

    // InstanceFactory wraps the given context, so every consumer's get() yields that same Context
    // object.
    this.contextProvider = InstanceFactory.create(context);

    // Not memoized, but its only consumer here is the memoized registry below, which asks for it
    // when first built.
    this.creationContextFactoryProvider = CreationContextFactory_Factory.create(
        this.contextProvider,
        TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create());

    // Memoized, so DefaultScheduler and Uploader share one backend registry.
    this.metadataBackendRegistryProvider = DoubleCheck.provider(
        MetadataBackendRegistry_Factory.create(
            this.contextProvider, this.creationContextFactoryProvider));

    // This one is not memoized. It is only consumed by eventStoreProvider, which is built once.
    this.schemaManagerProvider = SchemaManager_Factory.create(this.contextProvider,
        EventStoreModule_DbNameFactory.create(),
        EventStoreModule_SchemaVersionFactory.create());

    // The package name is derived from the context once and reused by the event store.
    this.packageNameProvider = DoubleCheck
        .provider(EventStoreModule_PackageNameFactory.create(this.contextProvider));

    // eventStoreProvider is memoized, so every consumer below and getEventStore() share one store.
    this.eventStoreProvider = DoubleCheck.provider(SQLiteEventStore_Factory
        .create(TimeModule_EventClockFactory.create(),
            TimeModule_UptimeClockFactory.create(),
            EventStoreModule_StoreConfigFactory.create(), this.schemaManagerProvider,
            this.packageNameProvider));

    this.schedulingConfigProvider = SchedulingConfigModule_ConfigFactory
        .create(TimeModule_EventClockFactory.create());

    // Not wrapped in DoubleCheck, so each get() builds a new work scheduler. DefaultScheduler,
    // Uploader and WorkInitializer each receive their own instance, all backed by the one memoized
    // event store.
    this.workSchedulerProvider = SchedulingModule_WorkSchedulerFactory
        .create(this.contextProvider, this.eventStoreProvider, this.schedulingConfigProvider,
            TimeModule_UptimeClockFactory.create());

    // eventStoreProvider is passed for two parameters. Because it is memoized, both receive the
    // same object.
    this.defaultSchedulerProvider = DefaultScheduler_Factory
        .create(this.executorProvider, this.metadataBackendRegistryProvider,
            this.workSchedulerProvider, this.eventStoreProvider, this.eventStoreProvider);

    // Uploader takes the store for three parameters, plus the same executor and registry as
    // DefaultScheduler, so uploading and scheduling act on one set of stored events.
    this.uploaderProvider = Uploader_Factory
        .create(this.contextProvider, this.metadataBackendRegistryProvider, this.eventStoreProvider,
            this.workSchedulerProvider, this.executorProvider, this.eventStoreProvider,
            TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(),
            this.eventStoreProvider);

    this.workInitializerProvider = WorkInitializer_Factory
        .create(this.executorProvider, this.eventStoreProvider, this.workSchedulerProvider,
            this.eventStoreProvider);

    // transportRuntimeProvider is memoized, so getTransportRuntime() always returns the same
    // runtime.
    this.transportRuntimeProvider = DoubleCheck.provider(TransportRuntime_Factory.create(
        TimeModule_EventClockFactory.create(), TimeModule_UptimeClockFactory.create(),
        this.defaultSchedulerProvider, this.uploaderProvider, this.workInitializerProvider));
  }

  @Override
  EventStore getEventStore() {
    // The Provider fields are raw types, so get() returns Object and the result must be cast.
    return (EventStore) this.eventStoreProvider.get();
  }

  @Override
  TransportRuntime getTransportRuntime() {
    return (TransportRuntime) this.transportRuntimeProvider.get();
  }

  /**
   * The constructor is private, so instances come only from Builder.build().
   */
  private DaggerTransportRuntimeComponent(final Context context) {

    // Each constructed component runs initialize once, so two components never share their
    // memoized store or runtime.
    initialize(context);

  }

  private static final class Builder implements TransportRuntimeComponent.Builder {
    private Context applicationContext;

    @Override
    public Builder setApplicationContext(final Context context) {
      // A null context fails here, at set time, rather than later inside build().
      this.applicationContext = Preconditions.checkNotNull(context);
      return this;
    }

    @Override
    public TransportRuntimeComponent build() {
      // Calling build() without setApplicationContext() first throws.
      Preconditions.checkBuilderRequirement(applicationContext, Context.class);
      // Every build() call creates a fresh component with its own provider graph.
      return new DaggerTransportRuntimeComponent(applicationContext);
    }
  }
}
