/*
 * Holds one shared, mutable ControlUnit reference that stays null until assigned.
 */
package com.galrevan.link.control

var controlUnit: ControlUnit? = null
