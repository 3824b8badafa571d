/*
 * Stand-in for Flutter's LifecycleChannel: keeps the last lifecycle state the platform reported.
 */
package io.flutter.embedding.engine.systemchannels

class LifecycleChannel {
    var state = "AppLifecycleState.detached"
        private set

    fun appIsResumed() { state = "AppLifecycleState.resumed" }
    fun appIsInactive() { state = "AppLifecycleState.inactive" }
    fun appIsPaused() { state = "AppLifecycleState.paused" }
}
