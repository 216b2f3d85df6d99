package com.renbelix.crossdk.views.position

/**
 * Banner positioning options.
 */
enum class CrossDKPosition {
    BOTTOM,
    /**
     * Same bottom placement, shown raised through setRaisedPosition.
     */
    BOTTOM_RAISED
}
