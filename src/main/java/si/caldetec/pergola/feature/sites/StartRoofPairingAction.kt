/*
 * Calls the view model's startRoofPairing when invoked, as a callable object.
 */
package si.caldetec.pergola.feature.sites

class StartRoofPairingAction(private val vm: ControlViewModel) {
    operator fun invoke() = vm.startRoofPairing()
}
