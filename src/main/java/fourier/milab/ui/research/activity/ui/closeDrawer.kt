/*
 * Suspends until the drawer finishes closing, so call it from a coroutine.
 */
package fourier.milab.ui.research.activity.ui

import androidx.compose.material3.DrawerState

suspend fun closeDrawer(drawerState: DrawerState) {
    drawerState.close()
}
