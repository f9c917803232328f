/*
 * Builds a pointer handler for dragging a split divider horizontally. It sets isDragging while a
 * drag runs and moves splitPoint, a fraction of totalWidth, by each horizontal movement. The drag
 * has no effect while totalWidth is zero.
 */
package co.galnoren.terminal.app

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal fun dragSplitHandler(isDragging: MutableState<Boolean>, totalWidth: MutableState<Int>, splitPoint: MutableState<Float>): PointerInputEventHandler {
    return PointerInputEventHandler {
        detectDragGestures(
            onDragStart = { isDragging.value = true },
            onDragEnd = { isDragging.value = false },
            onDragCancel = { isDragging.value = false }
        ) { change, dragAmount ->
            change.consume()
            // Move the split by the horizontal drag as a fraction of the width, kept within 20%..80%
            if (totalWidth.value > 0) {
                // Example: with a width of 1000 px, a 50 px drag adds 0.05, so 0.78 becomes 0.83
                // and the next line clamps it to 0.8.
                splitPoint.value = splitPoint.value + dragAmount.x / totalWidth.value
                splitPoint.value = splitPoint.value.coerceIn(0.2f, 0.8f)
            }
        }
    }
}
