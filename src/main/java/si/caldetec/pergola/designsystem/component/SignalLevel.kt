package si.caldetec.pergola.designsystem.component

/**
 * Controller Wi-Fi quality as [SignalChip] tints it; OFFLINE when the controller doesn't answer.
 */
enum class SignalLevel { GOOD, OK, WEAK, OFFLINE }
