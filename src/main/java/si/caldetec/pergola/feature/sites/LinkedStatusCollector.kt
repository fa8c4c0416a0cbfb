package si.caldetec.pergola.feature.sites

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.domain.repository.CloudLinkResult
import si.caldetec.pergola.domain.repository.CloudLinkStatus

// Publishes the latest cloud link statuses. A device that reports a new link is
// announced once (`announcedLinks` de-dups per device id) with a "Linked" message.
internal class LinkedStatusCollector(
    private val model: ControlViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<Map<String, CloudLinkStatus>> {
    override suspend fun emit(value: Map<String, CloudLinkStatus>) {
        // `add` runs only for newly linked entries because `&&` short-circuits; it returns false
        // for an id already announced, so each device id passes this filter at most once.
        val newly = value.filter {
            (it.value.result as? CloudLinkResult.Linked)?.newlyLinked == true &&
                model.announcedLinks.add(it.key)
        }
        // The whole map replaces `cloudLinks` on every emission; the message changes only when
        // something was newly announced.
        model._state.update {
            it.copy(
                cloudLinks = value,
                message = if (newly.isNotEmpty()) model.context.getString(R.string.link_linked) else it.message,
            )
        }
        if (newly.isNotEmpty()) {
            // Launched in `scope`, so `emit` returns without waiting for the announcement.
            scope.launch { model.loadAccountDevices() }
        }
    }
}
