/*
 * Builds a round, elevated image button of 56 dp with an oval background filled with the given
 * colour, or with the theme's accent when none is given, and tints the icon only if an icon colour
 * is set. show and hide switch between VISIBLE and GONE, so a hidden button also gives up its
 * layout space.
 */
package com.zalsavel.cello_sdk.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.widget.ImageButton

/**
 * Round button showing the icon. Without a background colour it takes the theme's accent, so
 * the context should carry an AppCompat theme.
 */
internal class FloatingActionButton(
    context: Context,
    icon: Drawable?,
    backgroundColor: Int?,
    iconColor: Int?,
) : ImageButton(context) {

    init {
        val density = resources.displayMetrics.density
        // 56 dp becomes pixels through the density, for example 112 px minimum size and 12 px
        // elevation at density 2.0.
        val size = (56 * density).toInt()
        minimumWidth = size
        minimumHeight = size
        elevation = 6 * density
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(backgroundColor ?: themeAccentColor(context))
        }
        setImageDrawable(icon)
        iconColor?.let { imageTintList = ColorStateList.valueOf(it) }
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    private fun themeAccentColor(context: Context): Int {
        // recycle in finally releases the TypedArray even if getColor throws, and dark grey is
        // used when the theme defines no colorAccent.
        val attributes = context.obtainStyledAttributes(intArrayOf(androidx.appcompat.R.attr.colorAccent))
        return try {
            attributes.getColor(0, Color.DKGRAY)
        } finally {
            attributes.recycle()
        }
    }
}
