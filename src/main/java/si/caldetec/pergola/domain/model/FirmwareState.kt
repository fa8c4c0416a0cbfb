/*
 * Seven firmware update states, with ordinals following declaration order from IDLE at 0 to FAILED
 * at 6.
 */
package si.caldetec.pergola.domain.model

enum class FirmwareState {
    IDLE, QUEUED, DOWNLOADING, VERIFYING, APPLYING, ROLLED_BACK, FAILED,
}
