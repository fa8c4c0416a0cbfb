/*
 * Stages of the roof sequence, starting from CODE_KEY in RoofPairState.
 */
package si.caldetec.pergola.feature.sites

enum class RoofSeqStage { CODE_KEY, GAP, STOP, STOP_AGAIN }
