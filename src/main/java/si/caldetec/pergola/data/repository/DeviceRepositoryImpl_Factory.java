/*
 * Supplies DeviceRepositoryImpl, whose only dependency is a CloudApi. get() resolves the stored
 * provider and hands the result to newInstance, which calls the constructor, so each get() yields
 * a new repository.
 */
package si.caldetec.pergola.data.repository;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.network.CloudApi;

public final class DeviceRepositoryImpl_Factory implements Factory<DeviceRepositoryImpl> {
  private final Provider<CloudApi> cloudApiProvider;

  public DeviceRepositoryImpl_Factory(Provider<CloudApi> cloudApiProvider) {
    this.cloudApiProvider = cloudApiProvider;
  }

  @Override
  public DeviceRepositoryImpl get() {
    return newInstance(cloudApiProvider.get());
  }

  public static DeviceRepositoryImpl_Factory create(Provider<CloudApi> cloudApiProvider) {
    return new DeviceRepositoryImpl_Factory(cloudApiProvider);
  }

  /**
   * Calls the constructor directly, for callers that already hold a CloudApi.
   */
  public static DeviceRepositoryImpl newInstance(CloudApi cloudApi) {
    return new DeviceRepositoryImpl(cloudApi);
  }
}
