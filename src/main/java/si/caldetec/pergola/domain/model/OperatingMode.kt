/*
 * Two-valued mode choice between CLOUD and LOCAL operation.
 */
package si.caldetec.pergola.domain.model

enum class OperatingMode { CLOUD, LOCAL }
