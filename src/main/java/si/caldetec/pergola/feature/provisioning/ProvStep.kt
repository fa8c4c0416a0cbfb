/*
 * Defines five provisioning steps, declared in order from SCAN to DONE.
 */
package si.caldetec.pergola.feature.provisioning

enum class ProvStep { SCAN, CONNECTING, WIFI, PROVISIONING, DONE }
