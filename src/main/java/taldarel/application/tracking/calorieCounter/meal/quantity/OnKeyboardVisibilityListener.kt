package taldarel.application.tracking.calorieCounter.meal.quantity

/** Told when the soft keyboard shows or hides. */
interface OnKeyboardVisibilityListener {
    fun onVisibilityChanged(visible: Boolean)
}
