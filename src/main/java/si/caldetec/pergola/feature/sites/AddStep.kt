/*
 * Steps of the endpoint add wizard; AddEndpointUiState starts at TYPE.
 */
package si.caldetec.pergola.feature.sites

enum class AddStep { TYPE, DETAILS, PAIR, DONE }
