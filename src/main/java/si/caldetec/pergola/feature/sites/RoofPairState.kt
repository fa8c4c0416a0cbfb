/*
 * Holds roof pairing UI state: step, sequence stage, progress values, failure count and error.
 */
package si.caldetec.pergola.feature.sites

data class RoofPairState(
    val key: String? = null,
    val light: Boolean = false,
    val step: RoofPairStep = RoofPairStep.IDLE,
    val failures: Int = 0,
    val stage: RoofSeqStage = RoofSeqStage.CODE_KEY,
    val guideProgress: Float = 0f,
    val overall: Float = 0f,
    val error: RoofPairError? = null,
) {
    /**
     * ASK, SUCCESS, RETRY and IDLE count as not busy.
     */
    val busy: Boolean
        get() = step == RoofPairStep.SENDING || step == RoofPairStep.NOTICE || step == RoofPairStep.TESTING
}
