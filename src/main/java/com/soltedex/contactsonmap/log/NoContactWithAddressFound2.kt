/*
 * An empty Exception subclass, distinct from NoContactWithAddressFound, that is told apart only by
 * its type.
 */
package com.soltedex.contactsonmap.log

class NoContactWithAddressFound2 : Exception()
