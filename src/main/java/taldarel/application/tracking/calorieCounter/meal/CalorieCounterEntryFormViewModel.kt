package taldarel.application.tracking.calorieCounter.meal

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import taldarel.application.tracking.calorieCounter.FoodItemsViewModel

/** The food items of the meal entry being written. */
class CalorieCounterEntryFormViewModel : FoodItemsViewModel() {
    /** At most two decimals and no trailing zeros, with the point that toDouble reads back. */
    val decimalFormatter = DecimalFormat("0.##", DecimalFormatSymbols(Locale.US))
}
