/*
 * Two API URLs kept as vars, so any code can reassign them at runtime.
 */
package com.renbelix.crossdk.network

object Endpoints {

  var API_INIT = "https://api.promo-service.example/v1/tracking/initialization"
  var API_RECOMMENDATION = "https://api.promo-service.example/v2/recommendation"
}
