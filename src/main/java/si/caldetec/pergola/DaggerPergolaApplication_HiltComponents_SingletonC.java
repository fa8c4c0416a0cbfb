/*
 * Wires the app's object graph with Dagger and Hilt. One application-wide component builds every
 * shared service: auth stores, HTTP clients, LAN and cloud transports, and repositories. Child
 * components for retained activities, activities, fragments, views, view models and services hold
 * a reference back to it and take their dependencies from it. Each shared object sits behind a
 * caching provider whose integer id picks a construction branch, so the first request for an
 * object builds its dependencies in turn and caches each one. View models get a fresh instance on
 * every request, fed with the shared singletons and a per-view-model SavedStateHandle.
 */
package si.caldetec.pergola;

import android.app.Activity;
import android.app.Service;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.SavedStateHandle;
import androidx.lifecycle.ViewModel;

import dagger.hilt.android.ActivityRetainedLifecycle;
import dagger.hilt.android.ViewModelLifecycle;
import dagger.hilt.android.internal.builders.ActivityComponentBuilder;
import dagger.hilt.android.internal.builders.ActivityRetainedComponentBuilder;
import dagger.hilt.android.internal.builders.FragmentComponentBuilder;
import dagger.hilt.android.internal.builders.ServiceComponentBuilder;
import dagger.hilt.android.internal.builders.ViewComponentBuilder;
import dagger.hilt.android.internal.builders.ViewModelComponentBuilder;
import dagger.hilt.android.internal.builders.ViewWithFragmentComponentBuilder;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories_InternalFactoryFactory_Factory;
import dagger.hilt.android.internal.managers.ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory;
import dagger.hilt.android.internal.managers.SavedStateHandleHolder;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.android.internal.modules.ApplicationContextModule_ProvideContextFactory;
import dagger.internal.DoubleCheck;
import dagger.internal.LazyClassKeyMap;
import dagger.internal.MapBuilder;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.serialization.json.Json;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;

import si.caldetec.pergola.auth.AccountHintStore;
import si.caldetec.pergola.auth.AuthRepositoryImpl;
import si.caldetec.pergola.auth.CloudAuthManager;
import si.caldetec.pergola.auth.CloudTokenStore;
import si.caldetec.pergola.auth.OidcAuthManager;
import si.caldetec.pergola.auth.TokenStore;
import si.caldetec.pergola.data.di.CoroutinesModule_ProvideAppScopeFactory;
import si.caldetec.pergola.data.repository.AppUpdateRepositoryImpl;
import si.caldetec.pergola.data.repository.DeviceRepositoryImpl;
import si.caldetec.pergola.data.repository.EntityRepositoryImpl;
import si.caldetec.pergola.data.repository.LocalDeviceRepositoryImpl;
import si.caldetec.pergola.data.repository.SettingsRepositoryImpl;
import si.caldetec.pergola.data.repository.SiteRepositoryImpl;
import si.caldetec.pergola.domain.usecase.ObserveSiteEntitiesUseCase;
import si.caldetec.pergola.domain.usecase.SendEntityCommandUseCase;
import si.caldetec.pergola.feature.auth.AppUpdateViewModel;
import si.caldetec.pergola.feature.auth.AppUpdateViewModel_HiltModules;
import si.caldetec.pergola.feature.auth.ForgotPasswordViewModel;
import si.caldetec.pergola.feature.auth.ForgotPasswordViewModel_HiltModules;
import si.caldetec.pergola.feature.auth.LoginViewModel;
import si.caldetec.pergola.feature.auth.LoginViewModel_HiltModules;
import si.caldetec.pergola.feature.auth.RegisterViewModel;
import si.caldetec.pergola.feature.auth.RegisterViewModel_HiltModules;
import si.caldetec.pergola.feature.provisioning.AddDeviceViewModel;
import si.caldetec.pergola.feature.provisioning.AddDeviceViewModel_HiltModules;
import si.caldetec.pergola.feature.provisioning.ProvisionViewModel;
import si.caldetec.pergola.feature.provisioning.ProvisionViewModel_HiltModules;
import si.caldetec.pergola.feature.settings.FirmwareViewModel;
import si.caldetec.pergola.feature.settings.FirmwareViewModel_HiltModules;
import si.caldetec.pergola.feature.settings.MqttViewModel;
import si.caldetec.pergola.feature.settings.MqttViewModel_HiltModules;
import si.caldetec.pergola.feature.settings.SettingsViewModel;
import si.caldetec.pergola.feature.settings.SettingsViewModel_HiltModules;
import si.caldetec.pergola.feature.sites.AddEndpointViewModel;
import si.caldetec.pergola.feature.sites.AddEndpointViewModel_HiltModules;
import si.caldetec.pergola.feature.sites.ControlViewModel;
import si.caldetec.pergola.feature.sites.ControlViewModel_HiltModules;
import si.caldetec.pergola.feature.sites.SiteDetailViewModel;
import si.caldetec.pergola.feature.sites.SiteDetailViewModel_HiltModules;
import si.caldetec.pergola.feature.sites.SitesListViewModel;
import si.caldetec.pergola.feature.sites.SitesListViewModel_HiltModules;
import si.caldetec.pergola.navigation.AppRootViewModel;
import si.caldetec.pergola.navigation.AppRootViewModel_HiltModules;
import si.caldetec.pergola.network.ApiConfig;
import si.caldetec.pergola.network.AuthApi;
import si.caldetec.pergola.network.CloudApi;
import si.caldetec.pergola.network.di.NetworkModule_ProvideAuthApiFactory;
import si.caldetec.pergola.network.di.NetworkModule_ProvideAuthOkHttpFactory;
import si.caldetec.pergola.network.di.NetworkModule_ProvideCloudApiFactory;
import si.caldetec.pergola.network.di.NetworkModule_ProvideJsonFactory;
import si.caldetec.pergola.network.di.NetworkModule_ProvideOkHttpFactory;
import si.caldetec.pergola.network.di.NetworkModule_ProvideRetrofitFactory;
import si.caldetec.pergola.network.interceptor.AuthInterceptor;
import si.caldetec.pergola.network.interceptor.HostSelectionInterceptor;
import si.caldetec.pergola.network.interceptor.MutationHeaderInterceptor;
import si.caldetec.pergola.network.interceptor.TokenAuthenticator;
import si.caldetec.pergola.network.realtime.CloudStreamClient;
import si.caldetec.pergola.provisioning.BleProvisioner;
import si.caldetec.pergola.provisioning.EspBleProvisioner;
import si.caldetec.pergola.provisioning.ProvisioningRepositoryImpl;
import si.caldetec.pergola.provisioning.QrPayloadParser;
import si.caldetec.pergola.provisioning.SoftApProvisioner;
import si.caldetec.pergola.transport.CloudEntityTransport;
import si.caldetec.pergola.transport.CloudLinkRepositoryImpl;
import si.caldetec.pergola.transport.DefaultTransportResolver;
import si.caldetec.pergola.transport.LanEntityTransport;
import si.caldetec.pergola.transport.di.TransportProvides_ProvideLanApiFactory;
import si.caldetec.pergola.transport.di.TransportProvides_ProvideLanConfigApiFactory;
import si.caldetec.pergola.transport.di.TransportProvides_ProvideLanConfigOkHttpFactory;
import si.caldetec.pergola.transport.di.TransportProvides_ProvideLanConfigRetrofitFactory;
import si.caldetec.pergola.transport.di.TransportProvides_ProvideLanOkHttpFactory;
import si.caldetec.pergola.transport.di.TransportProvides_ProvideLanRetrofitFactory;
import si.caldetec.pergola.transport.lan.LanApi;
import si.caldetec.pergola.transport.lan.LanConfigApi;
import si.caldetec.pergola.transport.lan.LanConnectivityImpl;
import si.caldetec.pergola.transport.lan.LanCookieJar;
import si.caldetec.pergola.transport.lan.LanDiscovery;
import si.caldetec.pergola.transport.lan.LanRegistry;

/**
 * Holds every component implementation and builder as a nested class. The private constructor
 * leaves builder() as the only way in, and the ApplicationContextModule must be supplied before
 * build().
 */
public final class DaggerPergolaApplication_HiltComponents_SingletonC {
  private DaggerPergolaApplication_HiltComponents_SingletonC() {
  }

  /**
   * Each call returns a separate Builder. Components built from different builders share nothing,
   * because every SingletonCImpl creates its own caching providers and therefore its own
   * instances.
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Collects the one module the singleton component needs and checks on build that it was
   * supplied.
   */
  public static final class Builder {
    /**
     * Stays null until applicationContextModule(...) is called, and build() rejects it while it is
     * null.
     */
    private ApplicationContextModule applicationContextModule;

    private Builder() {
    }

    public Builder applicationContextModule(ApplicationContextModule applicationContextModule) {
      // Preconditions.checkNotNull throws NullPointerException on a null module. A bad argument
      // therefore fails here, not later when some branch first asks the module for a Context.
      this.applicationContextModule = Preconditions.checkNotNull(applicationContextModule);
      return this;
    }

    public PergolaApplication_HiltComponents.SingletonC build() {
      // Throws IllegalStateException naming ApplicationContextModule if the setter was never
      // called. Every branch below that needs a Context reads it from this module, so the
      // component cannot work without it.
      Preconditions.checkBuilderRequirement(applicationContextModule, ApplicationContextModule.class);
      // Calling build() twice on the same builder gives two independent graphs. Each has its own
      // auth repository, HTTP clients, cookie jar and LAN registry, and neither sees the other's
      // state.
      return new SingletonCImpl(applicationContextModule);
    }
  }

  /**
   * Application-wide component in which every Provider field is wrapped by DoubleCheck. Each
   * object it names is built at most once per component and then shared by every injection site,
   * including the child components, which keep a reference to this instance and call its providers
   * directly.
   */
  private static final class SingletonCImpl extends PergolaApplication_HiltComponents.SingletonC {
    private final ApplicationContextModule applicationContextModule;

    /**
     * Instance field initializers run before the constructor body, so this self reference is
     * already set when initialize() passes it to each SwitchingProvider.
     */
    private final SingletonCImpl singletonCImpl = this;

    private Provider<QrPayloadParser> qrPayloadParserProvider;

    private Provider<BleProvisioner> bleProvisionerProvider;

    private Provider<SoftApProvisioner> softApProvisionerProvider;

    private Provider<CloudApi> provideCloudApiProvider;

    /**
     * Retrofit for cloud calls. It is a separate instance from the two LAN Retrofits further down,
     * though all three receive the same Json from id 17.
     */
    private Provider<Retrofit> provideRetrofitProvider;

    /**
     * Cloud client built with the auth, host-selection and mutation-header interceptors and the
     * token authenticator. The auth client and the two LAN clients are separate OkHttpClient
     * instances with different setups.
     */
    private Provider<OkHttpClient> provideOkHttpProvider;

    private Provider<AuthInterceptor> authInterceptorProvider;

    private Provider<AuthRepositoryImpl> authRepositoryImplProvider;

    private Provider<OidcAuthManager> oidcAuthManagerProvider;

    private Provider<TokenStore> tokenStoreProvider;

    private Provider<CloudAuthManager> cloudAuthManagerProvider;

    private Provider<AuthApi> provideAuthApiProvider;

    /**
     * Client used only to build AuthApi. It is given the host-selection interceptor and nothing
     * else, so it takes no part in the AuthInterceptor chain.
     */
    private Provider<OkHttpClient> provideAuthOkHttpProvider;

    private Provider<HostSelectionInterceptor> hostSelectionInterceptorProvider;

    /**
     * ApiConfig wraps the settings repository, and the host-selection interceptor reads it. Both
     * the cloud client and the auth client are built with that one interceptor instance.
     */
    private Provider<ApiConfig> apiConfigProvider;

    private Provider<SettingsRepositoryImpl> settingsRepositoryImplProvider;

    private Provider<Json> provideJsonProvider;

    private Provider<CloudTokenStore> cloudTokenStoreProvider;

    private Provider<AccountHintStore> accountHintStoreProvider;

    private Provider<MutationHeaderInterceptor> mutationHeaderInterceptorProvider;

    private Provider<TokenAuthenticator> tokenAuthenticatorProvider;

    private Provider<ProvisioningRepositoryImpl> provisioningRepositoryImplProvider;

    private Provider<SiteRepositoryImpl> siteRepositoryImplProvider;

    /**
     * A single CoroutineScope per component, handed to both SiteRepositoryImpl and
     * EntityRepositoryImpl.
     */
    private Provider<CoroutineScope> provideAppScopeProvider;

    private Provider<CloudStreamClient> cloudStreamClientProvider;

    private Provider<CloudEntityTransport> cloudEntityTransportProvider;

    /**
     * One cookie jar passed to both LAN clients (ids 31 and 35) and to LanEntityTransport (id 28),
     * so all three hold the same object.
     */
    private Provider<LanCookieJar> lanCookieJarProvider;

    private Provider<OkHttpClient> provideLanOkHttpProvider;

    private Provider<Retrofit> provideLanRetrofitProvider;

    private Provider<LanApi> provideLanApiProvider;

    private Provider<OkHttpClient> provideLanConfigOkHttpProvider;

    private Provider<Retrofit> provideLanConfigRetrofitProvider;

    private Provider<LanConfigApi> provideLanConfigApiProvider;

    /**
     * One LanRegistry shared by five consumers: DefaultTransportResolver, LanEntityTransport,
     * LanDiscovery, LanConnectivityImpl and EspBleProvisioner.
     */
    private Provider<LanRegistry> lanRegistryProvider;

    private Provider<LanEntityTransport> lanEntityTransportProvider;

    private Provider<DefaultTransportResolver> defaultTransportResolverProvider;

    private Provider<EntityRepositoryImpl> entityRepositoryImplProvider;

    private Provider<LocalDeviceRepositoryImpl> localDeviceRepositoryImplProvider;

    private Provider<AppUpdateRepositoryImpl> appUpdateRepositoryImplProvider;

    private Provider<LanDiscovery> lanDiscoveryProvider;

    private Provider<LanConnectivityImpl> lanConnectivityImplProvider;

    private Provider<CloudLinkRepositoryImpl> cloudLinkRepositoryImplProvider;

    private Provider<DeviceRepositoryImpl> deviceRepositoryImplProvider;

    private Provider<EspBleProvisioner> espBleProvisionerProvider;

    private SingletonCImpl(ApplicationContextModule applicationContextModuleParam) {
      // The module has to be stored before any provider's get() runs, since Context-taking
      // branches read it through this field. Nothing calls get() during construction, so storing
      // it here first is enough.
      this.applicationContextModule = applicationContextModuleParam;
      // Neither initialize method calls get(), so no object in the graph is built while the
      // component is constructed. Every object is created lazily on its first request.
      initialize(applicationContextModuleParam);
      initialize2(applicationContextModuleParam);

    }

    /**
     * Wraps each SwitchingProvider in DoubleCheck. DoubleCheck calls the inner get() once, caches
     * the result and returns it on every later call, locking so that concurrent first calls still
     * yield one instance. The order of assignments here does not change the results, because
     * SwitchingProvider reads the provider fields only inside get(). What matters is that every
     * field is assigned before the constructor returns.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final ApplicationContextModule applicationContextModuleParam) {
      // The id must match the field's type argument; id 1 builds a QrPayloadParser. A field paired
      // with the wrong id still compiles, because get() casts unchecked, but the caller then fails
      // with ClassCastException when it uses the value.
      this.qrPayloadParserProvider = DoubleCheck.provider(new SwitchingProvider<QrPayloadParser>(singletonCImpl, 1));
      this.bleProvisionerProvider = DoubleCheck.provider(new SwitchingProvider<BleProvisioner>(singletonCImpl, 2));
      this.softApProvisionerProvider = DoubleCheck.provider(new SwitchingProvider<SoftApProvisioner>(singletonCImpl, 3));
      // Ids are not assigned in numeric order. The number ties each field to a switch branch, not
      // to its position in this list, so reordering these lines is harmless but renumbering is
      // not.
      this.tokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<TokenStore>(singletonCImpl, 10));
      this.oidcAuthManagerProvider = DoubleCheck.provider(new SwitchingProvider<OidcAuthManager>(singletonCImpl, 9));
      this.settingsRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<SettingsRepositoryImpl>(singletonCImpl, 16));
      this.apiConfigProvider = DoubleCheck.provider(new SwitchingProvider<ApiConfig>(singletonCImpl, 15));
      this.hostSelectionInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<HostSelectionInterceptor>(singletonCImpl, 14));
      this.provideAuthOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 13));
      this.provideJsonProvider = DoubleCheck.provider(new SwitchingProvider<Json>(singletonCImpl, 17));
      this.provideAuthApiProvider = DoubleCheck.provider(new SwitchingProvider<AuthApi>(singletonCImpl, 12));
      this.cloudTokenStoreProvider = DoubleCheck.provider(new SwitchingProvider<CloudTokenStore>(singletonCImpl, 18));
      this.accountHintStoreProvider = DoubleCheck.provider(new SwitchingProvider<AccountHintStore>(singletonCImpl, 19));
      // CloudAuthManager (id 11) is assigned after the stores it needs (18 and 19). As noted
      // above, it would work equally well before them, since nothing is fetched until get().
      this.cloudAuthManagerProvider = DoubleCheck.provider(new SwitchingProvider<CloudAuthManager>(singletonCImpl, 11));
      this.authRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<AuthRepositoryImpl>(singletonCImpl, 8));
      this.authInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<AuthInterceptor>(singletonCImpl, 7));
      this.mutationHeaderInterceptorProvider = DoubleCheck.provider(new SwitchingProvider<MutationHeaderInterceptor>(singletonCImpl, 20));
      this.tokenAuthenticatorProvider = DoubleCheck.provider(new SwitchingProvider<TokenAuthenticator>(singletonCImpl, 21));
      // Id 6 builds the cloud OkHttpClient. Its first get() fetches ids 7, 14, 20 and 21, and id 7
      // in turn pulls in the whole auth chain, starting with AuthRepositoryImpl.
      this.provideOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 6));
      this.provideRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 5));
      this.provideCloudApiProvider = DoubleCheck.provider(new SwitchingProvider<CloudApi>(singletonCImpl, 4));
      // Id 0 is ProvisioningRepositoryImpl. Because it needs CloudApi (id 4), its first request
      // builds the complete cloud and auth stack if nothing has built it yet.
      this.provisioningRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<ProvisioningRepositoryImpl>(singletonCImpl, 0));
      this.siteRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<SiteRepositoryImpl>(singletonCImpl, 22));
      this.provideAppScopeProvider = DoubleCheck.provider(new SwitchingProvider<CoroutineScope>(singletonCImpl, 23));
      this.cloudStreamClientProvider = DoubleCheck.provider(new SwitchingProvider<CloudStreamClient>(singletonCImpl, 27));
    }

    /**
     * Finishes the provider setup and runs right after initialize in the constructor. Splitting
     * the work into two methods has no effect on behaviour, since neither one builds any object.
     */
    @SuppressWarnings("unchecked")
    private void initialize2(final ApplicationContextModule applicationContextModuleParam) {
      // Id 26 reads cloudStreamClientProvider, which was assigned at the end of initialize. The
      // reference across the two methods is fine, because the field is read only when get() runs.
      this.cloudEntityTransportProvider = DoubleCheck.provider(new SwitchingProvider<CloudEntityTransport>(singletonCImpl, 26));
      // The LAN stack is two parallel chains that share cookie jar 32. Client 31 feeds Retrofit 30
      // and then LanApi 29, while client 35 feeds Retrofit 34 and then LanConfigApi 33. Both
      // chains end in LanEntityTransport (id 28).
      this.lanCookieJarProvider = DoubleCheck.provider(new SwitchingProvider<LanCookieJar>(singletonCImpl, 32));
      this.provideLanOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 31));
      this.provideLanRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 30));
      this.provideLanApiProvider = DoubleCheck.provider(new SwitchingProvider<LanApi>(singletonCImpl, 29));
      this.provideLanConfigOkHttpProvider = DoubleCheck.provider(new SwitchingProvider<OkHttpClient>(singletonCImpl, 35));
      this.provideLanConfigRetrofitProvider = DoubleCheck.provider(new SwitchingProvider<Retrofit>(singletonCImpl, 34));
      this.provideLanConfigApiProvider = DoubleCheck.provider(new SwitchingProvider<LanConfigApi>(singletonCImpl, 33));
      this.lanRegistryProvider = DoubleCheck.provider(new SwitchingProvider<LanRegistry>(singletonCImpl, 36));
      this.lanEntityTransportProvider = DoubleCheck.provider(new SwitchingProvider<LanEntityTransport>(singletonCImpl, 28));
      // Resolver id 25 brings together cloud transport 26, LAN transport 28, registry 36 and
      // settings 16, so its first request builds both transport stacks.
      this.defaultTransportResolverProvider = DoubleCheck.provider(new SwitchingProvider<DefaultTransportResolver>(singletonCImpl, 25));
      this.entityRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<EntityRepositoryImpl>(singletonCImpl, 24));
      this.localDeviceRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<LocalDeviceRepositoryImpl>(singletonCImpl, 37));
      this.appUpdateRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<AppUpdateRepositoryImpl>(singletonCImpl, 38));
      // LanDiscovery (id 40) and LanConnectivityImpl (id 39) both receive registry 36, so what one
      // records in it is visible to the other.
      this.lanDiscoveryProvider = DoubleCheck.provider(new SwitchingProvider<LanDiscovery>(singletonCImpl, 40));
      this.lanConnectivityImplProvider = DoubleCheck.provider(new SwitchingProvider<LanConnectivityImpl>(singletonCImpl, 39));
      this.cloudLinkRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<CloudLinkRepositoryImpl>(singletonCImpl, 41));
      this.deviceRepositoryImplProvider = DoubleCheck.provider(new SwitchingProvider<DeviceRepositoryImpl>(singletonCImpl, 42));
      // EspBleProvisioner (id 43) is separate from BleProvisioner (id 2).
      // ProvisioningRepositoryImpl holds one and ProvisionViewModel holds the other.
      this.espBleProvisionerProvider = DoubleCheck.provider(new SwitchingProvider<EspBleProvisioner>(singletonCImpl, 43));
    }

    /**
     * The body is empty, so injecting the application sets nothing on it. Objects reach their
     * users only through the providers and the child components.
     */
    @Override
    public void injectPergolaApplication(PergolaApplication pergolaApplication) {
    }

    /**
     * No binding contributes to this set. The empty set means the flag is unset, so Hilt falls
     * back to its default.
     */
    @Override
    public Set<Boolean> getDisableFragmentGetContextFix() {
      return Collections.<Boolean>emptySet();
    }

    /**
     * Returns a new builder on each call. Every retained component built from it points at this
     * same instance and so shares its singletons.
     */
    @Override
    public ActivityRetainedComponentBuilder retainedComponentBuilder() {
      return new ActivityRetainedCBuilder(singletonCImpl);
    }

    /**
     * Service components are built the same way: a new builder each time, all pointing at this
     * singleton component.
     */
    @Override
    public ServiceComponentBuilder serviceComponentBuilder() {
      return new ServiceCBuilder(singletonCImpl);
    }

    /**
     * One class serves every singleton binding. The id chosen at creation selects a branch in
     * get(), which constructs the object and fetches its dependencies through the owning
     * component's caching providers.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      /**
       * Fixed for the life of the provider. The branches below cover 0 through 43.
       */
      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.id = id;
      }

      /**
       * get() does no caching of its own. Callers reach it through DoubleCheck, so each branch
       * normally runs once per component. Java evaluates arguments left to right, so dependencies
       * are built in the order they appear in each constructor call.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          // Traced first request: ids 1, 2 and 3 build the parser and provisioners, then id 4 asks
          // 5, which asks 6. Id 6 fetches 7, which needs 8. Id 8 builds 9 (with 10) and then 11.
          // Id 11 needs 12, which builds client 13, pulling 14, 15 and 16, then Json 17; 11 then
          // adds 18 and 19. Back in 6, 14 is already cached, 20 is built, and 21 reuses the cached
          // 8. Finally 5 reuses 17.
          case 0: // ProvisioningRepositoryImpl
          return (T) new ProvisioningRepositoryImpl(singletonCImpl.qrPayloadParserProvider.get(), singletonCImpl.bleProvisionerProvider.get(), singletonCImpl.softApProvisionerProvider.get(), singletonCImpl.provideCloudApiProvider.get());

          case 1: // QrPayloadParser
          return (T) new QrPayloadParser();

          case 2: // BleProvisioner
          // BleProvisioner and SoftApProvisioner take only the application Context, which
          // provideContext reads from the stored module each time a branch runs.
          return (T) new BleProvisioner(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 3: // SoftApProvisioner
          return (T) new SoftApProvisioner(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 4: // CloudApi
          return (T) NetworkModule_ProvideCloudApiFactory.provideCloudApi(singletonCImpl.provideRetrofitProvider.get());

          case 5: // retrofit2.Retrofit 
          // Cloud Retrofit 5, AuthApi 12 and LAN Retrofits 30 and 34 all receive the same cached
          // Json from id 17.
          return (T) NetworkModule_ProvideRetrofitFactory.provideRetrofit(singletonCImpl.provideOkHttpProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 6: // okhttp3.OkHttpClient 
          // Both AuthInterceptor (7) and TokenAuthenticator (21) hold the one cached
          // AuthRepositoryImpl (8). That is the same instance the repositories, stream client and
          // view models below receive.
          return (T) NetworkModule_ProvideOkHttpFactory.provideOkHttp(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.authInterceptorProvider.get(), singletonCImpl.hostSelectionInterceptorProvider.get(), singletonCImpl.mutationHeaderInterceptorProvider.get(), singletonCImpl.tokenAuthenticatorProvider.get());

          case 7: // AuthInterceptor
          return (T) new AuthInterceptor(singletonCImpl.authRepositoryImplProvider.get());

          case 8: // AuthRepositoryImpl
          // AuthRepositoryImpl combines both auth managers. LoginViewModel and the other auth view
          // models receive those managers directly, and since both are cached, they get the very
          // objects this repository holds.
          return (T) new AuthRepositoryImpl(singletonCImpl.oidcAuthManagerProvider.get(), singletonCImpl.cloudAuthManagerProvider.get());

          case 9: // OidcAuthManager
          // OidcAuthManager keeps its own TokenStore (10). CloudAuthManager uses a separate
          // CloudTokenStore (18), and both stores are built from the same application Context.
          return (T) new OidcAuthManager(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.tokenStoreProvider.get());

          case 10: // TokenStore
          return (T) new TokenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 11: // CloudAuthManager
          // CloudAuthManager calls through AuthApi 12, whose client is 13 and not the cloud client
          // 6. That ordering is what lets 6 depend on the auth repository without a loop.
          return (T) new CloudAuthManager(singletonCImpl.provideAuthApiProvider.get(), singletonCImpl.cloudTokenStoreProvider.get(), singletonCImpl.accountHintStoreProvider.get());

          case 12: // AuthApi
          return (T) NetworkModule_ProvideAuthApiFactory.provideAuthApi(singletonCImpl.provideAuthOkHttpProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 13: // okhttp3.OkHttpClient for auth calls
          // The auth client takes only the host-selection interceptor, with no auth interceptor
          // and no authenticator. That keeps the chain 6 to 7 to 8 to 11 to 12 to 13 from looping
          // back to 7.
          return (T) NetworkModule_ProvideAuthOkHttpFactory.provideAuthOkHttp(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.hostSelectionInterceptorProvider.get());

          case 14: // HostSelectionInterceptor
          // Host selection depends on ApiConfig, which depends on the settings repository. The
          // cloud client and the auth client therefore both consult the same settings instance
          // through the one interceptor.
          return (T) new HostSelectionInterceptor(singletonCImpl.apiConfigProvider.get());

          case 15: // ApiConfig
          return (T) new ApiConfig(singletonCImpl.settingsRepositoryImplProvider.get());

          case 16: // SettingsRepositoryImpl
          return (T) new SettingsRepositoryImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 17: // kotlinx.serialization.json.Json 
          // The factory takes no arguments. The DoubleCheck wrapper keeps the result as a single
          // Json per component.
          return (T) NetworkModule_ProvideJsonFactory.provideJson();

          case 18: // CloudTokenStore
          return (T) new CloudTokenStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 19: // AccountHintStore
          return (T) new AccountHintStore(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 20: // MutationHeaderInterceptor
          // MutationHeaderInterceptor needs no dependencies. Like every singleton branch, it is
          // built once and then reused.
          return (T) new MutationHeaderInterceptor();

          case 21: // TokenAuthenticator
          return (T) new TokenAuthenticator(singletonCImpl.authRepositoryImplProvider.get());

          case 22: // SiteRepositoryImpl
          // SiteRepositoryImpl receives the cached app scope 23, the same scope object that
          // EntityRepositoryImpl (24) gets.
          return (T) new SiteRepositoryImpl(singletonCImpl.provideCloudApiProvider.get(), singletonCImpl.authRepositoryImplProvider.get(), singletonCImpl.provideAppScopeProvider.get());

          case 23: // kotlinx.coroutines.CoroutineScope 
          // Built by a factory with no arguments and cached once per component, so every user
          // shares one scope.
          return (T) CoroutinesModule_ProvideAppScopeFactory.provideAppScope();

          case 24: // EntityRepositoryImpl
          // On first request this pulls resolver 25, which builds cloud transport 26 (and through
          // it stream client 27 and cloud client 6) and then LAN transport 28 with its chains. The
          // stream client argument here then hits the cache.
          return (T) new EntityRepositoryImpl(singletonCImpl.defaultTransportResolverProvider.get(), singletonCImpl.cloudStreamClientProvider.get(), singletonCImpl.authRepositoryImplProvider.get(), singletonCImpl.provideAppScopeProvider.get());

          case 25: // DefaultTransportResolver
          // The settings repository reaching the resolver is the same instance behind ApiConfig,
          // so both see the same stored settings.
          return (T) new DefaultTransportResolver(singletonCImpl.cloudEntityTransportProvider.get(), singletonCImpl.lanEntityTransportProvider.get(), singletonCImpl.lanRegistryProvider.get(), singletonCImpl.settingsRepositoryImplProvider.get());

          case 26: // CloudEntityTransport
          // CloudEntityTransport and EntityRepositoryImpl receive the same CloudStreamClient
          // instance from id 27.
          return (T) new CloudEntityTransport(singletonCImpl.provideCloudApiProvider.get(), singletonCImpl.cloudStreamClientProvider.get());

          case 27: // CloudStreamClient
          // The stream client reuses the cloud OkHttpClient (6) rather than a client of its own.
          // Along with it come the shared ApiConfig and auth repository.
          return (T) new CloudStreamClient(singletonCImpl.provideOkHttpProvider.get(), singletonCImpl.apiConfigProvider.get(), singletonCImpl.authRepositoryImplProvider.get());

          case 28: // LanEntityTransport
          // LanEntityTransport receives the same cookie jar instance that both LAN clients, ids 31
          // and 35, were built with.
          return (T) new LanEntityTransport(singletonCImpl.provideLanApiProvider.get(), singletonCImpl.provideLanConfigApiProvider.get(), singletonCImpl.lanRegistryProvider.get(), singletonCImpl.lanCookieJarProvider.get());

          case 29: // LanApi
          return (T) TransportProvides_ProvideLanApiFactory.provideLanApi(singletonCImpl.provideLanRetrofitProvider.get());

          case 30: // retrofit2.Retrofit for LAN calls
          return (T) TransportProvides_ProvideLanRetrofitFactory.provideLanRetrofit(singletonCImpl.provideLanOkHttpProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 31: // okhttp3.OkHttpClient for LAN calls
          // Both LAN clients, here and in branch 35, are built from cached cookie jar 32 and from
          // nothing else in this component.
          return (T) TransportProvides_ProvideLanOkHttpFactory.provideLanOkHttp(singletonCImpl.lanCookieJarProvider.get());

          case 32: // LanCookieJar
          return (T) new LanCookieJar();

          case 33: // LanConfigApi
          return (T) TransportProvides_ProvideLanConfigApiFactory.provideLanConfigApi(singletonCImpl.provideLanConfigRetrofitProvider.get());

          case 34: // retrofit2.Retrofit for LAN config calls
          // The config Retrofit is built from its own client 35 but shares Json 17 with the other
          // Retrofits.
          return (T) TransportProvides_ProvideLanConfigRetrofitFactory.provideLanConfigRetrofit(singletonCImpl.provideLanConfigOkHttpProvider.get(), singletonCImpl.provideJsonProvider.get());

          case 35: // okhttp3.OkHttpClient for LAN config calls
          return (T) TransportProvides_ProvideLanConfigOkHttpFactory.provideLanConfigOkHttp(singletonCImpl.lanCookieJarProvider.get());

          case 36: // LanRegistry
          // LanRegistry takes no arguments. Its single cached instance is the one shared by the
          // five LAN consumers.
          return (T) new LanRegistry();

          case 37: // LocalDeviceRepositoryImpl
          // LocalDeviceRepositoryImpl needs only the Context. It is shared by LanConnectivityImpl,
          // EspBleProvisioner and several view models.
          return (T) new LocalDeviceRepositoryImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule));

          case 38: // AppUpdateRepositoryImpl
          return (T) new AppUpdateRepositoryImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provideCloudApiProvider.get());

          case 39: // LanConnectivityImpl
          // Arguments are fetched in order: discovery 40 (which itself fetches registry 36), then
          // the cached registry, then local devices 37.
          return (T) new LanConnectivityImpl(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.lanDiscoveryProvider.get(), singletonCImpl.lanRegistryProvider.get(), singletonCImpl.localDeviceRepositoryImplProvider.get());

          case 40: // LanDiscovery
          return (T) new LanDiscovery(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.lanRegistryProvider.get());

          case 41: // CloudLinkRepositoryImpl
          // CloudLinkRepositoryImpl joins the cloud API with LAN transport 28 and the auth
          // repository, so its first request builds both stacks.
          return (T) new CloudLinkRepositoryImpl(singletonCImpl.provideCloudApiProvider.get(), singletonCImpl.lanEntityTransportProvider.get(), singletonCImpl.authRepositoryImplProvider.get());

          case 42: // DeviceRepositoryImpl
          // DeviceRepositoryImpl depends only on CloudApi 4, but that alone is enough to build the
          // whole cloud and auth chain on first use.
          return (T) new DeviceRepositoryImpl(singletonCImpl.provideCloudApiProvider.get());

          case 43: // EspBleProvisioner
          // EspBleProvisioner pulls LanConnectivityImpl 39, so its first request also builds
          // LanDiscovery 40 if that is not already cached.
          return (T) new EspBleProvisioner(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.localDeviceRepositoryImplProvider.get(), singletonCImpl.lanRegistryProvider.get(), singletonCImpl.lanConnectivityImplProvider.get());

          // Reached only for an id that no branch handles. The AssertionError carries the id,
          // which points to the field that was paired with it.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builder for the activity-retained component. It keeps the singleton component and requires a
   * SavedStateHandleHolder before build().
   */
  private static final class ActivityRetainedCBuilder implements PergolaApplication_HiltComponents.ActivityRetainedC.Builder {
    private final SingletonCImpl singletonCImpl;

    private SavedStateHandleHolder savedStateHandleHolder;

    private ActivityRetainedCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ActivityRetainedCBuilder savedStateHandleHolder(
        SavedStateHandleHolder savedStateHandleHolder) {
      // Rejects null at once with NullPointerException.
      this.savedStateHandleHolder = Preconditions.checkNotNull(savedStateHandleHolder);
      return this;
    }

    @Override
    public PergolaApplication_HiltComponents.ActivityRetainedC build() {
      // Throws IllegalStateException if savedStateHandleHolder(...) was never called.
      Preconditions.checkBuilderRequirement(savedStateHandleHolder, SavedStateHandleHolder.class);
      return new ActivityRetainedCImpl(singletonCImpl, savedStateHandleHolder);
    }
  }

  /**
   * Component for the retained-activity scope. It caches the retained lifecycle and hands out
   * activity component builders tied to itself and to the singleton component.
   */
  private static final class ActivityRetainedCImpl extends PergolaApplication_HiltComponents.ActivityRetainedC {
    private final SingletonCImpl singletonCImpl;

    /**
     * Initialized before the constructor body, so initialize can pass it to the SwitchingProvider.
     */
    private final ActivityRetainedCImpl activityRetainedCImpl = this;

    private Provider<ActivityRetainedLifecycle> provideActivityRetainedLifecycleProvider;

    private ActivityRetainedCImpl(SingletonCImpl singletonCImpl,
        SavedStateHandleHolder savedStateHandleHolderParam) {
      this.singletonCImpl = singletonCImpl;

      initialize(savedStateHandleHolderParam);

    }

    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandleHolder savedStateHandleHolderParam) {
      // DoubleCheck makes the lifecycle one instance per retained component, so every call to
      // getActivityRetainedLifecycle returns the same object. Another retained component gets its
      // own.
      this.provideActivityRetainedLifecycleProvider = DoubleCheck.provider(new SwitchingProvider<ActivityRetainedLifecycle>(singletonCImpl, activityRetainedCImpl, 0));
    }

    /**
     * Each activity component built from here reaches the singletons through this component's own
     * references.
     */
    @Override
    public ActivityComponentBuilder activityComponentBuilder() {
      return new ActivityCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    @Override
    public ActivityRetainedLifecycle getActivityRetainedLifecycle() {
      return provideActivityRetainedLifecycleProvider.get();
    }

    /**
     * Uses the same id-and-switch scheme as the singleton provider, with only id 0 defined.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
          int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.id = id;
      }

      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          case 0: // dagger.hilt.android.ActivityRetainedLifecycle 
          return (T) ActivityRetainedComponentManager_LifecycleModule_ProvideActivityRetainedLifecycleFactory.provideActivityRetainedLifecycle();

          // Any id other than 0 is rejected with an AssertionError carrying the id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builder for one activity's component. The Activity must be set before build().
   */
  private static final class ActivityCBuilder implements PergolaApplication_HiltComponents.ActivityC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private Activity activity;

    private ActivityCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ActivityCBuilder activity(Activity activity) {
      // Null is rejected with NullPointerException.
      this.activity = Preconditions.checkNotNull(activity);
      return this;
    }

    @Override
    public PergolaApplication_HiltComponents.ActivityC build() {
      // Throws IllegalStateException if activity(...) was not called.
      Preconditions.checkBuilderRequirement(activity, Activity.class);
      return new ActivityCImpl(singletonCImpl, activityRetainedCImpl, activity);
    }
  }

  /**
   * Per-activity component with no bindings of its own. It supplies the view-model key map, the
   * view-model factory wiring and builders for fragment and view components.
   */
  private static final class ActivityCImpl extends PergolaApplication_HiltComponents.ActivityC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl = this;

    private ActivityCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, Activity activityParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;


    }

    /**
     * Empty body, so this component injects nothing into MainActivity.
     */
    @Override
    public void injectMainActivity(MainActivity mainActivity) {
    }

    /**
     * Builds a new factory on each call from the key map and a fresh ViewModelCBuilder. That
     * builder still lacks the SavedStateHandle and ViewModelLifecycle, and its build() throws
     * IllegalStateException until both are set.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return DefaultViewModelFactories_InternalFactoryFactory_Factory.newInstance(getViewModelKeys(), new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl));
    }

    /**
     * Keys are view model class names that LazyClassKeyMap matches against a requested Class by
     * its name. Values come from each view model's KeyModule. The 14 names equal those in
     * ViewModelCImpl's provider map, so a new view model has to be added to both.
     */
    @Override
    public Map<Class<?>, Boolean> getViewModelKeys() {
      return LazyClassKeyMap.<Boolean>of(MapBuilder.<String, Boolean>newMapBuilder(14).put(LazyClassKeyProvider.si_caldetec_pergola_feature_provisioning_AddDeviceViewModel, AddDeviceViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_sites_AddEndpointViewModel, AddEndpointViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_navigation_AppRootViewModel, AppRootViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_auth_AppUpdateViewModel, AppUpdateViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_sites_ControlViewModel, ControlViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_settings_FirmwareViewModel, FirmwareViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_auth_ForgotPasswordViewModel, ForgotPasswordViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_auth_LoginViewModel, LoginViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_settings_MqttViewModel, MqttViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_provisioning_ProvisionViewModel, ProvisionViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_auth_RegisterViewModel, RegisterViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_settings_SettingsViewModel, SettingsViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_sites_SiteDetailViewModel, SiteDetailViewModel_HiltModules.KeyModule.provide()).put(LazyClassKeyProvider.si_caldetec_pergola_feature_sites_SitesListViewModel, SitesListViewModel_HiltModules.KeyModule.provide()).build());
    }

    /**
     * Each call gives a new, unconfigured builder tied to the singleton and retained components.
     * The activity component itself is not passed on.
     */
    @Override
    public ViewModelComponentBuilder getViewModelComponentBuilder() {
      return new ViewModelCBuilder(singletonCImpl, activityRetainedCImpl);
    }

    /**
     * Fragments built from here keep a reference to this activity component and reuse its
     * view-model factory (see FragmentCImpl).
     */
    @Override
    public FragmentComponentBuilder fragmentComponentBuilder() {
      return new FragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    @Override
    public ViewComponentBuilder viewComponentBuilder() {
      return new ViewCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl);
    }

    /**
     * Holds the class names used as keys in place of Class objects. LazyClassKeyMap compares them
     * with a requested class's name.
     */
    private static final class LazyClassKeyProvider {
      static String si_caldetec_pergola_navigation_AppRootViewModel = "si.caldetec.pergola.navigation.AppRootViewModel";

      static String si_caldetec_pergola_feature_sites_SitesListViewModel = "si.caldetec.pergola.feature.sites.SitesListViewModel";

      static String si_caldetec_pergola_feature_provisioning_ProvisionViewModel = "si.caldetec.pergola.feature.provisioning.ProvisionViewModel";

      static String si_caldetec_pergola_feature_auth_RegisterViewModel = "si.caldetec.pergola.feature.auth.RegisterViewModel";

      static String si_caldetec_pergola_feature_auth_LoginViewModel = "si.caldetec.pergola.feature.auth.LoginViewModel";

      static String si_caldetec_pergola_feature_settings_SettingsViewModel = "si.caldetec.pergola.feature.settings.SettingsViewModel";

      static String si_caldetec_pergola_feature_settings_MqttViewModel = "si.caldetec.pergola.feature.settings.MqttViewModel";

      static String si_caldetec_pergola_feature_auth_AppUpdateViewModel = "si.caldetec.pergola.feature.auth.AppUpdateViewModel";

      static String si_caldetec_pergola_feature_sites_ControlViewModel = "si.caldetec.pergola.feature.sites.ControlViewModel";

      static String si_caldetec_pergola_feature_settings_FirmwareViewModel = "si.caldetec.pergola.feature.settings.FirmwareViewModel";

      static String si_caldetec_pergola_feature_auth_ForgotPasswordViewModel = "si.caldetec.pergola.feature.auth.ForgotPasswordViewModel";

      static String si_caldetec_pergola_feature_sites_AddEndpointViewModel = "si.caldetec.pergola.feature.sites.AddEndpointViewModel";

      static String si_caldetec_pergola_feature_sites_SiteDetailViewModel = "si.caldetec.pergola.feature.sites.SiteDetailViewModel";

      static String si_caldetec_pergola_feature_provisioning_AddDeviceViewModel = "si.caldetec.pergola.feature.provisioning.AddDeviceViewModel";

      AppRootViewModel si_caldetec_pergola_navigation_AppRootViewModel2;

      SitesListViewModel si_caldetec_pergola_feature_sites_SitesListViewModel2;

      ProvisionViewModel si_caldetec_pergola_feature_provisioning_ProvisionViewModel2;

      RegisterViewModel si_caldetec_pergola_feature_auth_RegisterViewModel2;

      LoginViewModel si_caldetec_pergola_feature_auth_LoginViewModel2;

      SettingsViewModel si_caldetec_pergola_feature_settings_SettingsViewModel2;

      MqttViewModel si_caldetec_pergola_feature_settings_MqttViewModel2;

      AppUpdateViewModel si_caldetec_pergola_feature_auth_AppUpdateViewModel2;

      ControlViewModel si_caldetec_pergola_feature_sites_ControlViewModel2;

      FirmwareViewModel si_caldetec_pergola_feature_settings_FirmwareViewModel2;

      ForgotPasswordViewModel si_caldetec_pergola_feature_auth_ForgotPasswordViewModel2;

      AddEndpointViewModel si_caldetec_pergola_feature_sites_AddEndpointViewModel2;

      SiteDetailViewModel si_caldetec_pergola_feature_sites_SiteDetailViewModel2;

      AddDeviceViewModel si_caldetec_pergola_feature_provisioning_AddDeviceViewModel2;
    }
  }

  /**
   * Builder for per-view-model components. Both a SavedStateHandle and a ViewModelLifecycle are
   * required.
   */
  private static final class ViewModelCBuilder implements PergolaApplication_HiltComponents.ViewModelC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    /**
     * Carried into the built component, where several view model constructors receive it directly.
     */
    private SavedStateHandle savedStateHandle;

    private ViewModelLifecycle viewModelLifecycle;

    private ViewModelCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
    }

    @Override
    public ViewModelCBuilder savedStateHandle(SavedStateHandle handle) {
      this.savedStateHandle = Preconditions.checkNotNull(handle);
      return this;
    }

    @Override
    public ViewModelCBuilder viewModelLifecycle(ViewModelLifecycle viewModelLifecycle) {
      this.viewModelLifecycle = Preconditions.checkNotNull(viewModelLifecycle);
      return this;
    }

    @Override
    public PergolaApplication_HiltComponents.ViewModelC build() {
      // The checks run in this order, so if both values are missing the error names
      // SavedStateHandle.
      Preconditions.checkBuilderRequirement(savedStateHandle, SavedStateHandle.class);
      Preconditions.checkBuilderRequirement(viewModelLifecycle, ViewModelLifecycle.class);
      // Each build() creates a new ViewModelCImpl. Every view model built from that component
      // receives this same handle.
      return new ViewModelCImpl(singletonCImpl, activityRetainedCImpl, savedStateHandle, viewModelLifecycle);
    }
  }

  /**
   * Per-view-model component. Its providers are plain SwitchingProviders with no DoubleCheck, so
   * every get() constructs a new view model. Their dependencies come from the singleton component
   * and are shared.
   */
  private static final class ViewModelCImpl extends PergolaApplication_HiltComponents.ViewModelC {
    /**
     * Kept because branches 0, 1, 12 and 13 pass it straight into their view model constructors.
     */
    private final SavedStateHandle savedStateHandle;

    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ViewModelCImpl viewModelCImpl = this;

    private Provider<AddDeviceViewModel> addDeviceViewModelProvider;

    private Provider<AddEndpointViewModel> addEndpointViewModelProvider;

    private Provider<AppRootViewModel> appRootViewModelProvider;

    private Provider<AppUpdateViewModel> appUpdateViewModelProvider;

    private Provider<ControlViewModel> controlViewModelProvider;

    private Provider<FirmwareViewModel> firmwareViewModelProvider;

    private Provider<ForgotPasswordViewModel> forgotPasswordViewModelProvider;

    private Provider<LoginViewModel> loginViewModelProvider;

    private Provider<MqttViewModel> mqttViewModelProvider;

    private Provider<ProvisionViewModel> provisionViewModelProvider;

    private Provider<RegisterViewModel> registerViewModelProvider;

    private Provider<SettingsViewModel> settingsViewModelProvider;

    private Provider<SiteDetailViewModel> siteDetailViewModelProvider;

    private Provider<SitesListViewModel> sitesListViewModelProvider;

    private ViewModelCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, SavedStateHandle savedStateHandleParam,
        ViewModelLifecycle viewModelLifecycleParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.savedStateHandle = savedStateHandleParam;
      initialize(savedStateHandleParam, viewModelLifecycleParam);

    }

    /**
     * Creates a new use case on each call around the shared EntityRepositoryImpl. Only
     * SiteDetailViewModel uses it.
     */
    private ObserveSiteEntitiesUseCase observeSiteEntitiesUseCase() {
      return new ObserveSiteEntitiesUseCase(singletonCImpl.entityRepositoryImplProvider.get());
    }

    /**
     * Also new on each call and wrapping the same repository, so SiteDetailViewModel gets two
     * distinct use cases over one EntityRepositoryImpl.
     */
    private SendEntityCommandUseCase sendEntityCommandUseCase() {
      return new SendEntityCommandUseCase(singletonCImpl.entityRepositoryImplProvider.get());
    }

    /**
     * Ids 0 to 13 follow the alphabetical order of the view model names, and each id must match
     * its branch in the switch below.
     */
    @SuppressWarnings("unchecked")
    private void initialize(final SavedStateHandle savedStateHandleParam,
        final ViewModelLifecycle viewModelLifecycleParam) {
      this.addDeviceViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 0);
      this.addEndpointViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 1);
      this.appRootViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 2);
      this.appUpdateViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 3);
      this.controlViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 4);
      this.firmwareViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 5);
      this.forgotPasswordViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 6);
      this.loginViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 7);
      this.mqttViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 8);
      this.provisionViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 9);
      this.registerViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 10);
      this.settingsViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 11);
      this.siteDetailViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 12);
      this.sitesListViewModelProvider = new SwitchingProvider<>(singletonCImpl, activityRetainedCImpl, viewModelCImpl, 13);
    }

    /**
     * Maps each view model class name to its provider. The raw Provider casts let a Provider of a
     * specific view model fit the Provider<ViewModel> value type, and at runtime each value is the
     * SwitchingProvider itself.
     */
    @Override
    public Map<Class<?>, javax.inject.Provider<ViewModel>> getHiltViewModelMap() {
      return LazyClassKeyMap.<javax.inject.Provider<ViewModel>>of(MapBuilder.<String, javax.inject.Provider<ViewModel>>newMapBuilder(14).put(LazyClassKeyProvider.si_caldetec_pergola_feature_provisioning_AddDeviceViewModel, ((Provider) addDeviceViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_sites_AddEndpointViewModel, ((Provider) addEndpointViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_navigation_AppRootViewModel, ((Provider) appRootViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_auth_AppUpdateViewModel, ((Provider) appUpdateViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_sites_ControlViewModel, ((Provider) controlViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_settings_FirmwareViewModel, ((Provider) firmwareViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_auth_ForgotPasswordViewModel, ((Provider) forgotPasswordViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_auth_LoginViewModel, ((Provider) loginViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_settings_MqttViewModel, ((Provider) mqttViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_provisioning_ProvisionViewModel, ((Provider) provisionViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_auth_RegisterViewModel, ((Provider) registerViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_settings_SettingsViewModel, ((Provider) settingsViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_sites_SiteDetailViewModel, ((Provider) siteDetailViewModelProvider)).put(LazyClassKeyProvider.si_caldetec_pergola_feature_sites_SitesListViewModel, ((Provider) sitesListViewModelProvider)).build());
    }

    /**
     * Empty, since no view model here is registered for assisted creation.
     */
    @Override
    public Map<Class<?>, Object> getHiltViewModelAssistedMap() {
      return Collections.<Class<?>, Object>emptyMap();
    }

    /**
     * Repeats the same class-name keys used at activity level, so both maps look view models up by
     * identical strings.
     */
    private static final class LazyClassKeyProvider {
      static String si_caldetec_pergola_navigation_AppRootViewModel = "si.caldetec.pergola.navigation.AppRootViewModel";

      static String si_caldetec_pergola_feature_sites_SitesListViewModel = "si.caldetec.pergola.feature.sites.SitesListViewModel";

      static String si_caldetec_pergola_feature_provisioning_ProvisionViewModel = "si.caldetec.pergola.feature.provisioning.ProvisionViewModel";

      static String si_caldetec_pergola_feature_auth_RegisterViewModel = "si.caldetec.pergola.feature.auth.RegisterViewModel";

      static String si_caldetec_pergola_feature_auth_LoginViewModel = "si.caldetec.pergola.feature.auth.LoginViewModel";

      static String si_caldetec_pergola_feature_settings_SettingsViewModel = "si.caldetec.pergola.feature.settings.SettingsViewModel";

      static String si_caldetec_pergola_feature_settings_MqttViewModel = "si.caldetec.pergola.feature.settings.MqttViewModel";

      static String si_caldetec_pergola_feature_auth_AppUpdateViewModel = "si.caldetec.pergola.feature.auth.AppUpdateViewModel";

      static String si_caldetec_pergola_feature_sites_ControlViewModel = "si.caldetec.pergola.feature.sites.ControlViewModel";

      static String si_caldetec_pergola_feature_settings_FirmwareViewModel = "si.caldetec.pergola.feature.settings.FirmwareViewModel";

      static String si_caldetec_pergola_feature_auth_ForgotPasswordViewModel = "si.caldetec.pergola.feature.auth.ForgotPasswordViewModel";

      static String si_caldetec_pergola_feature_sites_AddEndpointViewModel = "si.caldetec.pergola.feature.sites.AddEndpointViewModel";

      static String si_caldetec_pergola_feature_sites_SiteDetailViewModel = "si.caldetec.pergola.feature.sites.SiteDetailViewModel";

      static String si_caldetec_pergola_feature_provisioning_AddDeviceViewModel = "si.caldetec.pergola.feature.provisioning.AddDeviceViewModel";

      AddDeviceViewModel si_caldetec_pergola_feature_provisioning_AddDeviceViewModel2;

      AddEndpointViewModel si_caldetec_pergola_feature_sites_AddEndpointViewModel2;

      AppRootViewModel si_caldetec_pergola_navigation_AppRootViewModel2;

      AppUpdateViewModel si_caldetec_pergola_feature_auth_AppUpdateViewModel2;

      ControlViewModel si_caldetec_pergola_feature_sites_ControlViewModel2;

      FirmwareViewModel si_caldetec_pergola_feature_settings_FirmwareViewModel2;

      ForgotPasswordViewModel si_caldetec_pergola_feature_auth_ForgotPasswordViewModel2;

      LoginViewModel si_caldetec_pergola_feature_auth_LoginViewModel2;

      MqttViewModel si_caldetec_pergola_feature_settings_MqttViewModel2;

      ProvisionViewModel si_caldetec_pergola_feature_provisioning_ProvisionViewModel2;

      RegisterViewModel si_caldetec_pergola_feature_auth_RegisterViewModel2;

      SettingsViewModel si_caldetec_pergola_feature_settings_SettingsViewModel2;

      SiteDetailViewModel si_caldetec_pergola_feature_sites_SiteDetailViewModel2;

      SitesListViewModel si_caldetec_pergola_feature_sites_SitesListViewModel2;
    }

    /**
     * Builds view models by id. It reaches singletons through singletonCImpl and per-component
     * state such as the SavedStateHandle through viewModelCImpl.
     */
    private static final class SwitchingProvider<T> implements Provider<T> {
      private final SingletonCImpl singletonCImpl;

      private final ActivityRetainedCImpl activityRetainedCImpl;

      private final ViewModelCImpl viewModelCImpl;

      private final int id;

      SwitchingProvider(SingletonCImpl singletonCImpl,
          ActivityRetainedCImpl activityRetainedCImpl, ViewModelCImpl viewModelCImpl, int id) {
        this.singletonCImpl = singletonCImpl;
        this.activityRetainedCImpl = activityRetainedCImpl;
        this.viewModelCImpl = viewModelCImpl;
        this.id = id;
      }

      /**
       * Nothing is cached here, so each call builds a new view model. Singleton arguments are
       * fetched through their DoubleCheck providers and are therefore shared across all view
       * models.
       */
      @SuppressWarnings("unchecked")
      @Override
      public T get() {
        switch (id) {
          // Requests provisioning repository 0 and site repository 22, so the first add-device
          // view model can trigger the whole cloud and auth chain traced under the singleton id 0.
          case 0: // AddDeviceViewModel
          return (T) new AddDeviceViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.provisioningRepositoryImplProvider.get(), singletonCImpl.siteRepositoryImplProvider.get(), viewModelCImpl.savedStateHandle);

          case 1: // AddEndpointViewModel
          // Receives the shared EntityRepositoryImpl, whose first request builds both transport
          // stacks.
          return (T) new AddEndpointViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.entityRepositoryImplProvider.get(), viewModelCImpl.savedStateHandle);

          case 2: // AppRootViewModel
          // Needs only the auth repository and the local device repository, and takes no Context
          // or SavedStateHandle.
          return (T) new AppRootViewModel(singletonCImpl.authRepositoryImplProvider.get(), singletonCImpl.localDeviceRepositoryImplProvider.get());

          case 3: // AppUpdateViewModel
          return (T) new AppUpdateViewModel(singletonCImpl.appUpdateRepositoryImplProvider.get(), singletonCImpl.authRepositoryImplProvider.get());

          case 4: // ControlViewModel
          // ControlViewModel takes nine arguments, more than any other view model here. Its first
          // creation can build most of the singleton graph: entity repository 24 pulls both
          // transports, and LanConnectivityImpl pulls discovery.
          return (T) new ControlViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.localDeviceRepositoryImplProvider.get(), singletonCImpl.entityRepositoryImplProvider.get(), singletonCImpl.lanConnectivityImplProvider.get(), singletonCImpl.settingsRepositoryImplProvider.get(), singletonCImpl.cloudLinkRepositoryImplProvider.get(), singletonCImpl.authRepositoryImplProvider.get(), singletonCImpl.deviceRepositoryImplProvider.get(), singletonCImpl.appUpdateRepositoryImplProvider.get());

          case 5: // FirmwareViewModel
          return (T) new FirmwareViewModel(singletonCImpl.localDeviceRepositoryImplProvider.get(), singletonCImpl.entityRepositoryImplProvider.get(), singletonCImpl.lanConnectivityImplProvider.get(), singletonCImpl.authRepositoryImplProvider.get(), singletonCImpl.siteRepositoryImplProvider.get(), singletonCImpl.deviceRepositoryImplProvider.get());

          case 6: // ForgotPasswordViewModel
          // The forgot-password and register view models take the cloud auth manager directly
          // rather than the repository that wraps it.
          return (T) new ForgotPasswordViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.cloudAuthManagerProvider.get());

          case 7: // LoginViewModel
          // Receives both managers that AuthRepositoryImpl holds. Because both are cached
          // singletons, they are the same objects the repository uses.
          return (T) new LoginViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.cloudAuthManagerProvider.get(), singletonCImpl.oidcAuthManagerProvider.get(), singletonCImpl.settingsRepositoryImplProvider.get());

          case 8: // MqttViewModel
          return (T) new MqttViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.localDeviceRepositoryImplProvider.get(), singletonCImpl.entityRepositoryImplProvider.get(), singletonCImpl.lanConnectivityImplProvider.get());

          case 9: // ProvisionViewModel
          // Uses EspBleProvisioner (43), not the BleProvisioner or SoftApProvisioner held by
          // ProvisioningRepositoryImpl.
          return (T) new ProvisionViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.espBleProvisionerProvider.get(), singletonCImpl.authRepositoryImplProvider.get(), singletonCImpl.cloudLinkRepositoryImplProvider.get());

          case 10: // RegisterViewModel
          return (T) new RegisterViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.cloudAuthManagerProvider.get());

          case 11: // SettingsViewModel
          // SettingsViewModel reads the same settings repository that ApiConfig and the transport
          // resolver are built on.
          return (T) new SettingsViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.settingsRepositoryImplProvider.get(), singletonCImpl.authRepositoryImplProvider.get(), singletonCImpl.localDeviceRepositoryImplProvider.get(), singletonCImpl.entityRepositoryImplProvider.get(), singletonCImpl.lanConnectivityImplProvider.get());

          case 12: // SiteDetailViewModel
          // SiteDetailViewModel receives two fresh use cases from viewModelCImpl and, directly,
          // the shared EntityRepositoryImpl, so all three reach the same repository instance.
          return (T) new SiteDetailViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), viewModelCImpl.savedStateHandle, viewModelCImpl.observeSiteEntitiesUseCase(), singletonCImpl.entityRepositoryImplProvider.get(), singletonCImpl.settingsRepositoryImplProvider.get(), viewModelCImpl.sendEntityCommandUseCase());

          case 13: // SitesListViewModel
          // Seven arguments, among them this component's SavedStateHandle and the shared LAN
          // connectivity and cloud link repositories.
          return (T) new SitesListViewModel(ApplicationContextModule_ProvideContextFactory.provideContext(singletonCImpl.applicationContextModule), singletonCImpl.siteRepositoryImplProvider.get(), singletonCImpl.authRepositoryImplProvider.get(), viewModelCImpl.savedStateHandle, singletonCImpl.lanConnectivityImplProvider.get(), singletonCImpl.localDeviceRepositoryImplProvider.get(), singletonCImpl.cloudLinkRepositoryImplProvider.get());

          // Rejects ids outside 0 to 13 with an AssertionError carrying the id.
          default: throw new AssertionError(id);
        }
      }
    }
  }

  /**
   * Builder for view components attached directly to an activity. A View is required.
   */
  private static final class ViewCBuilder implements PergolaApplication_HiltComponents.ViewC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private View view;

    private ViewCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public ViewCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public PergolaApplication_HiltComponents.ViewC build() {
      // Throws IllegalStateException if view(...) was not called.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, view);
    }
  }

  /**
   * View component that keeps references to its parent components and defines no bindings of its
   * own.
   */
  private static final class ViewCImpl extends PergolaApplication_HiltComponents.ViewC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final ViewCImpl viewCImpl = this;

    private ViewCImpl(SingletonCImpl singletonCImpl, ActivityRetainedCImpl activityRetainedCImpl,
        ActivityCImpl activityCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }
  }

  /**
   * Builder for fragment components. A Fragment is required before build().
   */
  private static final class FragmentCBuilder implements PergolaApplication_HiltComponents.FragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private Fragment fragment;

    private FragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
    }

    @Override
    public FragmentCBuilder fragment(Fragment fragment) {
      this.fragment = Preconditions.checkNotNull(fragment);
      return this;
    }

    @Override
    public PergolaApplication_HiltComponents.FragmentC build() {
      // Throws IllegalStateException if fragment(...) was not called.
      Preconditions.checkBuilderRequirement(fragment, Fragment.class);
      return new FragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragment);
    }
  }

  /**
   * Fragment component that adds no bindings of its own. It passes factory requests up to the
   * activity and builds views attached to fragments.
   */
  private static final class FragmentCImpl extends PergolaApplication_HiltComponents.FragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl = this;

    private FragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        Fragment fragmentParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;


    }

    /**
     * Delegates to the activity component, so fragment view models use the same key map and a
     * ViewModelCBuilder tied to the same retained component. A new factory object is still built
     * on each call.
     */
    @Override
    public DefaultViewModelFactories.InternalFactoryFactory getHiltInternalFactoryFactory() {
      return activityCImpl.getHiltInternalFactoryFactory();
    }

    /**
     * Views inside fragments get a builder chained through this fragment, its activity, the
     * retained component and the singletons.
     */
    @Override
    public ViewWithFragmentComponentBuilder viewWithFragmentComponentBuilder() {
      return new ViewWithFragmentCBuilder(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl);
    }
  }

  /**
   * Builder for views hosted in a fragment. A View is required before build().
   */
  private static final class ViewWithFragmentCBuilder implements PergolaApplication_HiltComponents.ViewWithFragmentC.Builder {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private View view;

    private ViewWithFragmentCBuilder(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;
    }

    @Override
    public ViewWithFragmentCBuilder view(View view) {
      this.view = Preconditions.checkNotNull(view);
      return this;
    }

    @Override
    public PergolaApplication_HiltComponents.ViewWithFragmentC build() {
      // Throws IllegalStateException if view(...) was not called.
      Preconditions.checkBuilderRequirement(view, View.class);
      return new ViewWithFragmentCImpl(singletonCImpl, activityRetainedCImpl, activityCImpl, fragmentCImpl, view);
    }
  }

  /**
   * Component for a view inside a fragment. It holds references to all four enclosing components
   * and adds no bindings of its own.
   */
  private static final class ViewWithFragmentCImpl extends PergolaApplication_HiltComponents.ViewWithFragmentC {
    private final SingletonCImpl singletonCImpl;

    private final ActivityRetainedCImpl activityRetainedCImpl;

    private final ActivityCImpl activityCImpl;

    private final FragmentCImpl fragmentCImpl;

    private final ViewWithFragmentCImpl viewWithFragmentCImpl = this;

    private ViewWithFragmentCImpl(SingletonCImpl singletonCImpl,
        ActivityRetainedCImpl activityRetainedCImpl, ActivityCImpl activityCImpl,
        FragmentCImpl fragmentCImpl, View viewParam) {
      this.singletonCImpl = singletonCImpl;
      this.activityRetainedCImpl = activityRetainedCImpl;
      this.activityCImpl = activityCImpl;
      this.fragmentCImpl = fragmentCImpl;


    }
  }

  /**
   * Builder for service components. A Service is required before build().
   */
  private static final class ServiceCBuilder implements PergolaApplication_HiltComponents.ServiceC.Builder {
    private final SingletonCImpl singletonCImpl;

    private Service service;

    private ServiceCBuilder(SingletonCImpl singletonCImpl) {
      this.singletonCImpl = singletonCImpl;
    }

    @Override
    public ServiceCBuilder service(Service service) {
      this.service = Preconditions.checkNotNull(service);
      return this;
    }

    @Override
    public PergolaApplication_HiltComponents.ServiceC build() {
      // Throws IllegalStateException if service(...) was not called.
      Preconditions.checkBuilderRequirement(service, Service.class);
      return new ServiceCImpl(singletonCImpl, service);
    }
  }

  /**
   * Service component that keeps only a reference to the singleton component and defines no
   * bindings of its own.
   */
  private static final class ServiceCImpl extends PergolaApplication_HiltComponents.ServiceC {
    private final SingletonCImpl singletonCImpl;

    private final ServiceCImpl serviceCImpl = this;

    private ServiceCImpl(SingletonCImpl singletonCImpl, Service serviceParam) {
      this.singletonCImpl = singletonCImpl;


    }
  }
}
