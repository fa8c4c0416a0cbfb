/*
 * Calls the view model's roofPairAgain when invoked, as a callable object.
 */
package si.caldetec.pergola.feature.sites

class RoofPairAgainAction(private val vm: ControlViewModel) {
    operator fun invoke() = vm.roofPairAgain()
}
