package si.caldetec.pergola.feature.sites

import si.caldetec.pergola.domain.model.Entity

/**
 * Runs [ControlViewModel.roofPairAttach] for [entity] from a coroutine in the
 * advanced section of `ControlScreen`.
 */
suspend fun attachRoofPair(vm: ControlViewModel, entity: Entity) = vm.roofPairAttach(entity)
