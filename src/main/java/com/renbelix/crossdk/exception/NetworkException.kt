/*
 * Exception subclass that carries a nullable message for network failures and takes no cause.
 */
package com.renbelix.crossdk.exception

class NetworkException(message: String?) : Exception(message)
