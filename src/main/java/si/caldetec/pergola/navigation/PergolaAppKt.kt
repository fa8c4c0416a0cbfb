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

@Composable
public fun PergolaApp(
    root: AppRootViewModel = hiltViewModel(),
) {
    val navController = rememberNavController()
    // Coroutines launched here are cancelled when PergolaApp leaves composition, so a pending
    // home-route lookup is dropped along with it.
    val scope = rememberCoroutineScope()

    // Both intro completion and sign-out use this. It clears the whole back stack, so Back from
    // the home route leaves the app rather than returning to intro or settings.
    fun goHome() {
        scope.launch {
            val route = root.homeRoute()
            // Clear the whole back stack and go to the home route.
            navController.navigate(route) { popUpTo(0) { inclusive = true } }
        }
    }

    NavHost(navController = navController, startDestination = "intro") {
        composable("intro") {
            PergolaIntro(onFinished = { goHome() })
        }
        composable("welcome") {
            WelcomeScreen(
                onSetUpDevice = { navController.navigate("provision") },
                onControl = { navController.navigate("control") },
                onCloudLogin = { navController.navigate("login") },
                onAdvanced = { navController.navigate("settings") },
            )
        }
        // After provisioning, go to the control screen.
        composable("provision") {
            // Entries above welcome, including provision, are dropped and welcome is kept, so Back
            // from control lands on welcome.
            ProvisionScreen(
                onDone = {
                    navController.navigate("control") { popUpTo("welcome") }
                },
                onBack = { navController.popBackStack() },
            )
        }
        composable("control") {
            ControlScreen(
                onAddEndpoint = { deviceId -> navController.navigate(Routes.addEndpoint(deviceId)) },
                onSetUpDevice = { navController.navigate("provision") },
                onSettings = { navController.navigate("settings") },
                onLogin = { navController.navigate("login") },
                onSites = {
                    if (!navController.popBackStack("sites", inclusive = false)) {
                        navController.navigate("sites")
                    }
                },
            )
        }
        // Routes.addEndpoint must build a path that matches this pattern, or navigating to it
        // fails.
        composable("add_endpoint/{deviceId}", arguments = listOf(navArgument("deviceId") { type = NavType.StringType })) {
            AddEndpointWizardScreen(
                onClose = { navController.popBackStack() },
                onFinished = { navController.popBackStack() },
            )
        }
        composable("login") {
            LoginScreen(
                onLoggedIn = { ok ->
                    // true: go to sites and drop login from the back stack;
                    // false: go to control with a cleared back stack.
                    if (ok) {
                        // Login is popped so that Back from sites does not reopen the login form.
                        navController.navigate("sites") { popUpTo("login") { inclusive = true } }
                    } else {
                        navController.navigate("control") { popUpTo(0) { inclusive = true } }
                    }
                },
                onRegister = { navController.navigate("register") },
                onForgot = { navController.navigate("forgot_password") },
            )
        }
        // Returns to the login entry already on the stack and keeps it. If login is not on the
        // stack, this call does nothing and register stays open.
        composable("register") { RegisterScreen(onDone = { navController.popBackStack("login", inclusive = false) }) }
        composable("forgot_password") { ForgotPasswordScreen(onDone = { navController.popBackStack("login", inclusive = false) }) }
        composable("settings") {
            SettingsScreen(
                onBack = { navController.popBackStack() },
                onSignOut = { goHome() },
                onSignIn = { navController.navigate("login") },
                onSetUpDevice = { navController.navigate("provision") },
                onMqtt = { navController.navigate("settings/mqtt") },
                onFirmware = { navController.navigate("settings/firmware") },
            )
        }
        composable("settings/mqtt") { MqttScreen(onBack = { navController.popBackStack() }) }
        composable("settings/firmware") { FirmwareScreen(onBack = { navController.popBackStack() }) }
        composable("sites") {
            SitesListScreen(
                onSite = { siteId, name -> navController.navigate(Routes.siteDetail(siteId, name)) },
                onAddDevice = { navController.navigate("add_device") },
                onSettings = { navController.navigate("settings") },
                onControl = {
                    // If control is already on the back stack, pop back there
                    // instead of duplicating the route.
                    if (!navController.popBackStack("control", inclusive = false)) {
                        navController.navigate("control")
                    }
                },
            )
        }
        // The name query parameter is optional and defaults to "". orEmpty also covers a null
        // arguments bundle, so siteName is never null.
        composable("site/{siteId}?name={name}", arguments = listOf(
            navArgument("siteId") { type = NavType.StringType },
            navArgument("name") { type = NavType.StringType; defaultValue = "" },
        )) { entry ->
            val name = entry.arguments?.getString("name").orEmpty()
            SiteDetailScreen(siteName = name, onBack = { navController.popBackStack() })
        }
        composable("add_device") {
            AddDeviceWizardScreen(
                onBack = { navController.popBackStack() },
                onDone = { navController.popBackStack() },
            )
        }
    }
}
