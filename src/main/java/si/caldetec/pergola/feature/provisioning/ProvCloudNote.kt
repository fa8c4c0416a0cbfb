/*
 * Defines five named cloud-note states for provisioning, beginning with NONE.
 */
package si.caldetec.pergola.feature.provisioning

enum class ProvCloudNote { NONE, SIGNED_OUT_HINT, LINK, LATER, LINKED }
