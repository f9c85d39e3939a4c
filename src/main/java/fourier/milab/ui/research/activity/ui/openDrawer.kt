/*
 * Suspends until the drawer finishes opening, so call it from a coroutine.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.material3.DrawerState

suspend fun openDrawer(drawerState: DrawerState) {
    drawerState.open()
}
