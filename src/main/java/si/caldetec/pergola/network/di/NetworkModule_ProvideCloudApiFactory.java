/*
 * Turns a Retrofit instance into a CloudApi for Dagger. get() resolves the Retrofit provider and
 * passes it through the static provideCloudApi to NetworkModule.INSTANCE.provideCloudApi.
 */
package si.caldetec.pergola.network.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import retrofit2.Retrofit;

import si.caldetec.pergola.network.CloudApi;

public final class NetworkModule_ProvideCloudApiFactory implements Factory<CloudApi> {
  private final Provider<Retrofit> retrofitProvider;

  public NetworkModule_ProvideCloudApiFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public CloudApi get() {
    return provideCloudApi(retrofitProvider.get());
  }

  public static NetworkModule_ProvideCloudApiFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new NetworkModule_ProvideCloudApiFactory(retrofitProvider);
  }

  public static CloudApi provideCloudApi(Retrofit retrofit) {
    // checkNotNullFromProvides rejects a null result with a NullPointerException, so callers never
    // receive a null CloudApi.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideCloudApi(retrofit));
  }
}
