/*
 * Supplies a TouchEventListener whose onTouchEvent ignores every event it receives.
 */
package com.example.evplayv1

import com.example.evplayv1.service.TouchService

internal class TouchEventListenerStub : TouchService.TouchEventListener {
    override fun onTouchEvent(event: String, x: Int, y: Int) {
    }
}
