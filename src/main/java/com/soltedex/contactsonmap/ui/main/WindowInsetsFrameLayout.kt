/*
 * Hands the same window insets object to each child in turn and returns it unchanged, so one
 * child's handling does not change what its siblings receive.
 */
package com.soltedex.contactsonmap.ui.main

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout

/**
 * Frame layout that applies window insets to all of its children.
 */
class WindowInsetsFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
    defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyle, defStyleRes) {
    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        repeat(childCount) {
            getChildAt(it).dispatchApplyWindowInsets(insets)
        }
        // The parent gets back the insets exactly as they arrived.
        return insets
    }
}
