/*
 * Two entity kinds; Entity's isCover and isLight compare its type against these.
 */
package si.caldetec.pergola.domain.model

enum class EntityType { COVER, LIGHT }
