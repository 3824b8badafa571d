/*
 * Stand-in for Flutter's FlutterEngine: a Dart executor with its channels and a lifecycle channel.
 */
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.systemchannels.LifecycleChannel

class FlutterEngine(@Suppress("UNUSED_PARAMETER") context: Context) {
    val dartExecutor = DartExecutor()
    val lifecycleChannel = LifecycleChannel()

    var destroyed = false
        private set

    fun destroy() { destroyed = true }
}
