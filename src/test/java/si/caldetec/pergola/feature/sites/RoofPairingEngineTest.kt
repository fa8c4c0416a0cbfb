/*
 * Drives RoofPairingEngine in runTest's scope against a fake EntityRepository whose answers come
 * from fields: preflight for pairStatus, sent for pairEndpoint, and the tests queue for
 * pairingTest. Each call to pairEndpoint or pairingTest is logged in calls with its arguments
 * minus the last one, so assertions can check what was sent and whether a step was reached. The
 * engine's coroutines run only when the test calls runCurrent or advanceUntilIdle, which lets the
 * state be asserted between steps.
 */
package si.caldetec.pergola.feature.sites

import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import si.caldetec.pergola.domain.model.PairStatus
import si.caldetec.pergola.domain.model.PairTestResult
import si.caldetec.pergola.domain.repository.EntityRepository
import si.caldetec.pergola.domain.util.DataResult
import si.caldetec.pergola.domain.util.PergolaError
import si.caldetec.pergola.feature.fakeOf

/** The guided roof pairing steps: why a session stops, and how answers count failures. */
@OptIn(ExperimentalCoroutinesApi::class)
class RoofPairingEngineTest {
    /**
     * The first test turns this into a failure to reach NOT_LOCAL.
     */
    private var preflight: DataResult<PairStatus> = DataResult.Success(PairStatus(supported = false))
    private var sent: DataResult<Unit> = DataResult.Success(Unit)
    /**
     * removeFirst throws on an empty deque, so a test queues one result for each pairingTest call
     * it causes.
     */
    private val tests = ArrayDeque<PairTestResult>()
    private val calls = mutableListOf<String>()
    /**
     * The logged form is the list's toString without the last argument; for example,
     * pairingTest[dev, 4, true].
     */
    private val repository = fakeOf<EntityRepository>(
        "pairStatus" to { _ -> preflight },
        "pairEndpoint" to { args -> sent.also { calls += "pairEndpoint${args.dropLast(1)}" } },
        "pairingTest" to { args -> tests.removeFirst().also { calls += "pairingTest${args.dropLast(1)}" } },
    )

    @Test
    fun unreachablePreflightOrRefusedSendReturnsToRetryWithItsReason() = runTest {
        val engine = RoofPairingEngine(this, repository)
        // failures = 2 seeds the count; right after attach the step is RETRY.
        engine.attach("dev", "3", failures = 2)
        assertEquals(RoofPairStep.RETRY, engine.state.value.step)

        preflight = DataResult.Failure(PergolaError.Unreachable())
        engine.start()
        // Runs only tasks that are due now, without advancing virtual time.
        runCurrent()
        assertEquals(RoofPairStep.RETRY to RoofPairError.NOT_LOCAL, engine.state.value.let { it.step to it.error })
        // An unreachable preflight stops the session before any pairEndpoint call.
        assertFalse(calls.any { it.startsWith("pairEndpoint") })

        preflight = DataResult.Success(PairStatus(supported = false))
        sent = DataResult.Failure(PergolaError.Api(500, null, null))
        engine.start()
        runCurrent()
        assertEquals(RoofPairStep.RETRY to RoofPairError.PAIR_SEND, engine.state.value.let { it.step to it.error })
        // The count is still 2 after a PAIR_SEND error, so a refused send adds no failure.
        assertEquals(2, engine.state.value.failures)
    }

    @Test
    fun eachNoAnswerCountsAFailureUntilTheRoofMoves() = runTest {
        val engine = RoofPairingEngine(this, repository)
        // Starts from one failure with light on; the queue answers the two tests in the order
        // given.
        engine.attach("dev", "3", testUid = "4", light = true, failures = 1)
        tests += listOf(PairTestResult.STOP_FAILED, PairTestResult.SENT)

        engine.testAgain()
        runCurrent()
        // After runCurrent alone the step is NOTICE; reaching ASK needs the delayed work that
        // advanceUntilIdle runs.
        assertEquals(RoofPairStep.NOTICE, engine.state.value.step)
        advanceUntilIdle()
        assertEquals(RoofPairStep.ASK to RoofPairError.TEST_STOP_FAILED, engine.state.value.let { it.step to it.error })
        // The logged arguments are dev, testUid 4 and light true.
        assertEquals("pairingTest[dev, 4, true]", calls.last())

        engine.answer(false)
        // A "no" answer raises failures from 1 to 2 and returns to RETRY.
        assertEquals(RoofPairStep.RETRY to 2, engine.state.value.let { it.step to it.failures })
        // Answers count only while the question is asked.
        engine.answer(true)
        assertEquals(RoofPairStep.RETRY, engine.state.value.step)

        engine.testAgain()
        advanceUntilIdle()
        assertEquals(RoofPairStep.ASK to null, engine.state.value.let { it.step to it.error })
        engine.answer(true)
        // A "yes" answer gives SUCCESS and leaves failures at 2.
        assertEquals(RoofPairStep.SUCCESS to 2, engine.state.value.let { it.step to it.failures })

        engine.restart()
        // Only the key built from attach's ids and the light flag survive; every other field is
        // back to its default, failures included.
        assertEquals(RoofPairState(key = "dev:3", light = true), engine.state.value)
    }
}
