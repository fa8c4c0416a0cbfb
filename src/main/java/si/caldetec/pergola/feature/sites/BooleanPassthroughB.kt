/*
 * Returns its flag unchanged, callable only from a suspending context.
 */
package si.caldetec.pergola.feature.sites

internal suspend fun booleanPassthroughB(flag: Boolean): Boolean = flag
