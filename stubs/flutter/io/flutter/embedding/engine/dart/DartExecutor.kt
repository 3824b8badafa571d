/*
 * Stand-in for Flutter's DartExecutor. It holds the two ends of the engine's channels:
 * binaryMessenger, the platform's end, and dartMessenger, the Dart program's end. Running an
 * entry point runs the program that the host registered under that name in [programs], handing
 * it the Dart end; here the host (the start example, the tests) plays the Dart side.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor {
    class DartEntrypoint(val pathToBundle: String, val dartEntrypointFunctionName: String)

    private class End(
        private val theirs: Map<String, MethodChannel.MethodCallHandler>,
        private val ours: MutableMap<String, MethodChannel.MethodCallHandler>,
    ) : BinaryMessenger {
        override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?) {
            val handler = theirs[channel]
            if (handler == null) reply?.notImplemented()
            else handler.onMethodCall(call, reply ?: Ignored)
        }

        override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
            if (handler == null) ours.remove(channel) else ours[channel] = handler
        }
    }

    private object Ignored : MethodChannel.Result {
        override fun success(result: Any?) {}
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
        override fun notImplemented() {}
    }

    private val platform = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dart = HashMap<String, MethodChannel.MethodCallHandler>()

    /** The platform's end: its sends reach the Dart program's handlers. */
    val binaryMessenger: BinaryMessenger = End(dart, platform)

    /** The Dart program's end: its sends reach the platform's handlers. */
    val dartMessenger: BinaryMessenger = End(platform, dart)

    /** The entry point run last, or null before any. */
    var entrypoint: DartEntrypoint? = null
        private set

    fun executeDartEntrypoint(entrypoint: DartEntrypoint) {
        this.entrypoint = entrypoint
        programs[entrypoint.dartEntrypointFunctionName]?.invoke(dartMessenger)
    }

    companion object {
        /** The Dart side's programs by entry point name, set by the host. */
        val programs = HashMap<String, (BinaryMessenger) -> Unit>()
    }
}
