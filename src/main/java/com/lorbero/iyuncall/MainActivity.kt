/*
 * Defines an Android activity that shows Flutter content using FlutterActivity's inherited
 * behavior unchanged.
 */
package com.lorbero.iyuncall

import io.flutter.embedding.android.FlutterActivity

class MainActivity: FlutterActivity()
