/*
 * Builds AppUpdateRepositoryImpl from a Context and a CloudApi. Both providers stay unresolved
 * until get(), which reads the Context first and the CloudApi second. It then passes both to
 * newInstance, which constructs the repository directly.
 */
package si.caldetec.pergola.data.repository;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.network.CloudApi;

public final class AppUpdateRepositoryImpl_Factory implements Factory<AppUpdateRepositoryImpl> {
  private final Provider<Context> contextProvider;

  private final Provider<CloudApi> cloudApiProvider;

  public AppUpdateRepositoryImpl_Factory(Provider<Context> contextProvider,
      Provider<CloudApi> cloudApiProvider) {
    this.contextProvider = contextProvider;
    this.cloudApiProvider = cloudApiProvider;
  }

  @Override
  public AppUpdateRepositoryImpl get() {
    // Values are fetched again on every call, so this factory shares nothing between the
    // repositories it builds.
    return newInstance(contextProvider.get(), cloudApiProvider.get());
  }

  public static AppUpdateRepositoryImpl_Factory create(Provider<Context> contextProvider,
      Provider<CloudApi> cloudApiProvider) {
    return new AppUpdateRepositoryImpl_Factory(contextProvider, cloudApiProvider);
  }

  public static AppUpdateRepositoryImpl newInstance(Context context, CloudApi cloudApi) {
    return new AppUpdateRepositoryImpl(context, cloudApi);
  }
}
