/*
 * Builds MqttViewModel instances for Dagger from providers of a Context, a LocalDeviceRepository,
 * an EntityRepository and a LanConnectivity. The constructor only keeps the providers. Every get
 * call reads each provider once and passes the four values to newInstance, which calls the view
 * model's constructor.
 */
package si.caldetec.pergola.feature.settings;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.domain.repository.EntityRepository;
import si.caldetec.pergola.domain.repository.LocalDeviceRepository;
import si.caldetec.pergola.domain.transport.LanConnectivity;

public final class MqttViewModel_Factory implements Factory<MqttViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<LocalDeviceRepository> localDevicesProvider;

  private final Provider<EntityRepository> entityRepositoryProvider;

  private final Provider<LanConnectivity> lanConnectivityProvider;

  public MqttViewModel_Factory(Provider<Context> contextProvider,
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<LanConnectivity> lanConnectivityProvider) {
    this.contextProvider = contextProvider;
    this.localDevicesProvider = localDevicesProvider;
    this.entityRepositoryProvider = entityRepositoryProvider;
    this.lanConnectivityProvider = lanConnectivityProvider;
  }

  /**
   * Creates a separate view model per call. The provider reads follow the constructor's parameter
   * order, and each value is requested anew every time.
   */
  @Override
  public MqttViewModel get() {
    return newInstance(contextProvider.get(), localDevicesProvider.get(), entityRepositoryProvider.get(), lanConnectivityProvider.get());
  }

  /**
   * Static wrapper around the constructor. It reads none of the providers, so no dependency is
   * created until get runs.
   */
  public static MqttViewModel_Factory create(Provider<Context> contextProvider,
      Provider<LocalDeviceRepository> localDevicesProvider,
      Provider<EntityRepository> entityRepositoryProvider,
      Provider<LanConnectivity> lanConnectivityProvider) {
    return new MqttViewModel_Factory(contextProvider, localDevicesProvider, entityRepositoryProvider, lanConnectivityProvider);
  }

  /**
   * Builds the view model directly from dependencies the caller already holds, bypassing the
   * providers.
   */
  public static MqttViewModel newInstance(Context context, LocalDeviceRepository localDevices,
      EntityRepository entityRepository, LanConnectivity connectivity) {
    return new MqttViewModel(context, localDevices, entityRepository, connectivity);
  }
}
