/*
 * Draws an on-screen game controller and turns touches into integer button codes sent through
 * onButtonDown and onButtonUp, plus plain callbacks for rewind, fast forward, menu, reset and
 * players. VirtualGamepadOverlay lays out the pieces. DPadCluster and ActionButtonsCluster each
 * run one pointer loop over their whole area and map touch positions to codes, while the
 * rectangle, round and rewind buttons each handle their own press and release. Each hold-style
 * piece keeps its own pressed state and sends the ups for anything still held when edit mode turns
 * on, because edit mode removes or stops its touch handling. In edit mode, drags on the three
 * lower clusters become new offsets in a copied GamepadLayoutConfig passed to onConfigChanged, and
 * the caller must pass that config back in for a cluster to move.
 */
package com.evneza.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// On-screen controller: the L and R shoulder buttons, the reset, rewind, menu, fast-forward and
// players row, the D-pad and action clusters, and the select/start row. In edit mode the clusters
// can be dragged to change their offsets in the layout config.
@Composable
fun VirtualGamepadOverlay(
    onButtonDown: (Int) -> Unit,
    onButtonUp: (Int) -> Unit,
    console: String? = null,
    isFastForward: Boolean = false,
    isTurbo: Boolean = false,
    // ── Layout / Edit Mode ─────────────────────
    config: GamepadLayoutConfig = GamepadLayoutConfig(),
    isEditMode: Boolean = false,
    isVisible: Boolean = true,
    onConfigChanged: (GamepadLayoutConfig) -> Unit = {},
    // ── Controls ───────────────────────────────
    onRewindStart: () -> Unit = {}, onRewindStop: () -> Unit = {},
    onFastForwardToggle: () -> Unit = {}, onTurboToggle: () -> Unit = {},
    onMultiplayerClick: () -> Unit = {}, onMenuClick: () -> Unit = {}, onResetClick: () -> Unit = {}
) {
    // The drag handlers outlive config changes and read the latest config and callback here.
    val latestConfig by rememberUpdatedState(config)
    val latestOnConfigChanged by rememberUpdatedState(onConfigChanged)
    // The top row and the three clusters are siblings in one full-size box, each aligned to its
    // own edge; a cluster's config offset is applied after its alignment and padding, so an offset
    // of zero leaves it in its default corner.
    Box(modifier = Modifier.fillMaxSize()) {
        // ── TOP ROW: L SHOULDER ── [REW/MENU/FF] ── R SHOULDER ──
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Left shoulder (button codes are single-bit masks)
            if (isVisible || isEditMode) {
                // In edit mode the shoulders are drawn even when isVisible is false, but
                // GamepadRectButton attaches no touch handling while editing, so they only show
                // position.
                GamepadRectButton("L", 1024, onButtonDown, onButtonUp, width = 50.dp, height = 36.dp, isEditMode = isEditMode)
            } else {
                // The spacer has the same 50 dp width as the button, so SpaceBetween keeps the
                // centre row in the same place whether the shoulders are shown or hidden.
                Spacer(modifier = Modifier.width(50.dp))
            }

            // Center Reset, Rewind, Menu, Fast forward & Players
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The centre row is drawn whatever isVisible says; in edit mode these buttons
                // disable their clicks or touch handling but stay drawn.
                ResetButton(onResetClick, width = 44.dp, height = 34.dp, isEditMode = isEditMode)

                // Rewind Hold Button
                RewindButton(onRewindStart, onRewindStop, width = 44.dp, height = 34.dp, isEditMode = isEditMode)

                // Menu button
                Box(
                    modifier = Modifier
                        .height(34.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xCCF15A29))
                        .clickable(enabled = !isEditMode, onClick = onMenuClick)
                        .padding(horizontal = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // The text is fixed and is not scaled with the buttons around it.
                    Text("MENU", color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Black, letterSpacing = 0.5.sp)
                }

                // Fast forward toggle
                FastForwardButton(isFastForward, onFastForwardToggle, width = 44.dp, height = 34.dp, isEditMode = isEditMode)

                // This button is wider than its neighbours so the longer label fits at the same 34
                // dp height.
                MultiplayerButton(onMultiplayerClick, width = 64.dp, height = 34.dp, isEditMode = isEditMode)
            }

            // Right shoulder
            if (isVisible || isEditMode) {
                GamepadRectButton("R", 2048, onButtonDown, onButtonUp, width = 50.dp, height = 36.dp, isEditMode = isEditMode)
            } else {
                Spacer(modifier = Modifier.width(50.dp))
            }
        }

        // isVisible hides the three lower clusters only outside edit mode; while editing they are
        // always drawn so they can be dragged into place.
        if (isVisible || isEditMode) {
            // ── D-PAD (Draggable) ──────────────────────
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(start = 20.dp, bottom = 20.dp)
                    .offset { IntOffset(config.dpadOffsetX.roundToInt(), config.dpadOffsetY.roundToInt()) }
                    .graphicsLayer {
                        // graphicsLayer scales the drawn cluster around its centre and fades it,
                        // without changing the space it takes in layout; all three clusters share
                        // the same buttonScale and buttonOpacity.
                        scaleX = config.buttonScale
                        scaleY = config.buttonScale
                        alpha = config.buttonOpacity
                    }
                    .then(
                        if (isEditMode) {
                            // The tinted frame and drag handler exist only in edit mode, when the
                            // D-pad inside returns from its own pointerInput at once, so the drag
                            // events reach this handler.
                            Modifier
                                .border(2.dp, Color(0xFF38BDF8), RoundedCornerShape(16.dp))
                                .background(Color(0x3338BDF8), RoundedCornerShape(16.dp))
                                .pointerInput(Unit) {
                                    // The block runs for the whole drag and adds each delta to the
                                    // latest offsets. Offsets are in pixels: a 12.6 px drag added
                                    // to 0 is drawn at an IntOffset of 13.
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        // Each drag step builds a copy from latestConfig rather
                                        // than the config captured when the handler started; if
                                        // the caller never passes the new config back, every step
                                        // adds to the same old offsets and the box stays where it
                                        // was.
                                        latestOnConfigChanged(
                                            latestConfig.copy(
                                                dpadOffsetX = latestConfig.dpadOffsetX + dragAmount.x,
                                                dpadOffsetY = latestConfig.dpadOffsetY + dragAmount.y
                                            )
                                        )
                                    }
                                }
                        } else {
                            // Outside edit mode nothing here handles touches, so they go only to
                            // the D-pad inside.
                            Modifier
                        }
                    )
            ) {
                // The column centres the edit label over the pad, and the frame above wraps both.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (isEditMode) {
                        // The label appears only while editing, so the frame grows by its height
                        // then.
                        Text("D-PAD (DRAG)", color = Color(0xFF38BDF8), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top=4.dp))
                    }
                    // The codes passed here only choose which arrow lights up; the codes the pad
                    // actually sends come from GamepadButton inside DPadCluster.
                    DPadCluster(
                        upCode = GamepadButton.DPAD_UP,
                        downCode = GamepadButton.DPAD_DOWN,
                        leftCode = GamepadButton.DPAD_LEFT,
                        rightCode = GamepadButton.DPAD_RIGHT,
                        onButtonDown = onButtonDown,
                        onButtonUp = onButtonUp,
                        isEditMode = isEditMode
                    )
                }
            }

            // ── ABXY ACTION BUTTONS (Draggable) ────────
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 20.dp, bottom = 20.dp)
                    .offset { IntOffset(config.actionOffsetX.roundToInt(), config.actionOffsetY.roundToInt()) }
                    .graphicsLayer {
                        scaleX = config.buttonScale
                        scaleY = config.buttonScale
                        alpha = config.buttonOpacity
                    }
                    .then(
                        if (isEditMode) {
                            // Same edit frame and drag pattern as the D-pad, writing actionOffsetX
                            // and actionOffsetY instead.
                            Modifier
                                .border(2.dp, Color(0xFFF43F5E), RoundedCornerShape(16.dp))
                                .background(Color(0x33F43F5E), RoundedCornerShape(16.dp))
                                .pointerInput(Unit) {
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        // Uses the same latest-config rule as the D-pad drag, so
                                        // the two clusters' offsets never overwrite each other
                                        // with stale values.
                                        latestOnConfigChanged(
                                            latestConfig.copy(
                                                actionOffsetX = latestConfig.actionOffsetX + dragAmount.x,
                                                actionOffsetY = latestConfig.actionOffsetY + dragAmount.y
                                            )
                                        )
                                    }
                                }
                        } else {
                            Modifier
                        }
                    )
            ) {
                // The edit label stacks above the cluster, and the cluster's 136 dp box keeps its
                // own size.
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    if (isEditMode) {
                        Text("BUTTONS (DRAG)", color = Color(0xFFF43F5E), fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top=4.dp))
                    }
                    // Positional arguments in bitA, bitB, bitX, bitY order: A sends 256, B sends
                    // 1, X sends 512 and Y sends 2.
                    ActionButtonsCluster(
                        256,
                        1,
                        512,
                        2,
                        onButtonDown,
                        onButtonUp,
                        console,
                        isTurbo,
                        isEditMode
                    )
                }
            }

            // ── SELECT / START Row (Draggable) ──────────────────
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 16.dp)
                    .offset { IntOffset(config.startSelectOffsetX.roundToInt(), config.startSelectOffsetY.roundToInt()) }
                    .graphicsLayer {
                        scaleX = config.buttonScale
                        scaleY = config.buttonScale
                        alpha = config.buttonOpacity
                    }
                    .then(
                        if (isEditMode) {
                            // Third draggable box, writing startSelectOffsetX and
                            // startSelectOffsetY with the same latest-config rule.
                            Modifier
                                .border(2.dp, Color(0xFFFBBF24), RoundedCornerShape(12.dp))
                                .background(Color(0x33FBBF24), RoundedCornerShape(12.dp))
                                .pointerInput(Unit) {
                                    detectDragGestures { change, dragAmount ->
                                        change.consume()
                                        latestOnConfigChanged(
                                            latestConfig.copy(
                                                startSelectOffsetX = latestConfig.startSelectOffsetX + dragAmount.x,
                                                startSelectOffsetY = latestConfig.startSelectOffsetY + dragAmount.y
                                            )
                                        )
                                    }
                                }
                        } else {
                            Modifier
                        }
                    )
            ) {
                // The 4 dp padding keeps the two buttons clear of the edit border drawn on the
                // outer box.
                Column(modifier = Modifier.padding(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    if (isEditMode) {
                        Text("SELECT / START (DRAG)", color = Color(0xFFFBBF24), fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom=4.dp))
                    }
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // SELECT sends 4 and START sends 8, each as a plain hold button: down on
                        // press, up on release or cancel.
                        GamepadRectButton("SELECT", 4, onButtonDown, onButtonUp, width = 72.dp, height = 32.dp, isEditMode = isEditMode)
                        GamepadRectButton("START", 8, onButtonDown, onButtonUp, width = 72.dp, height = 32.dp, isEditMode = isEditMode)
                    }
                }
            }
        }
    }
}

/**
 * D-PAD cluster — smooth diagonal input with first-direction-wins blocking.
 * 
 * Tracks "primaryCode" — the first direction pressed in a sequence.
 * Pressing a second direction mid-hold is ignored (blocked) to prevent 
 * diagonal glitches when fingers roll across the D-pad zones.
 * 
 * Diagonal emulation: when two perpendicular directions ARE pressed 
 * (near corner), emit both codes simultaneously for true diagonal movement.
 */
@Composable
fun DPadCluster(
    upCode: Int, downCode: Int, leftCode: Int, rightCode: Int,
    onButtonDown: (Int) -> Unit, onButtonUp: (Int) -> Unit,
    isEditMode: Boolean,
    modifier: Modifier = Modifier
) {
    // A raw density factor is used to turn the dp constants below into pixels by hand; pixels = dp
    // × density.
    val density = LocalDensity.current.density
    // The deadzone radius uses maxDistPx, which is three 32 dp cells (96 dp); its centre is the
    // centre of this 128 dp box.
    val sizeDp = 128.dp
    
    // True area bounds for the diamond shape
    val maxDistPx = remember(density) { (32f * 3f) * density }
    
    // Deadzone: 30% radius — ignore center touches to prevent accidental inputs
    val deadzoneSq = remember(maxDistPx) { (maxDistPx * 0.30f).let { it * it } }

    // Current set of active D-pad codes for diagonal emulation
    var activeCodes by remember { mutableStateOf(emptySet<Int>()) }
    // First direction pressed — locked until finger lifts
    var primaryCode by remember { mutableStateOf(0) }

    // Button rects for hit testing (relative to the D-pad Box)
    var upRect by remember { mutableStateOf(Rect.Zero) }
    // Each rect starts as Rect.Zero, which contains no point, so no direction registers until the
    // first layout pass fills in the bounds.
    var downRect by remember { mutableStateOf(Rect.Zero) }
    var leftRect by remember { mutableStateOf(Rect.Zero) }
    var rightRect by remember { mutableStateOf(Rect.Zero) }

    // Reset active codes when entering edit mode
    LaunchedEffect(isEditMode) {
        if (isEditMode) {
            // The restarted pointerInput skips releaseAction, so held codes get their up here.
            activeCodes.forEach { onButtonUp(it) }
            // Clearing the set also drops the highlight on every arrow.
            activeCodes = emptySet()
            // Zero means no direction is locked, so the next touch outside the deadzone picks a
            // new primary.
            primaryCode = 0
        }
    }

    // Haptic feedback fires from dispatchAction whenever a non-empty set of directions replaces
    // the previous one.
    val haptics = LocalHapticFeedback.current

    // Dispatch set of directions (one or two for diagonal).
    // First-direction-wins: once primaryCode is set, only emit that direction
    // PLUS the perpendicular for diagonal emulation near corners.
    fun dispatchAction(dragPos: Offset, rects: List<Rect>) {
        // The deadzone centre is the pad's centre, 64 dp on each axis in pixels. At density 2 that
        // is (128, 128) px.
        val cx = sizeDp.value * density / 2f
        // The box is square, so the centre has the same value on both axes.
        val cy = sizeDp.value * density / 2f
        
        // Circular containment check
        val distSq = (dragPos.x - cx) * (dragPos.x - cx) + (dragPos.y - cy) * (dragPos.y - cy)
        // At density 2, maxDistPx is 192 px and the deadzone radius is 0.3 × 192 = 57.6 px (28.8
        // dp). A touch closer than that to the centre gives an empty set, which releases
        // everything held, but primaryCode stays locked.
        val touchedCodes = if (distSq > deadzoneSq) {
            // The list position decides the code, so callers must pass the rects in up, down,
            // left, right order; a point inside two overlapping rects yields both codes.
            rects.mapIndexedNotNull { index, rect ->
                if (rect.contains(dragPos)) {
                    when (index) {
                        0 -> GamepadButton.DPAD_UP
                        1 -> GamepadButton.DPAD_DOWN
                        2 -> GamepadButton.DPAD_LEFT
                        3 -> GamepadButton.DPAD_RIGHT
                        else -> null
                    }
                } else null
            }.toSet()
        } else {
            emptySet()
        }

        // ── First-direction-wins logic ──
        // If we already have a primary direction locked, only allow:
        // - The primary direction itself (still held)
        // - A perpendicular second (for diagonal emulation at corners)
        // Block opposite directions (e.g., LEFT when primary is RIGHT)
        val filteredCodes = if (primaryCode != 0 && touchedCodes.isNotEmpty()) {
            // Only the opposite of the primary is removed, and the primary itself need not still
            // be touched. With UP locked, sliding onto LEFT gives {LEFT}, and sliding onto DOWN
            // gives an empty set, releasing all codes.
            touchedCodes.filter { code ->
                when (primaryCode) {
                    GamepadButton.DPAD_UP -> code != GamepadButton.DPAD_DOWN // block opposite
                    GamepadButton.DPAD_DOWN -> code != GamepadButton.DPAD_UP
                    GamepadButton.DPAD_LEFT -> code != GamepadButton.DPAD_RIGHT
                    GamepadButton.DPAD_RIGHT -> code != GamepadButton.DPAD_LEFT
                    else -> true
                }
            }.toSet()
        } else if (primaryCode == 0 && touchedCodes.isNotEmpty()) {
            // First press — lock the primary to the FIRST code only
            // We take the code that was touched first in the mapping
            val firstCode = when {
                // When the first touch hits several rects, the lock goes to the first match in the
                // order up, down, left, right. For example, {LEFT, UP} locks UP and emits only
                // {UP}.
                touchedCodes.contains(GamepadButton.DPAD_UP) -> GamepadButton.DPAD_UP
                touchedCodes.contains(GamepadButton.DPAD_DOWN) -> GamepadButton.DPAD_DOWN
                touchedCodes.contains(GamepadButton.DPAD_LEFT) -> GamepadButton.DPAD_LEFT
                touchedCodes.contains(GamepadButton.DPAD_RIGHT) -> GamepadButton.DPAD_RIGHT
                else -> touchedCodes.first()
            }
            // The lock lasts until releaseAction runs when the finger lifts; entering the deadzone
            // does not clear it.
            primaryCode = firstCode
            setOf(firstCode)
        } else {
            // Reached only when touchedCodes is empty, so this empties the active set.
            touchedCodes
        }

        // On any change, every old code gets an up and every new code gets a down, even codes in
        // both sets. Going from {UP} to {UP, LEFT} sends up UP, down UP, down LEFT.
        if (filteredCodes != activeCodes) {
            activeCodes.forEach { onButtonUp(it) }
            filteredCodes.forEach { onButtonDown(it) }
            // No haptic fires when the new set is empty, so leaving the arrows or entering the
            // deadzone is silent.
            if (filteredCodes.isNotEmpty()) haptics.performHapticFeedback(HapticFeedbackType.LongPress)
            activeCodes = filteredCodes
        }
    }

    // Sends an up for each held code and clears the lock, ready for the next gesture.
    fun releaseAction() {
        activeCodes.forEach { onButtonUp(it) }
        activeCodes = emptySet()
        primaryCode = 0
    }

    // The circular clip only shapes drawing; hit testing inside uses the arrow rects and the
    // deadzone circle.
    Box(
        modifier = modifier
            .size(sizeDp)
            .clip(CircleShape)
            .background(if (isEditMode) Color(0xAA222255) else Color(0xBB1A1A2E))
            .pointerInput(maxDistPx, isEditMode) {
                // In edit mode no gesture loop runs, so touches pass to the drag handler on the
                // box around this pad.
                if (isEditMode) return@pointerInput
                awaitEachGesture {
                    // awaitFirstDown here keeps its default of requiring an unconsumed down, so a
                    // down already consumed by another handler does not start a D-pad gesture.
                    val down = awaitFirstDown()
                    down.consume()
                    // The rect list is read from state on every event, so layout changes during a
                    // hold are picked up.
                    dispatchAction(down.position, listOf(upRect, downRect, leftRect, rightRect))
                    
                    do {
                        val event = awaitPointerEvent()
                        // Only the first finger is followed, by its pointer id; other fingers on
                        // the pad are ignored for the rest of the gesture.
                        val change = event.changes.find { it.id == down.id }
                        // The gesture ends when that finger lifts or stops being reported.
                        if (change == null || !change.pressed) break
                        change.consume()
                        dispatchAction(change.position, listOf(upRect, downRect, leftRect, rightRect))
                    } while (true)
                    
                    // Runs only when the loop breaks normally; if the loop is cancelled because
                    // its keys change, the edit-mode effect above sends the ups instead.
                    releaseAction()
                }
            }
    ) {
        // Visual directional blocks (Diamond form)
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The up arrow's parent is the Column, which fills the box from its origin, so
            // boundsInParent is already in the same coordinates as the touch position.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(0.4f).size(32.dp).align(Alignment.CenterHorizontally)
                .onGloballyPositioned { upRect = it.boundsInParent() }
                .clip(RoundedCornerShape(4.dp))
                .background(if (activeCodes.contains(upCode)) Color(0xFF00E5FF) else if (isEditMode) Color(0xFF333366) else Color(0xFF3A3A5E)),
                contentAlignment = Alignment.Center) {
                // The highlight checks the upCode parameter, while dispatch stores GamepadButton
                // values, so an arrow lights only when the two agree.
                Text("▲", color = if (activeCodes.contains(upCode)) Color(0xFF1A1A2E) else Color.White, fontSize = 16.sp)
            }
            
            // The side arrows are laid out in this row, so its position is added to their bounds.
            Row(modifier = Modifier.weight(1f).fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The three weighted cells split the row into thirds; each side arrow takes 0.4 of
                // its cell's height and is centred vertically.
                Box(modifier = Modifier.weight(1f).fillMaxHeight(0.4f).size(32.dp).align(Alignment.CenterVertically)
                    .onGloballyPositioned { leftRect = it.boundsInParent().translate(it.parentLayoutCoordinates!!.positionInParent()) }
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (activeCodes.contains(leftCode)) Color(0xFF00E5FF) else if (isEditMode) Color(0xFF333366) else Color(0xFF3A3A5E)),
                    contentAlignment = Alignment.Center) {
                    Text("◀", color = if (activeCodes.contains(leftCode)) Color(0xFF1A1A2E) else Color.White, fontSize = 16.sp)
                }
                // The empty middle cell leaves the centre of the pad without a side arrow.
                Spacer(modifier = Modifier.weight(1f))
                Box(modifier = Modifier.weight(1f).fillMaxHeight(0.4f).size(32.dp).align(Alignment.CenterVertically)
                    .onGloballyPositioned { rightRect = it.boundsInParent().translate(it.parentLayoutCoordinates!!.positionInParent()) }
                    .clip(RoundedCornerShape(4.dp))
                    .background(if (activeCodes.contains(rightCode)) Color(0xFF00E5FF) else if (isEditMode) Color(0xFF333366) else Color(0xFF3A3A5E)),
                    contentAlignment = Alignment.Center) {
                    Text("▶", color = if (activeCodes.contains(rightCode)) Color(0xFF1A1A2E) else Color.White, fontSize = 16.sp)
                }
            }
            
            // Same bounds rule as the up arrow, since this box is also a direct child of the
            // Column.
            Box(modifier = Modifier.weight(1f).fillMaxWidth(0.4f).size(32.dp).align(Alignment.CenterHorizontally)
                .onGloballyPositioned { downRect = it.boundsInParent() }
                .clip(RoundedCornerShape(4.dp))
                .background(if (activeCodes.contains(downCode)) Color(0xFF00E5FF) else if (isEditMode) Color(0xFF333366) else Color(0xFF3A3A5E)),
                contentAlignment = Alignment.Center) {
                Text("▼", color = if (activeCodes.contains(downCode)) Color(0xFF1A1A2E) else Color.White, fontSize = 16.sp)
            }
        }
    }
}

/**
 * Fast-forward toggle button.
 */
@Composable
fun FastForwardButton(
    isActive: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    width: Dp, height: Dp,
    isEditMode: Boolean
) {
    // Edit mode takes priority over the active state, so the button shows grey while editing even
    // when fast forward is on.
    val bg = when {
        isEditMode -> Color(0xFF333366)
        isActive -> Color(0xFFFF9F0A)
        else -> Color(0xCC1A1A2E)
    }
    // Text colour ignores edit mode, so an active button shows black text on the grey edit
    // background.
    val fg = if (isActive) Color.Black else Color.White

    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .clickable(enabled = !isEditMode, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Font size tracks height: 34 dp gives 0.4 × 34 = 13.6 sp.
        Text("▶▶", color = fg, fontSize = (height.value * 0.4f).sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Turbo toggle button.
 */
@Composable
fun TurboButton(
    isActive: Boolean,
    onClick: () -> Unit,
    width: Dp,
    height: Dp,
    isEditMode: Boolean,
    modifier: Modifier = Modifier
) {
    // Same colour priority as the fast-forward button: edit grey first, then the green active
    // colour.
    val bg = when {
        isEditMode -> Color(0xFF333366)
        isActive -> Color(0xFF32D74B)
        else -> Color(0xCC1A1A2E)
    }
    val fg = if (isActive) Color.Black else Color.White

    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(8.dp))
            .background(bg)
            .clickable(enabled = !isEditMode, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // At a 34 dp height the label is 13.6 sp.
        Text("LV", color = fg, fontSize = (height.value * 0.4f).sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Resets the game action.
 */
@Composable
fun ResetButton(
    onClick: () -> Unit,
    width: Dp,
    height: Dp,
    isEditMode: Boolean,
    modifier: Modifier = Modifier
) {
    // A single click fires onClick; there is no hold or confirmation, and clicks are disabled
    // while editing.
    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isEditMode) Color(0xFF333366) else Color(0xCC1A1A2E))
            .clickable(enabled = !isEditMode, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The label is 0.3 of the height: 34 dp gives 10.2 sp.
        Text("RST", color = Color(0xFFFFD54F), fontSize = (height.value * 0.3f).sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Multiplayer overlay trigger button.
 */
@Composable
fun MultiplayerButton(
    onClick: () -> Unit,
    width: Dp,
    height: Dp,
    isEditMode: Boolean,
    modifier: Modifier = Modifier
) {
    // Styled the same as the reset button, differing only in label and colour.
    Box(
        modifier = modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isEditMode) Color(0xFF333366) else Color(0xCC1A1A2E))
            .clickable(enabled = !isEditMode, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // At the 34 dp height used by the overlay, the text is 10.2 sp.
        Text("PLAYERS", color = Color(0xFF00E5FF), fontSize = (height.value * 0.3f).sp, fontWeight = FontWeight.Black)
    }
}

/**
 * Rectangular button for shoulders and start/select.
 */
@Composable
fun GamepadRectButton(
    label: String, code: Int,
    onButtonDown: (Int) -> Unit, onButtonUp: (Int) -> Unit,
    width: Dp, height: Dp,
    isEditMode: Boolean = false
) {
    // Drives both the highlight and the up sent when edit mode starts mid-press.
    var isPressed by remember { mutableStateOf(false) }

    // Release button if entering edit mode while held
    LaunchedEffect(isEditMode) {
        // If the pointerInput coroutine is cancelled while tryAwaitRelease is waiting, the lines
        // after it never run, so this effect sends the missing up.
        if (isEditMode && isPressed) {
            isPressed = false
            onButtonUp(code)
        }
    }

    Box(
        modifier = Modifier
            .width(width)
            .height(height)
            .clip(RoundedCornerShape(8.dp))
            .background(if (isPressed) Color(0xFF00E5FF) else if (isEditMode) Color(0xFF333366) else Color(0xCC1A1A2E))
            .pointerInput(code, isEditMode) {
                // Returning early leaves no tap detector attached, so touches pass through to the
                // drag handler of the cluster box around the button.
                if (isEditMode) return@pointerInput
                // tryAwaitRelease returns on both release and cancellation, so every press that
                // finishes waiting is paired with exactly one onButtonUp.
                detectTapGestures(
                    onPress = {
                        isPressed = true
                        onButtonDown(code)
                        tryAwaitRelease()
                        isPressed = false
                        onButtonUp(code)
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // A 36 dp shoulder gets 10.8 sp text, and a 32 dp SELECT or START gets 9.6 sp.
        Text(
            label,
            color = if (isPressed) Color(0xFF1A1A2E) else Color.White,
            fontSize = (height.value * 0.3f).sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Round button.
 */
@Composable
fun GamepadRoundButton(
    label: String, code: Int,
    onButtonDown: (Int) -> Unit, onButtonUp: (Int) -> Unit,
    size: Dp, isEditMode: Boolean,
    modifier: Modifier = Modifier
) {
    // Same press-tracking rules as GamepadRectButton, with a circular shape.
    var isPressed by remember { mutableStateOf(false) }

    LaunchedEffect(isEditMode) {
        if (isEditMode && isPressed) {
            isPressed = false
            onButtonUp(code)
        }
    }

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(if (isPressed) Color(0xFF00E5FF) else if (isEditMode) Color(0xFF333366) else Color(0xCC1A1A2E))
            .pointerInput(code, isEditMode) {
                if (isEditMode) return@pointerInput
                // Each press sends down at once and up on release or cancel, with no repeat while
                // held.
                detectTapGestures(
                    onPress = {
                        isPressed = true
                        onButtonDown(code)
                        tryAwaitRelease()
                        isPressed = false
                        onButtonUp(code)
                    }
                )
            },
        contentAlignment = Alignment.Center
    ) {
        // Text is 0.45 of the diameter: a 46 dp button would get 20.7 sp.
        Text(
            label,
            color = if (isPressed) Color(0xFF1A1A2E) else Color.White,
            fontSize = (size.value * 0.45f).sp,
            fontWeight = FontWeight.Bold
        )
    }
}

@Composable
fun ActionButtonsCluster(
    bitA: Int,
    bitB: Int,
    bitX: Int,
    bitY: Int,
    onButtonDown: (Int) -> Unit,
    onButtonUp: (Int) -> Unit,
    console: String? = null,
    isTurbo: Boolean = false,
    isEditMode: Boolean = false,
    modifier: Modifier = Modifier
) {
    val density = LocalDensity.current
    // One integer holds all four buttons, one bit each, so several can be down at once and each is
    // tested with an and.
    val pressedMask = remember { mutableIntStateOf(0) }
    // Entering edit mode drops the touch handler below mid-press, so held buttons get their up here.
    LaunchedEffect(isEditMode) {
        if (isEditMode) {
            // Only the bits still set get an up, then the mask is cleared so the highlights go
            // off.
            for (bit in intArrayOf(bitA, bitB, bitX, bitY)) if ((pressedMask.intValue and bit) != 0) onButtonUp(bit)
            pressedMask.intValue = 0
        }
    }
    // All geometry is in the cluster's own pixel space. At density 2, the 136 dp box is 272 px
    // wide, with its centre at 136 px.
    val clusterSize = 136.dp
    val sizeDp = 46.dp
    val sizePx = with(density) { clusterSize.toPx() }
    val centerPx = sizePx / 2f
    // Buttons sit 38 dp from the centre: at (68, 30), (30, 68), (106, 68) and (68, 106) dp for X,
    // Y, A and B.
    val distPx = with(density) { 38.dp.toPx() }
    val hitRadius = with(density) { 28.dp.toPx() }
    // Combo circles (26 dp) are slightly smaller than button circles (28 dp); both are checked as
    // squared distances.
    val comboRadius = with(density) { 26.dp.toPx() }

    val topY = centerPx - distPx
    val bottomY = centerPx + distPx
    val leftX = centerPx - distPx
    val rightX = centerPx + distPx

    // Each combo centre is halfway between the cluster centre and a button on the x and y axes.
    // Top-left is ((30 + 68) / 2, (30 + 68) / 2) = (49, 49) dp.
    val midTL_x = (leftX + centerPx) / 2f;
    val midTL_y = (topY + centerPx) / 2f
    val midTR_x = (rightX + centerPx) / 2f;
    val midTR_y = (topY + centerPx) / 2f
    val midBL_x = (leftX + centerPx) / 2f;
    val midBL_y = (bottomY + centerPx) / 2f
    val midBR_x = (rightX + centerPx) / 2f;
    val midBR_y = (bottomY + centerPx) / 2f

    // In edit mode the cluster keeps its size but has no touch handler, so drags go to the outer
    // box.
    val currentModifier = if (isEditMode) {
        modifier.size(clusterSize)
    } else {
        modifier.size(clusterSize).then(
            Modifier.pointerInput(Unit) {
                awaitEachGesture {
                    // Maps a touch point to the buttons it presses; the zones between two buttons press both.
                    fun maskAt(x: Float, y: Float): Int {
                        fun inside(cx: Float, cy: Float, radius: Float): Boolean {
                            val dx = x - cx
                            val dy = y - cy
                            return dx * dx + dy * dy <= radius * radius
                        }
                        // Combo zones are checked before single buttons, so they win where they
                        // overlap. A touch at (60, 40) dp is 12.8 dp from X but 14.2 dp from the
                        // (49, 49) combo centre, so it presses X and Y. The exact centre is 26.9
                        // dp from every combo and 38 dp from every button, so it presses nothing.
                        return when {
                            // The pairs follow the layout: bottom-right joins A (right) and B
                            // (bottom), and so on around the cluster.
                            inside(midBR_x, midBR_y, comboRadius) -> bitA or bitB
                            inside(midBL_x, midBL_y, comboRadius) -> bitY or bitB
                            inside(midTL_x, midTL_y, comboRadius) -> bitX or bitY
                            inside(midTR_x, midTR_y, comboRadius) -> bitX or bitA
                            // Single-button circles are checked only after all four combos have
                            // missed.
                            inside(rightX, centerPx, hitRadius) -> bitA
                            inside(centerPx, bottomY, hitRadius) -> bitB
                            inside(centerPx, topY, hitRadius) -> bitX
                            inside(leftX, centerPx, hitRadius) -> bitY
                            else -> 0
                        }
                    }

                    // Reports every button whose state changed and stores the new mask.
                    fun update(newMask: Int) {
                        // An unchanged mask returns at once, so moving within one zone sends no
                        // calls.
                        val oldMask = pressedMask.intValue
                        if (newMask == oldMask) return
                        // Going from A alone to A and B sends only a down for B; A stays held with
                        // no extra up or down.
                        for (bit in intArrayOf(bitA, bitB, bitX, bitY)) {
                            val wasDown = (oldMask and bit) != 0
                            val isDown = (newMask and bit) != 0
                            if (isDown && !wasDown) onButtonDown(bit)
                            if (!isDown && wasDown) onButtonUp(bit)
                        }
                        pressedMask.intValue = newMask
                    }

                    // requireUnconsumed = false lets the cluster start a gesture even when the
                    // down was already consumed elsewhere.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    down.consume()
                    // The first mask comes from the first finger alone; later events combine all
                    // fingers.
                    update(maskAt(down.position.x, down.position.y))
                    do {
                        val event = awaitPointerEvent()
                        // The mask is rebuilt from scratch each event as the OR of every pressed
                        // finger's zone, so two thumbs on A and X hold both.
                        var mask = 0
                        event.changes.forEach { change ->
                            if (change.pressed) mask = mask or maskAt(change.position.x, change.position.y)
                            change.consume()
                        }
                        // A lifted finger contributes nothing, so its buttons get their ups here
                        // unless another finger still covers them.
                        update(mask)
                    } while (event.changes.any { it.pressed })
                }
            }
        )
    }

    // The touch handler lives on this outer box; the children below only draw.
    Box(modifier = currentModifier) {
        // A faint decorative circle near the bottom-right corner, with no input of its own.
        Box(
            modifier = Modifier.align(Alignment.BottomEnd)
                .padding(start = 0.dp, top = 0.dp, end = 18.dp, bottom = 18.dp)
                .size(22.dp).clip(CircleShape).background(Color(0x22FFFFFF))
        )

        // 7 dp inset plus half of the 46 dp button puts X's centre at 30 dp, matching its hit
        // circle; the other three use the same inset.
        Box(modifier = Modifier.align(Alignment.TopCenter).offset(y = 7.dp)) {
            VisualActionButton("X", sizeDp, (pressedMask.intValue and bitX) != 0, Color(0xBB3366CC), Color(0xFF5588EE))
        }

        Box(modifier = Modifier.align(Alignment.CenterStart).offset(x = 7.dp)) {
            VisualActionButton("Y", sizeDp, (pressedMask.intValue and bitY) != 0, Color(0xBB339933), Color(0xFF55CC55))
        }

        Box(modifier = Modifier.align(Alignment.CenterEnd).offset(x = (-7).dp)) {
            VisualActionButton("A", sizeDp, (pressedMask.intValue and bitA) != 0, Color(0xBBCC3333), Color(0xFFEE5555))
        }

        Box(modifier = Modifier.align(Alignment.BottomCenter).offset(y = (-7).dp)) {
            VisualActionButton("B", sizeDp, (pressedMask.intValue and bitB) != 0, Color(0xBBCCAA33), Color(0xFFEEDD55))
        }
    }
}

/**
 * Returns the state's current int; read during composition, it subscribes the caller to changes in
 * that state.
 */
internal fun dPadClusterValue(state: MutableIntState): Int = state.intValue

@Composable
fun VisualActionButton(label: String, size: Dp, isPressed: Boolean, idleColor: Color, activeColor: Color) {
    // Pressing shrinks the button to 93% and swaps to the active colour with a thicker white
    // border; size and layout are unchanged.
    Box(
        modifier = Modifier.size(size).scale(if (isPressed) 0.93f else 1.0f).clip(CircleShape).background(if (isPressed) activeColor else idleColor).border(BorderStroke(if (isPressed) 2.dp else 1.dp, if (isPressed) Color.White else Color(0x44FFFFFF)), CircleShape),
        contentAlignment = Alignment.Center
    ) { Text(label, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

/**
 * In edit mode no pointer handler is attached, so the button draws normally but never starts
 * rewinding; a rewind held when edit mode starts is stopped.
 */
@Composable
fun RewindButton(onRewindStart: () -> Unit, onRewindStop: () -> Unit, modifier: Modifier = Modifier, width: Dp = 54.dp, height: Dp = 36.dp, isEditMode: Boolean = false) {
    // The pressed flag is read through isRewindPressed below, so every style choice follows the
    // same state.
    val isPressed = remember { mutableStateOf(false) }; val cornerRadius = 8.dp
    // A hold cancelled by edit mode would never reach onRewindStop inside the tap handler, so the
    // effect calls it here.
    LaunchedEffect(isEditMode) { if (isEditMode && isPressed.value) { isPressed.value = false; onRewindStop() } }
    // Press-and-hold: rewinding runs while the pointer is down and stops on release
    Box(modifier = modifier.size(width, height).scale(if (isRewindPressed(isPressed)) 0.94f else 1.0f).clip(RoundedCornerShape(cornerRadius)).background(if (isRewindPressed(isPressed)) Color(0xFF7B1FA2) else Color(0x99444444)).border(BorderStroke(if (isRewindPressed(isPressed)) 2.dp else 1.dp, if (isRewindPressed(isPressed)) Color(0xFFE040FB) else Color(0x44FFFFFF)), RoundedCornerShape(cornerRadius)).then(if (!isEditMode) Modifier.pointerInput(Unit) { detectTapGestures(onPress = { isPressed.value = true; onRewindStart(); tryAwaitRelease(); isPressed.value = false; onRewindStop() }) } else Modifier), contentAlignment = Alignment.Center) {
        // The label colour follows the same pressed flag as the background and border.
        Text("\u23ee REW", color = if (isRewindPressed(isPressed)) Color(0xFFEA80FC) else Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Reading value registers a state read, so the rewind button redraws when its pressed flag changes.
 */
internal fun isRewindPressed(state: MutableState<Boolean>): Boolean = state.value

/** Button bits of the on-screen D-pad; they equal the D-pad bits the cores take. */
object GamepadButton {
    /**
     * The four values are single bits, 1 shl 4 through 1 shl 7, so two can be sent together for a
     * diagonal and none collides with the other codes in this file (1, 2, 4, 8, 256, 512, 1024,
     * 2048).
     */
    const val DPAD_UP = 16
    const val DPAD_DOWN = 32
    const val DPAD_LEFT = 64
    const val DPAD_RIGHT = 128
}
