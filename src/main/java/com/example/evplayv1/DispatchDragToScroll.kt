/*
 * Scrolls scrollState by the drag's vertical movement, sign inverted so content follows the
 * finger.
 */
package com.example.evplayv1

fun dispatchDragToScroll(
    scrollState: androidx.compose.foundation.ScrollState,
    dragAmount: androidx.compose.ui.geometry.Offset
) {
    scrollState.dispatchRawDelta(-dragAmount.y)
}
