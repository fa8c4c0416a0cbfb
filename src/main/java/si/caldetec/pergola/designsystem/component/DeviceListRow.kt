/*
 * Renders one device row in a list: a device glyph, the name with a status line, a segmented
 * control, a configure button, and an optional animated position slider below it. The control
 * shows up/stop/down for covers and on/off for LEDs. DeviceListRow reads all device state from the
 * Entity it is given and reports user actions only through its callbacks. The only state it keeps
 * itself is the slider's drag preview. StatusLine, CoverStatusText and coverStatus turn
 * availability and cover movement into text, picking a full or a shortened phrase by measuring it
 * against the width. SegmentStrip, SegmentDivider and SegmentCell build the control, where
 * SegmentCell switches between a plain click and a raw press-and-hold gesture, and PowerGlyph
 * draws the LED icon.
 */
package si.caldetec.pergola.designsystem.component

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.indication
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import si.caldetec.pergola.designsystem.R
import si.caldetec.pergola.designsystem.interaction.rememberPergolaHaptics
import si.caldetec.pergola.designsystem.interaction.rememberReducedMotion
import si.caldetec.pergola.designsystem.theme.brandBorder
import si.caldetec.pergola.designsystem.theme.brandText
import si.caldetec.pergola.designsystem.theme.brandTextSecondary
import si.caldetec.pergola.designsystem.theme.gold
import si.caldetec.pergola.designsystem.theme.neutral
import si.caldetec.pergola.designsystem.theme.segmentActive
import si.caldetec.pergola.designsystem.theme.segmentRail
import si.caldetec.pergola.designsystem.theme.pergolaNumericCaption
import si.caldetec.pergola.designsystem.theme.pergolaStatusText
import si.caldetec.pergola.domain.model.CoverMovement
import si.caldetec.pergola.domain.model.Entity

/** A press on a hold cell that lasts at least this long becomes a hold (start on hold, stop on release). */
private const val HOLD_THRESHOLD_MS = 350L

/**
 * One device list row:
 *
 *   [device-class glyph] [ name + status ]  [ ▲  ■  ▼ (covers) /  on  off (LED) ]  [ ⋮ ]
 *
 * Up/down, the LED cells and the slider need the entity to be available; stop and ⋮ always work.
 * A cover that supports positions can expand a position slider ([expandPosition]).
 */
@Composable
fun DeviceListRow(
    entity: Entity,
    onUp: () -> Unit,
    onStop: () -> Unit,
    onDown: () -> Unit,
    onToggleLight: (Boolean) -> Unit,
    onDimStart: () -> Unit,
    onDimStop: () -> Unit,
    onSetPosition: (Int) -> Unit,
    onConfig: () -> Unit,
    modifier: Modifier = Modifier,
    expandPosition: Boolean = false,
) {
    // The outer column stacks the main row and the slider, so the slider expands below the row and
    // does not squeeze it sideways.
    Column(modifier = modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                // A height minimum (not a fixed height), so the row grows when the name wraps.
                .heightIn(min = 76.dp)
                // Asymmetric: the trailing gutter (where ⋮ sits) is tight so the name/status column
                // gets the room.
                .padding(start = 16.dp, end = 8.dp, top = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Position is null for anything that is not a cover, and isOn is false both when the
            // light is off and when no light data exists.
            DeviceIcon(
                deviceClass = entity.deviceClass,
                available = entity.available,
                position = entity.cover?.position,
                isOn = entity.light?.on == true,
            )
            Spacer(Modifier.width(10.dp))
            // Weight 1 gives the name and status whatever width the icon, the fixed-width strip
            // and the 32 dp config button leave. A long name therefore wraps to at most two lines
            // and is then cut with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    entity.name,
                    style = MaterialTheme.typography.titleMedium,
                    color = if (entity.available) brandText else brandTextSecondary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.height(3.dp))
                // StatusLine receives the whole entity because it chooses between unavailable,
                // moving, cover and LED text on its own.
                StatusLine(entity)
            }
            Spacer(Modifier.width(8.dp))
            // Every entity that is not a cover takes the LED branch, so a non-cover with no light
            // data still shows the on/off cells.
            if (entity.isCover) {
                // Only OPENING and CLOSING count as moving here. Any other movement value, or a
                // null cover, leaves all three flags false.
                val movement = entity.cover?.movement
                val isOpening = movement == CoverMovement.OPENING
                val isClosing = movement == CoverMovement.CLOSING
                val isMoving = isOpening || isClosing
                // Up and down are disabled while the entity is unavailable, but the stop cell
                // below is hard-wired to enabled.
                SegmentStrip {
                    SegmentCell(
                        onClick = onUp,
                        enabled = entity.available,
                        active = isOpening,
                        contentDescription = stringResource(R.string.action_up),
                        content = {
                            Icon(
                                Icons.Filled.KeyboardArrowUp,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = if (isOpening) gold else brandText,
                            )
                        },
                    )
                    // With three 40 dp cells and two 1 dp dividers, the cover strip is 122 dp
                    // wide.
                    SegmentDivider()
                    // Stop is never drawn as the filled cell. It signals motion only through its
                    // gold tint, and stop = true switches its tap haptic to the stop tick.
                    SegmentCell(
                        onClick = onStop,
                        enabled = true,
                        active = false,
                        contentDescription = stringResource(R.string.action_stop),
                        stop = true,
                        content = {
                            Icon(
                                Icons.Filled.PauseCircle,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = if (isMoving) gold else brandText,
                            )
                        },
                    )
                    SegmentDivider()
                    // Down mirrors up: filled and gold only while the cover reports CLOSING.
                    SegmentCell(
                        onClick = onDown,
                        enabled = entity.available,
                        active = isClosing,
                        contentDescription = stringResource(R.string.action_down),
                        content = {
                            Icon(
                                Icons.Filled.KeyboardArrowDown,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = if (isClosing) gold else brandText,
                            )
                        },
                    )
                }
            } else {
                // A null light counts as off for the tint and the filled state of the on cell.
                val on = entity.light?.on == true
                SegmentStrip {
                    // This cell has both hold callbacks, so SegmentCell uses its raw hold gesture
                    // here. A press shorter than HOLD_THRESHOLD_MS turns the light on, and a
                    // longer one calls onDimStart, then onDimStop on release.
                    SegmentCell(
                        onClick = { onToggleLight(true) },
                        enabled = entity.available,
                        active = on,
                        contentDescription = stringResource(R.string.cd_led_on),
                        onHoldStart = onDimStart,
                        onHoldEnd = onDimStop,
                        content = { PowerGlyph(color = if (on) gold else brandText) },
                    )
                    SegmentDivider()
                    // Active also needs a known light state, so with no light data neither cell is
                    // filled. The off cell has no hold callbacks and is a plain click.
                    SegmentCell(
                        onClick = { onToggleLight(false) },
                        enabled = entity.available,
                        active = !on && entity.light != null,
                        contentDescription = stringResource(R.string.cd_led_off),
                        content = {
                            PowerGlyph(color = if (!on) gold else brandText)
                        },
                    )
                }
            }
            // Only 2 dp separates the strip from the config button, matching the tight 8 dp end
            // padding on the row.
            Spacer(Modifier.width(2.dp))
            // Config button. Kept subdued.
            Box(
                modifier = Modifier
                    .size(32.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = onConfig),
                contentAlignment = Alignment.Center,
            ) {
                // This icon carries the button's content description, because the Box around it
                // only holds the click.
                Icon(
                    Icons.Filled.MoreVert,
                    contentDescription = stringResource(R.string.action_configure),
                    modifier = Modifier.size(20.dp),
                    tint = brandTextSecondary,
                )
            }
        }

        // Position slider, animating open/closed rather than popping in.
        val showSlider = expandPosition && entity.isCover && entity.cover?.supportsPosition == true
        // Enter takes 220 ms fade and 240 ms expand, and exit takes 180 ms fade and 220 ms shrink.
        // Once the exit finishes the content leaves composition, so dragging and preview are
        // created afresh the next time the slider opens.
        AnimatedVisibility(
            visible = showSlider,
            enter = fadeIn(tween(220)) +
                    expandVertically(tween(240)),
            exit = fadeOut(tween(180)) +
                    shrinkVertically(tween(220)),
        ) {
            // The let guards the cover, which the content still reads while the exit animation
            // plays.
            entity.cover?.let {
                // While dragging, show the value the thumb is at — not the stale last-known position.
                var dragging by remember { mutableStateOf(false) }
                // The preview starts at the reported position, or at 0 when the cover reports
                // none.
                var preview by remember { mutableFloatStateOf(it.position?.toFloat() ?: 0f) }

                // Snap the preview to the reported position, unless the finger is on the slider.
                LaunchedEffect(it.position, dragging) {
                    // The effect is keyed on dragging as well as position, so it also runs when a
                    // drag ends. If the position is null, the preview keeps its current value
                    // instead of jumping to 0.
                    if (!dragging) preview = it.position?.toFloat() ?: preview
                }
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 12.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Every value change marks a drag in progress. The finish callback sends
                        // the position once per gesture, truncated by toInt, so a preview of 67.8
                        // sends 67.
                        PergolaSlider(
                            value = preview,
                            onValueChange = { dragging = true; preview = it },
                            onValueChangeFinished = {
                                dragging = false
                                onSetPosition(preview.toInt())
                            },
                            modifier = Modifier.weight(1f),
                            enabled = entity.available,
                        )
                        Spacer(Modifier.width(12.dp))
                        // The position is copied to a local value so the when below can smart-cast
                        // it to non-null.
                        val position = it.position
                        // Gold value while dragging.
                        Text(
                            when {
                                // While dragging, the label shows the truncated thumb value, the
                                // same number that onSetPosition will receive.
                                dragging -> stringResource(R.string.percent_value, preview.toInt())
                                // When idle, the label shows the reported position in its
                                // approximate format, and the dash covers covers that report none.
                                position != null -> stringResource(R.string.position_approx, position)
                                else -> "—"
                            },
                            // A fixed width, wide enough for the widest value.
                            modifier = Modifier.width(44.dp),
                            style = pergolaNumericCaption,
                            color = if (dragging) gold else brandTextSecondary,
                        )
                    }
                    // End labels under the slider.
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The closed label comes first, so it sits at the slider's left end and
                        // the open label at its right.
                        Text(
                            stringResource(R.string.cover_closed_end),
                            style = MaterialTheme.typography.labelSmall,
                            color = brandTextSecondary,
                        )
                        Text(
                            stringResource(R.string.cover_open_end),
                            style = MaterialTheme.typography.labelSmall,
                            color = brandTextSecondary,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Picks exactly one status line. Unavailable wins over moving, moving wins over a plain cover
 * status, and everything else shows LED on or off.
 */
@Composable
private fun StatusLine(entity: Entity) {
    // OPEN, CLOSED, STOPPED and a null cover or movement all count as not moving.
    val isMoving = when (entity.cover?.movement) {
        CoverMovement.OPENING, CoverMovement.CLOSING -> true
        else -> false
    }

    when {
        // The neutral 7 dp dot sits in the same place as the pulsing dot of the moving case, so
        // the text lines up across rows.
        !entity.available -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(7.dp).clip(CircleShape).background(neutral))
                Spacer(Modifier.width(6.dp))
                Text(
                    stringResource(R.string.status_unavailable),
                    style = pergolaStatusText,
                    color = brandTextSecondary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        // A moving cover gets a gold dot whose alpha pulses, followed by the same cover text used
        // when idle.
        isMoving -> {
            val reduced = rememberReducedMotion()
            // The alpha runs from 0.4 to 1 over 760 ms and reverses, one full pulse every 1520 ms.
            // With reduced motion the dot stays fully opaque.
            val alpha = if (reduced) 1f else rememberInfiniteTransition(label = "dot").animateFloat(
                initialValue = 0.4f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(760), RepeatMode.Reverse),
                label = "dot-alpha",
            ).value
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.size(7.dp).clip(CircleShape).background(gold.copy(alpha = alpha)),
                )
                Spacer(Modifier.width(6.dp))
                // Weight 1 limits the status text to the width left after the dot and spacer, and
                // that width is what CoverStatusText measures against.
                CoverStatusText(entity, Modifier.weight(1f))
            }
        }

        // An idle cover has no dot, so its text gets the full width.
        entity.isCover -> {
            CoverStatusText(entity, Modifier.fillMaxWidth())
        }

        else -> {
            // Any entity without light data reads as off here.
            val on = entity.light?.on == true
            val statusResId = if (on) R.string.status_on else R.string.status_off
            Text(
                stringResource(statusResId),
                style = pergolaStatusText,
                color = brandTextSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Shows a fallback form of the cover status instead of cutting off the full form, when the full
 * form does not fit.
 */
@Composable
private fun CoverStatusText(entity: Entity, modifier: Modifier = Modifier) {
    // The full status while it fits on one line, otherwise the short form.
    val (full, short) = coverStatus(entity)
    val measurer = rememberTextMeasurer()
    BoxWithConstraints(modifier) {
        val maxWidthPx = constraints.maxWidth
        // When both forms match, no measuring is done. Otherwise the result is cached until the
        // text or the width changes.
        val fits = full == short || remember(full, maxWidthPx) {
            // The text is measured as one unwrapped line in the same style it is drawn with. For
            // example, a full form 180 px wide in a 150 px box gives fits = false, so the short
            // form is shown.
            measurer.measure(full, pergolaStatusText, softWrap = false, maxLines = 1).size.width <= maxWidthPx
        }
        Text(
            if (fits) full else short,
            style = pergolaStatusText,
            color = brandTextSecondary,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Returns a pair of full and short text. The short form is what CoverStatusText falls back to when
 * the full form is too wide.
 */
@Composable
private fun coverStatus(entity: Entity): Pair<String, String> {
    // Open and closed use one string for both forms, so no measuring is needed.
    fun both(text: String): Pair<String, String> = text to text

    val cover = entity.cover
    val movement = cover?.movement
    val position = cover?.position
    // The formatted position is built once and shared by the moving, stopped and fallback cases.
    val pos = if (position != null) stringResource(R.string.position_approx, position) else null
    return when (movement) {
        CoverMovement.OPEN -> both(stringResource(R.string.status_open))
        CoverMovement.CLOSED -> both(stringResource(R.string.status_closed))
        // Opening and closing show the state plus the position in full, and drop the position in
        // the short form.
        CoverMovement.OPENING -> stringResource(R.string.status_opening).let { action -> joinState(action, pos) to action }
        CoverMovement.CLOSING -> stringResource(R.string.status_closing).let { action -> joinState(action, pos) to action }
        // Stopped does the reverse in its short form: it keeps the position and drops the word,
        // and falls back to the word only when the position is unknown.
        CoverMovement.STOPPED -> stringResource(R.string.status_stopped).let { action -> joinState(action, pos) to (pos ?: action) }
        else -> both(pos ?: stringResource(R.string.position_unknown))
    }
}

/** "<state> · <approx>" when a position is known, otherwise just the state. */
private fun joinState(word: String, approx: String?) = if (approx != null) "$word · $approx" else word

/** The segmented control: a rounded rail outlining the cells. */
@Composable
private fun SegmentStrip(content: @Composable RowScope.() -> Unit) {
    // Every cell fills the strip's 48 dp height and is 40 dp wide. Clipping to the 14 dp corners
    // rounds the fills of the two end cells.
    Row(
        Modifier
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(segmentRail)
            .border(1.dp, brandBorder, RoundedCornerShape(14.dp)),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

/** A thin vertical rail separating two cells, inset from the strip's top/bottom edges. */
@Composable
private fun SegmentDivider() {
    // The padding comes before the background, so only the middle 28 dp of the 48 dp strip is
    // painted.
    Box(
        Modifier
            .width(1.dp)
            .fillMaxHeight()
            .padding(vertical = 10.dp)
            .background(brandBorder),
    )
}

/**
 * One tappable cell of a [SegmentStrip]. It shrinks slightly while pressed (unless Reduce Motion is
 * on) and is filled when [active]. A tap fires a haptic tap (a stop tick when [stop]); when both
 * [onHoldStart] and [onHoldEnd] are set, a long press runs them on hold and release instead.
 */
@Composable
private fun RowScope.SegmentCell(
    onClick: () -> Unit,
    enabled: Boolean,
    active: Boolean,
    contentDescription: String,
    stop: Boolean = false,
    onHoldStart: (() -> Unit)? = null,
    onHoldEnd: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    // Both the hold and the click paths trigger haptics through this helper.
    val haptics = rememberPergolaHaptics()
    val reduceMotion = rememberReducedMotion()
    val interaction = remember { MutableInteractionSource() }
    // Pressed state comes only from this source. The hold gesture emits its own Press, Release and
    // Cancel events into it, and the click path passes it to clickable, so both drive the scale.
    val pressed by interaction.collectIsPressedAsState()
    // Under Reduce Motion the scale is dropped entirely, leaving the alpha/colour feedback.
    val scale by animateFloatAsState(
        targetValue = if (pressed && !reduceMotion) 0.93f else 1f,
        animationSpec = tween(150),
        label = "press",
    )
    // The ambient indication is used for both paths, so the hold cell draws the same press
    // feedback as a clicked cell.
    val indication = LocalIndication.current

    // A hold needs both callbacks (the LED on cell); anything else is a plain tap.
    val isHold = enabled && onHoldStart != null && onHoldEnd != null
    // The hold is a raw pointer gesture; otherwise a normal clickable.
    val interact = if (isHold) {
        // Without clickable there is no automatic ripple, so the indication is attached by hand to
        // the same interaction source.
        Modifier
            .indication(interaction, indication)
            .pointerInput(enabled) {
                awaitEachGesture {
                    // With requireUnconsumed set to false, a down that another handler already
                    // consumed still starts the gesture.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val press = PressInteraction.Press(down.position)
                    // The press is emitted as soon as the finger lands, so the cell shrinks before
                    // it is known whether this is a tap or a hold.
                    interaction.tryEmit(press)
                    // Released (or cancelled) within the threshold, or still down after it?
                    var settled = false
                    // The settled flag tells apart two results that are both null: a timeout,
                    // where settled stays false, and a cancellation within the threshold, where
                    // settled is true. A lift at 200 ms is a tap, a press still down at 350 ms is
                    // a hold, and a drag off at 100 ms is a cancel.
                    val up = withTimeoutOrNull(HOLD_THRESHOLD_MS) {
                        waitForUpOrCancellation().also { settled = true }
                    }
                    // Only a press still held when the timeout ends reaches onHoldStart, so a tap
                    // never triggers the hold callbacks.
                    if (!settled) {
                        // A hold: runs until the finger lifts.
                        haptics.tap()
                        // The hold path always uses the tap haptic; the stop flag only affects the
                        // clickable path.
                        onHoldStart()
                        // A lift, a cancelled pointer and a cancelled gesture (the cell disabled or
                        // gone) all reach the release and onHoldEnd, so a hold that started is
                        // ended either way.
                        try {
                            // Consuming the lift keeps other handlers from also treating it as a
                            // tap. A cancelled pointer returns null, and the finally block still
                            // runs.
                            waitForUpOrCancellation()?.consume()
                        } finally {
                            // The Release pairs with the earlier Press, so the pressed state
                            // clears and the cell scales back.
                            interaction.tryEmit(PressInteraction.Release(press))
                            onHoldEnd()
                        }
                    } else if (up != null) {
                        // A quick tap.
                        up.consume()
                        // Release is emitted before onClick, so the press feedback ends even if
                        // the callback changes the row.
                        interaction.tryEmit(PressInteraction.Release(press))
                        haptics.tap()
                        // A quick tap on the hold cell calls the same onClick as a plain cell
                        // would, so tapping the LED on cell still turns the light on.
                        onClick()
                    } else {
                        // Finger dragged off (a scroll).
                        interaction.tryEmit(PressInteraction.Cancel(press))
                    }
                }
            }
    } else {
        // When disabled, clickable ignores taps and emits no press, so a disabled cell neither
        // shrinks nor ripples.
        Modifier.clickable(
            // The source is the single press driver: the same one feeds `collectIsPressedAsState`
            // above (the 0.93 press scale) and the indication (the tap ripple).
            interactionSource = interaction,
            indication = indication,
            enabled = enabled,
            onClick = {
                if (stop) haptics.stop() else haptics.tap()
                onClick()
            },
        )
    }

    // The fixed 40 dp width keeps every cell the same size whatever glyph it holds.
    Box(
        modifier = Modifier
            .width(40.dp)
            .fillMaxHeight()
            // Fill only the ACTIVE cell; a press leaves no base tint, just the ripple.
            .background(if (active) segmentActive else Color.Transparent)
            // Disabled cells are dimmed.
            .alpha(if (enabled) 1f else 0.3f)
            .then(interact)
            .scale(scale)
            .semantics { this.contentDescription = contentDescription },
        contentAlignment = Alignment.Center,
    ) {
        // The content is drawn inside the scaled layer, so the glyph shrinks with the press.
        content()
    }
}

/** On/off power symbol: a broken circle (open arc gap at the top) with a vertical bar through the gap. */
@Composable
private fun PowerGlyph(color: Color, modifier: Modifier = Modifier) {
    // The glyph is drawn on a 20 dp canvas, close to the 22 dp arrow icons on the cover cells.
    Canvas(modifier = modifier.size(20.dp)) {
        // The stroke is converted to pixels, so the line weight stays the same on every screen
        // density.
        val stroke = 1.8.dp.toPx()
        // The inset keeps the round stroke inside the canvas: 0.9 dp plus 8% of 20 dp gives 2.5
        // dp, so the arc box is 15 dp. Angles run clockwise from three o'clock, so starting at -60
        // and sweeping 300 ends at 240, leaving a 60 degree gap centred on the top at -90. The bar
        // runs from 1.2 dp to 9.2 dp, so it rises above the arc's 2.5 dp top and ends just above
        // the 10 dp centre.
        val inset = stroke / 2f + size.minDimension * 0.08f
        // Open gap centred at the top: start after the gap, sweep clockwise around to just before it.
        drawArc(
            color = color,
            startAngle = -60f,
            sweepAngle = 300f,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = Size(size.width - 2 * inset, size.height - 2 * inset),
            style = Stroke(width = stroke, cap = StrokeCap.Round),
        )
        // Bar through the gap, poking above the arc ends.
        drawLine(
            color = color,
            start = Offset(size.width / 2f, size.height * 0.06f),
            end = Offset(size.width / 2f, size.height * 0.46f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
