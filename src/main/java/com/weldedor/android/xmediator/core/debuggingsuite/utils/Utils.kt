/*
 * Adds a share button to an X3MToolbar's button list, using the core share id, icon and
 * description resources, and forwards each tap to the given callback.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.utils

import com.weldedor.android.xmediator.core.debuggingsuite.main.view.widget.X3MToolbar

fun X3MToolbar.Buttons.addShareButton(
    onClick: () -> Unit,
) {
    button {
        id = com.drabenex.xmediator.core.R.id.button_share
        icon = com.drabenex.xmediator.core.R.drawable.com_weldedor_drawable_share
        contentDescription = com.drabenex.xmediator.core.R.string.com_weldedor_string_share
        action = { onClick() }
    }
}
