/*
 * Exception type for network failures, carrying only a message.
 */
package com.cyretix.pos.net

class NetException(message: String) : Exception(message)
