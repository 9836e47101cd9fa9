/*
 * Pairs a choice's stored value with its shown label.
 */
package de.zenrotra.alina.app

data class FieldOption(
    val value: String,
    val label: String,
)
