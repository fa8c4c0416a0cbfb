/*
 * Supplies CloudEntityTransport objects to Dagger's dependency graph from a CloudApi and a
 * CloudStreamClient. The providers are stored at construction and read only inside get(), which
 * resolves them in that order and passes them to newInstance.
 */
package si.caldetec.pergola.transport;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.network.CloudApi;
import si.caldetec.pergola.network.realtime.CloudStreamClient;

public final class CloudEntityTransport_Factory implements Factory<CloudEntityTransport> {
  private final Provider<CloudApi> cloudApiProvider;

  private final Provider<CloudStreamClient> streamClientProvider;

  public CloudEntityTransport_Factory(Provider<CloudApi> cloudApiProvider,
      Provider<CloudStreamClient> streamClientProvider) {
    this.cloudApiProvider = cloudApiProvider;
    this.streamClientProvider = streamClientProvider;
  }

  @Override
  public CloudEntityTransport get() {
    // Both providers are resolved on each call, so every get() produces a separate transport.
    return newInstance(cloudApiProvider.get(), streamClientProvider.get());
  }

  public static CloudEntityTransport_Factory create(Provider<CloudApi> cloudApiProvider,
      Provider<CloudStreamClient> streamClientProvider) {
    return new CloudEntityTransport_Factory(cloudApiProvider, streamClientProvider);
  }

  public static CloudEntityTransport newInstance(CloudApi cloudApi, CloudStreamClient streamClient) {
    return new CloudEntityTransport(cloudApi, streamClient);
  }
}
