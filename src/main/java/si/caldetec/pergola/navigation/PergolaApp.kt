/*
 * Builds the app's single navigation graph: a NavHost that starts on the intro route and maps each
 * route in Routes to its screen, handing each screen lambdas that move between routes. One
 * NavController, remembered for this composition, carries all navigation, so screens only call
 * back and never touch it. The home destination isn't fixed: goHome asks the AppRootViewModel for
 * it inside a coroutine and then resets the back stack, and the intro's finish and sign-out both
 * take that path. Other transitions either push a route, pop to an entry already on the stack, or
 * trim the stack with popUpTo.
 */
package si.caldetec.pergola.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import si.caldetec.pergola.designsystem.component.PergolaIntro
import si.caldetec.pergola.feature.auth.ForgotPasswordScreen
import si.caldetec.pergola.feature.auth.LoginScreen
import si.caldetec.pergola.feature.auth.RegisterScreen
import si.caldetec.pergola.feature.auth.WelcomeScreen
import si.caldetec.pergola.feature.provisioning.AddDeviceWizardScreen
import si.caldetec.pergola.feature.provisioning.ProvisionScreen
import si.caldetec.pergola.feature.settings.FirmwareScreen
import si.caldetec.pergola.feature.settings.MqttScreen
import si.caldetec.pergola.feature.settings.SettingsScreen
import si.caldetec.pergola.feature.sites.AddEndpointWizardScreen
import si.caldetec.pergola.feature.sites.ControlScreen
import si.caldetec.pergola.feature.sites.SiteDetailScreen
import si.caldetec.pergola.feature.sites.SitesListScreen

/**
 * root defaults to a Hilt-provided view model, so callers normally pass nothing, but a caller can
 * supply its own instance.
 */
@Composable
fun PergolaApp(
    root: AppRootViewModel = hiltViewModel(),
) {
    val navController = rememberNavController()
    // The scope is tied to this composable, so a goHome launch still running when PergolaApp
    // leaves composition is cancelled before it navigates.
    val scope = rememberCoroutineScope()

    // root.homeRoute() runs inside the launched coroutine, so navigation happens only after the
    // home route is known, and each call recomputes it.
    fun goHome() {
        scope.launch {
            val route = root.homeRoute()
            // Clear the whole back stack and go to the home route.
            navController.navigate(route) { popUpTo(0) { inclusive = true } }
        }
    }

    // goHome pops everything inclusively, so the intro entry is gone once home is shown and
    // pressing back from home does not return to it.
    NavHost(navController = navController, startDestination = Routes.INTRO) {
        composable(Routes.INTRO) {
            PergolaIntro(onFinished = { goHome() })
        }
        composable(Routes.WELCOME) {
            WelcomeScreen(
                onSetUpDevice = { navController.navigate(Routes.PROVISION) },
                onControl = { navController.navigate(Routes.CONTROL) },
                onCloudLogin = { navController.navigate(Routes.LOGIN) },
                onAdvanced = { navController.navigate(Routes.SETTINGS) },
            )
        }
        // After provisioning, go to the control screen.
        composable(Routes.PROVISION) {
            // popUpTo(WELCOME) is not inclusive: provision and anything above welcome are removed,
            // so back from control lands on welcome.
            ProvisionScreen(
                onDone = {
                    navController.navigate(Routes.CONTROL) { popUpTo(Routes.WELCOME) }
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable(Routes.CONTROL) {
            // onSites pops back to an existing sites entry when there is one; popBackStack returns
            // false when sites is absent, and only then is a new entry pushed, so switching
            // between control and sites does not grow the stack.
            ControlScreen(
                onAddEndpoint = { deviceId -> navController.navigate(Routes.addEndpoint(deviceId)) },
                onSetUpDevice = { navController.navigate(Routes.PROVISION) },
                onSettings = { navController.navigate(Routes.SETTINGS) },
                onLogin = { navController.navigate(Routes.LOGIN) },
                onSites = {
                    if (!navController.popBackStack(Routes.SITES, inclusive = false)) {
                        navController.navigate(Routes.SITES)
                    }
                },
            )
        }
        // ADD_ENDPOINT is matched against the string Routes.addEndpoint builds, with ARG_DEVICE_ID
        // parsed as a string; closing and finishing both pop one entry.
        composable(Routes.ADD_ENDPOINT, arguments = listOf(navArgument(Routes.ARG_DEVICE_ID) { type = NavType.StringType })) {
            AddEndpointWizardScreen(
                onClose = { navController.popBackStack() },
                onFinished = { navController.popBackStack() },
            )
        }
        composable(Routes.LOGIN) {
            LoginScreen(
                onLoggedIn = { ok ->
                    // true: go to sites and drop login from the back stack;
                    // false: go to control with a cleared back stack.
                    if (ok) {
                        // Only login and what is above it are popped, so entries below stay; from
                        // control then login, the stack becomes control then sites.
                        navController.navigate(Routes.SITES) { popUpTo(Routes.LOGIN) { inclusive = true } }
                    } else {
                        navController.navigate(Routes.CONTROL) { popUpTo(0) { inclusive = true } }
                    }
                },
                onRegister = { navController.navigate(Routes.REGISTER) },
                onForgot = { navController.navigate(Routes.FORGOT_PASSWORD) },
            )
        }
        // Popping to LOGIN non-inclusively removes register and leaves login on top; if login is
        // not on the stack, popBackStack returns false and nothing is popped.
        composable(Routes.REGISTER) { RegisterScreen(onDone = { navController.popBackStack(Routes.LOGIN, inclusive = false) }) }
        composable(Routes.FORGOT_PASSWORD) { ForgotPasswordScreen(onDone = { navController.popBackStack(Routes.LOGIN, inclusive = false) }) }
        composable(Routes.SETTINGS) {
            // Sign-out reuses goHome, so the home route is asked for again after signing out and
            // the whole stack is cleared.
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onSignOut = { goHome() },
                onSignIn = { navController.navigate(Routes.LOGIN) },
                onSetUpDevice = { navController.navigate(Routes.PROVISION) },
                onMqtt = { navController.navigate(Routes.MQTT) },
                onFirmware = { navController.navigate(Routes.FIRMWARE) },
            )
        }
        composable(Routes.MQTT) { MqttScreen(onBack = { navController.popBackStack() }) }
        composable(Routes.FIRMWARE) { FirmwareScreen(onBack = { navController.popBackStack() }) }
        composable(Routes.SITES) {
            SitesListScreen(
                onSite = { siteId, name -> navController.navigate(Routes.siteDetail(siteId, name)) },
                onAddDevice = { navController.navigate(Routes.ADD_DEVICE) },
                onSettings = { navController.navigate(Routes.SETTINGS) },
                onControl = {
                    // If control is already on the back stack, pop back there
                    // instead of duplicating the route.
                    if (!navController.popBackStack(Routes.CONTROL, inclusive = false)) {
                        navController.navigate(Routes.CONTROL)
                    }
                },
            )
        }
        // The site name defaults to an empty string, so a detail route without a name still
        // matches; orEmpty also covers a null arguments bundle. Only the name is passed on here.
        composable(Routes.SITE_DETAIL, arguments = listOf(
            navArgument(Routes.ARG_SITE_ID) { type = NavType.StringType },
            navArgument(Routes.ARG_SITE_NAME) { type = NavType.StringType; defaultValue = "" },
        )) { entry ->
            val name = entry.arguments?.getString(Routes.ARG_SITE_NAME).orEmpty()
            SiteDetailScreen(siteName = name, onBack = { navController.popBackStack() })
        }
        // Back and done both pop a single entry, returning to whatever screen opened the wizard.
        composable(Routes.ADD_DEVICE) {
            AddDeviceWizardScreen(
                onBack = { navController.popBackStack() },
                onDone = { navController.popBackStack() },
            )
        }
    }
}
