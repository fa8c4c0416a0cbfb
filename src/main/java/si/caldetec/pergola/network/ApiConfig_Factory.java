/*
 * Supplies ApiConfig instances to Dagger. The factory keeps a SettingsRepository provider, and
 * each get() resolves it and hands the repository to newInstance, which calls the ApiConfig
 * constructor. create only stores the provider.
 */
package si.caldetec.pergola.network;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.SettingsRepository;

public final class ApiConfig_Factory implements Factory<ApiConfig> {
  private final Provider<SettingsRepository> settingsProvider;

  public ApiConfig_Factory(Provider<SettingsRepository> settingsProvider) {
    this.settingsProvider = settingsProvider;
  }

  @Override
  public ApiConfig get() {
    return newInstance(settingsProvider.get());
  }

  public static ApiConfig_Factory create(Provider<SettingsRepository> settingsProvider) {
    return new ApiConfig_Factory(settingsProvider);
  }

  public static ApiConfig newInstance(SettingsRepository settings) {
    return new ApiConfig(settings);
  }
}
