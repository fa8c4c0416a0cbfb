/*
 * Steps of the roof pairing flow; busy covers SENDING, NOTICE and TESTING.
 */
package si.caldetec.pergola.feature.sites

enum class RoofPairStep { IDLE, SENDING, NOTICE, TESTING, ASK, SUCCESS, RETRY }
