/*
 * Supplies ProvisioningRepositoryImpl objects to Dagger's dependency graph, wiring in the QR
 * payload parser, the BLE and SoftAP provisioners and the cloud API. Construction only stores the
 * providers; get() resolves them in constructor parameter order and hands the results to
 * newInstance.
 */
package si.caldetec.pergola.provisioning;

import dagger.internal.Factory;

import javax.inject.Provider;

import si.caldetec.pergola.network.CloudApi;

public final class ProvisioningRepositoryImpl_Factory implements Factory<ProvisioningRepositoryImpl> {
  private final Provider<QrPayloadParser> qrParserProvider;

  private final Provider<BleProvisioner> bleProvisionerProvider;

  private final Provider<SoftApProvisioner> softApProvisionerProvider;

  private final Provider<CloudApi> cloudApiProvider;

  public ProvisioningRepositoryImpl_Factory(Provider<QrPayloadParser> qrParserProvider,
      Provider<BleProvisioner> bleProvisionerProvider,
      Provider<SoftApProvisioner> softApProvisionerProvider,
      Provider<CloudApi> cloudApiProvider) {
    this.qrParserProvider = qrParserProvider;
    this.bleProvisionerProvider = bleProvisionerProvider;
    this.softApProvisionerProvider = softApProvisionerProvider;
    this.cloudApiProvider = cloudApiProvider;
  }

  @Override
  public ProvisioningRepositoryImpl get() {
    // No caching happens here: every call resolves all four providers and constructs a new
    // repository, so repeated get() calls yield distinct objects.
    return newInstance(qrParserProvider.get(), bleProvisionerProvider.get(), softApProvisionerProvider.get(), cloudApiProvider.get());
  }

  /**
   * Static entry point that wraps the providers without resolving any of them; resolution is
   * deferred until get().
   */
  public static ProvisioningRepositoryImpl_Factory create(
      Provider<QrPayloadParser> qrParserProvider, Provider<BleProvisioner> bleProvisionerProvider,
      Provider<SoftApProvisioner> softApProvisionerProvider, Provider<CloudApi> cloudApiProvider) {
    return new ProvisioningRepositoryImpl_Factory(qrParserProvider, bleProvisionerProvider, softApProvisionerProvider, cloudApiProvider);
  }

  public static ProvisioningRepositoryImpl newInstance(QrPayloadParser qrParser,
      BleProvisioner bleProvisioner, SoftApProvisioner softApProvisioner, CloudApi cloudApi) {
    return new ProvisioningRepositoryImpl(qrParser, bleProvisioner, softApProvisioner, cloudApi);
  }
}
