/*
 * Visual tones a control key can take, including an armed danger tone.
 */
package si.caldetec.pergola.designsystem.component

enum class ControlKeyTone {
    Neutral,
    Active,
    Danger,
    DangerArmed,
}
