/*
 * Stand-in for Flutter's FlutterInjector and its loader: names where the app's Dart bundle lies.
 */
package io.flutter

class FlutterInjector private constructor() {
    class FlutterLoader {
        fun findAppBundlePath(): String = "flutter_assets"
    }

    private val loader = FlutterLoader()

    fun flutterLoader(): FlutterLoader = loader

    companion object {
        private val instance = FlutterInjector()

        @JvmStatic
        fun instance(): FlutterInjector = instance
    }
}
