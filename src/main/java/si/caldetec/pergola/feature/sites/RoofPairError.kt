/*
 * Lists the failure reasons a roof pairing attempt can report.
 */
package si.caldetec.pergola.feature.sites

enum class RoofPairError { NOT_LOCAL, PAIR_SEND, TEST_FAILED, TEST_STOP_FAILED }
