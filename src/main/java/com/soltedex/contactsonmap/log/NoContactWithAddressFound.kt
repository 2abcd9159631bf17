/*
 * An empty Exception subclass whose only meaning is its type, so it can be caught by class.
 */
package com.soltedex.contactsonmap.log

class NoContactWithAddressFound : Exception()
