/*
 * Maps seek bar progress to a stepped profile value, stores it in the activity by field key and
 * updates the label; only user drags trigger an autosave.
 */
package de.zenrotra.alina.app

import android.widget.SeekBar
import android.widget.TextView

internal class SliderChangeListener(
    private val min: Double,
    private val step: Double,
    private val maxValue: Double,
    private val activity: MainActivity,
    private val field: ProfileField,
    private val valueLabel: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        // E.g. min 0, step 0.1, progress 3 gives about 0.3, clamped to maxValue.
        val value = (min + progress * step).coerceIn(min, maxValue)
        activity.profileSliderValues[field.key] = value
        valueLabel.text = activity.formatSliderValue(value)
        if (fromUser) activity.scheduleProfileAutosave()
    }

    override fun onStartTrackingTouch(bar: SeekBar?) = Unit
    override fun onStopTrackingTouch(bar: SeekBar?) = Unit
}
