/*
 * Keeps a toolbar's icons, texts and menu-item drawables in one stored color. setItemColor saves
 * the color and tints at once. onLayout applies the saved color again after every layout pass, so
 * children laid out after setItemColor, such as inflated menu items, are tinted too. The companion
 * object walks the child tree recursively. Drawables get a SRC_IN color filter and text views get
 * setTextColor.
 */
package com.soltedex.contactsonmap.ui

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar

internal class ColorToolbar(context: Context, attrs: AttributeSet?) : Toolbar(context, attrs) {

    /**
     * Holds 0 until setItemColor is called; onLayout tints with whatever value is stored here.
     */
    private var itemColor = 0

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        ToolbarTinter.tintToolbar(this, itemColor)
    }

    fun setItemColor(color: Int) {
        itemColor = color
        ToolbarTinter.tintToolbar(this, color)
    }

    // Recursively applies one color to the toolbar's icons, texts and menu item drawables
    companion object ToolbarTinter {

        private fun tintToolbar(toolbarView: Toolbar, toolbarIconsColor: Int) {
            // SRC_IN keeps each drawable's alpha mask and replaces its color, so icons become
            // solid shapes in the given color.
            val colorFilter = PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.SRC_IN)

            for (i in 0 until toolbarView.childCount) {
                val v = toolbarView.getChildAt(i)
                tintView(v, colorFilter, toolbarIconsColor)
            }
            toolbarView.setTitleTextColor(toolbarIconsColor)
            toolbarView.setSubtitleTextColor(toolbarIconsColor)
        }

        private fun tintView(v: View, colorFilter: ColorFilter?, toolbarIconsColor: Int) {
            if (v is ImageButton) {
                // Alpha is reset to fully opaque before filtering, so a previously faded drawable
                // shows at full strength in the new color.
                v.drawable.alpha = 0xFF
                v.drawable.colorFilter = colorFilter
            }
            if (v is ImageView) {
                v.drawable.alpha = 0xFF
                v.drawable.colorFilter = colorFilter
            }
            if (v is AutoCompleteTextView) {
                v.setTextColor(toolbarIconsColor)
            }
            if (v is TextView) {
                v.setTextColor(toolbarIconsColor)
            }
            if (v is EditText) {
                v.setTextColor(toolbarIconsColor)
            }

            // Any container is descended into, so views nested at any depth get the same filter
            // and text color.
            if (v is ViewGroup) {
                for (j in 0 until v.childCount) {
                    val innerView = v.getChildAt(j)
                    tintView(innerView, colorFilter, toolbarIconsColor)
                }
            }

            // ActionMenuView is a ViewGroup, so its children were already visited above. This pass
            // also filters each action item's compound drawables, the left, top, right and bottom
            // slots. Empty slots are null and are skipped.
            if (v is ActionMenuView) {
                for (j in 0 until v.childCount) {
                    val innerView = v.getChildAt(j)
                    if (innerView is ActionMenuItemView) {
                        val drawablesCount = innerView.compoundDrawables.size
                        for (k in 0 until drawablesCount) {
                            if (innerView.compoundDrawables[k] != null) {
                                innerView.compoundDrawables[k].colorFilter = colorFilter
                            }
                        }
                    }
                }
            }
        }
    }
}
