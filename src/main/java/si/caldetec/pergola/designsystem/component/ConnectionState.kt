/*
 * Enumerates five connection states, with no behaviour attached to any of them.
 */
package si.caldetec.pergola.designsystem.component

enum class ConnectionState { LOCAL, CLOUD, CONNECTING, OFFLINE, ERROR }
