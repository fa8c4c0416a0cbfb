/*
 * Tags the route a controller's entities were last read over.
 */
package si.caldetec.pergola.feature.sites

enum class ControllerPath { LAN, CLOUD }
