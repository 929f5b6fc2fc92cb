package com.example.evplayv1.settings

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.geometry.Offset

/**
 * Scrolls the settings page by the vertical drag amount.
 */
internal suspend fun autoSwitchDragScroll(
    scrollState: ScrollState, dragAmount: Offset
) {
    // Negated so dragging down (positive y) scrolls toward the top, lowering the scroll value.
    scrollState.dispatchRawDelta(-dragAmount.y)
}
