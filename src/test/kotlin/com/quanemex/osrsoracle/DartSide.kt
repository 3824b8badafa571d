package com.quanemex.osrsoracle

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Dart side of the "oracle" channel: calls the Door and waits for its answer. */
class DartSide(messenger: BinaryMessenger) {
    private val channel = MethodChannel(messenger, "oracle")
    /** What the native side sent unasked, by method name, newest last. */
    val heard = mutableListOf<Pair<String, Any?>>()

    init {
        channel.setMethodCallHandler { call, result -> heard += call.method to call.arguments; result.success(null) }
    }

    fun call(method: String, arguments: Any? = null, waitMs: Long = 10_000): Any? {
        var answer: Any? = Unset
        channel.invokeMethod(method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = AssertionError(errorCode) }
            override fun notImplemented() { answer = AssertionError("notImplemented: $method") }
        })
        // Counted in real time: the phone's clock here is Robolectric's.
        var left = waitMs / 5
        while (answer === Unset && left-- > 0) {
            // The phone's clock moves on while the answer is awaited.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
            Thread.sleep(5)
        }
        check(answer !== Unset) { "no answer to $method" }
        (answer as? AssertionError)?.let { throw it }
        return answer
    }

    @Suppress("UNCHECKED_CAST")
    fun state(): Map<String, Any?> = call("state") as Map<String, Any?>

    private object Unset
}
