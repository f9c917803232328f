package co.galnoren.terminal.app.pointer

import androidx.compose.ui.input.pointer.PointerIcon
import java.awt.Cursor

// Each PointerIcon wraps an AWT resize Cursor.
object ResizePointerIcon {
    /**
     * Each icon is built once, on the object's first access, and then shared.
     */
    val horizontal = PointerIcon(Cursor(Cursor.E_RESIZE_CURSOR)) // <->
    val vertical = PointerIcon(Cursor(Cursor.N_RESIZE_CURSOR)) // ^
    val northEast = PointerIcon(Cursor(Cursor.NE_RESIZE_CURSOR)) // NE diagonal
    val northWest = PointerIcon(Cursor(Cursor.NW_RESIZE_CURSOR)) // NW diagonal
    val southEast = PointerIcon(Cursor(Cursor.SE_RESIZE_CURSOR)) // SE diagonal
    val southWest = PointerIcon(Cursor(Cursor.SW_RESIZE_CURSOR)) // SW diagonal
}
