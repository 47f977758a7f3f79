/*
 * Checks that ManageLifecycleObserver sends each lifecycle event to its own callback by recording
 * every call in one list and comparing that list with the order in which a lifecycle registry
 * dispatches events.
 */
package fr.zenrevan.nrj.ui.kit.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

import org.junit.Assert.assertEquals
import org.junit.Test

class ManageLifecycleObserverTest {

    @Test
    fun eachEventReachesItsOwnCallback() {
        val calls = mutableListOf<String>()
        val observer = ManageLifecycleObserver(
            onResume = { calls.add("resume") },
            onCreate = { calls.add("create") },
            onStart = { calls.add("start") },
            onPause = { calls.add("pause") },
            onStop = { calls.add("stop") },
            onDestroy = { calls.add("destroy") },
            onAny = { calls.add("any") },
        )
        val owner = object : LifecycleOwner {
            // createUnsafe skips the registry's main-thread check, so this plain JUnit test can
            // drive it from the test thread.
            override val lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        owner.lifecycle.addObserver(observer)

        // Jumping straight to RESUMED makes the registry dispatch ON_CREATE, ON_START and
        // ON_RESUME in turn.
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        owner.lifecycle.currentState = Lifecycle.State.DESTROYED
        // The registry never dispatches ON_ANY itself, so it is sent by hand.
        observer.onStateChanged(owner, Lifecycle.Event.ON_ANY)

        assertEquals(listOf("create", "start", "resume", "pause", "stop", "destroy", "any"), calls)
    }
}
