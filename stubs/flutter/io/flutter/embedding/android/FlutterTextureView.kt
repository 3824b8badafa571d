/*
 * Stand-in for Flutter's FlutterTextureView: the surface a FlutterView renders to.
 */
package io.flutter.embedding.android

import android.content.Context
import android.view.TextureView

class FlutterTextureView(context: Context) : TextureView(context)
