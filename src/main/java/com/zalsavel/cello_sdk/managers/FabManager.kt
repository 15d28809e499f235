/*
 * Shows a single floating gift button over an activity's content view and opens the web view
 * dialog when it is tapped. The button is held only through a weak reference, so presentFabButton
 * rebuilds and re-attaches it whenever it was collected, is detached, or was built for another
 * activity; otherwise it only shows the existing one. hideFab and destroy act on whatever button
 * the reference still holds.
 */
package com.zalsavel.cello_sdk.managers

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.R
import androidx.appcompat.view.ContextThemeWrapper
import androidx.core.content.ContextCompat
import com.zalsavel.cello_sdk.views.FloatingActionButton
import java.lang.ref.WeakReference

internal object FabManager {
    private var fabWeakRef: WeakReference<FloatingActionButton>? = null

    fun presentFabButton(activity: Activity, backgroundColor: Int?, iconColor: Int?) {
        var fab = fabWeakRef?.get()

        // re-create the FAB if it doesn't exist anymore for some reason
        if (fab == null || fab.parent == null || (fab.context as? ContextThemeWrapper)?.baseContext != activity) {
            // Safely remove the old FAB if it exists
            fab?.let { oldFab ->
                val parent = oldFab.parent as? ViewGroup
                parent?.removeView(oldFab)
            }

            // The recreate check above compares this wrapper's baseContext with the current
            // activity; the AppCompat theme styles the button.
            val contextWrapper = ContextThemeWrapper(
                activity,
                R.style.Theme_AppCompat_Light,
            )

            fab = FloatingActionButton(
                contextWrapper,
                ContextCompat.getDrawable(activity, com.zalsavel.cello_sdk.R.drawable.gift),
                backgroundColor,
                iconColor,
            )

            val params = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply {
                gravity = Gravity.BOTTOM or Gravity.END
                // These margins are raw pixels, not dp, so the visible offset changes with screen
                // density.
                setMargins(20, 16, 70, 100)
            }

            fab.layoutParams = params

            fab.setOnClickListener {
                // The dialog manager is looked up at tap time, using the activity captured when
                // this button was built.
                WebViewDialogManager.getInstance(activity).showWebViewDialog()
            }

            val rootLayout = activity.findViewById<FrameLayout>(android.R.id.content)
            rootLayout.addView(fab)

            fabWeakRef = WeakReference(fab)
        }

        fab?.show()
    }

    fun hideFab() {
        fabWeakRef?.get()?.hide()
    }

    fun destroy() {
        hideFab()

        fabWeakRef?.get()?.let { fab ->
            val rootLayout = fab.parent as? ViewGroup
            rootLayout?.removeView(fab)
            fabWeakRef?.clear()
        }
    }
}
