package de.zenrotra.alina.app

/**
 * A NaN min or max keeps a number field off the slider path, whatever its step.
 */
data class ProfileField(
    val key: String,
    val label: String,
    val type: String,
    val options: List<FieldOption>,
    val rows: Int,
    val readOnly: Boolean,
    val min: Double,
    val max: Double,
    val step: Double,
) {
    // Numeric fields with a positive step and an upper bound of at most 1.0 are edited with a slider.
    val isSlider: Boolean
        get() = type == "number" && step > 0 && !min.isNaN() && !max.isNaN() && max <= 1.0
}
