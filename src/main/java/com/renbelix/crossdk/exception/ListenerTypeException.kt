/*
 * Unchecked exception whose fixed message reports a null listener for a network call.
 */
package com.renbelix.crossdk.exception

class ListenerTypeException : RuntimeException("Null listener for network call")
