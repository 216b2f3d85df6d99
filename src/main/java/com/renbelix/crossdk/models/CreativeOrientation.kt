/*
 * Two creative orientations, each paired with its lowercase string code.
 */
package com.renbelix.crossdk.models

enum class CreativeOrientation(val code: String) {
  PORTRAIT("portrait"),
  LANDSCAPE("landscape"),
}
