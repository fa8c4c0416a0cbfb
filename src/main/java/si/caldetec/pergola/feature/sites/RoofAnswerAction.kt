/*
 * Forwards a yes-or-no roof answer to the view model when invoked.
 */
package si.caldetec.pergola.feature.sites

class RoofAnswerAction(private val vm: ControlViewModel) {
    operator fun invoke(answer: Boolean) = vm.roofAnswer(answer)
}
