/*
 * Three creative formats, each with a string code that can differ from its name, such as MID_SIZE
 * as "midsize".
 */
package com.renbelix.crossdk.models

enum class CreativeType(val code: String) {
  NATIVE("native_banner"),
  MID_SIZE("midsize"),
  INTERSTITIAL("interstitial"),
}
