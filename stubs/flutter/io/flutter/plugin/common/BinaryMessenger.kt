/*
 * Stand-in for Flutter's BinaryMessenger (Flutter is not served by any registry reached here).
 * One side of an in-process channel pair: send() reaches the handler that the other side set for
 * that channel name and brings its reply back; a channel with no handler answers notImplemented.
 */
package io.flutter.plugin.common

interface BinaryMessenger {
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result?)

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}
