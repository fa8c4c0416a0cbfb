/*
 * Lists the two security levels a provisioning session can choose between.
 */
package si.caldetec.pergola.domain.model

enum class ProvSecurity {
    SECURITY_1,

    SECURITY_2,
}
