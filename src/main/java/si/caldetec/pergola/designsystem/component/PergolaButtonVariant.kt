/*
 * Lists the three visual styles that PergolaButton can draw.
 */
package si.caldetec.pergola.designsystem.component

enum class PergolaButtonVariant { Primary, Secondary, Tertiary }
