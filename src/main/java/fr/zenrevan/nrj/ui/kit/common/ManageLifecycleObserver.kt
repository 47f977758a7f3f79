/*
 * Forwards each lifecycle event it receives to the matching callback given at construction, so a
 * caller can react to lifecycle changes with plain lambdas instead of writing an observer class.
 */
package fr.zenrevan.nrj.ui.kit.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/**
 * Every callback is required, so a caller passes an empty lambda for any event it ignores.
 */
internal class ManageLifecycleObserver(
    private val onResume: () -> Unit,
    private val onCreate: () -> Unit,
    private val onStart: () -> Unit,
    private val onPause: () -> Unit,
    private val onStop: () -> Unit,
    private val onDestroy: () -> Unit,
    private val onAny: () -> Unit,
) : LifecycleEventObserver
{
    override fun onStateChanged(owner: LifecycleOwner, event: Lifecycle.Event)
    {
        when (event)
        {
            Lifecycle.Event.ON_RESUME -> onResume()
            Lifecycle.Event.ON_CREATE -> onCreate()
            Lifecycle.Event.ON_START -> onStart()
            Lifecycle.Event.ON_PAUSE -> onPause()
            Lifecycle.Event.ON_STOP -> onStop()
            Lifecycle.Event.ON_DESTROY -> onDestroy()
            Lifecycle.Event.ON_ANY -> onAny()
            else -> Unit
        }
    }
}
