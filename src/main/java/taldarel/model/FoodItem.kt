package taldarel.model

/**
 * A food as the food search and the food-detail server hand it over, in their JSON field names.
 * calories are for serving_qty of serving_unit, which weighs serving_weight_grams when known.
 */
data class FoodItem(
    private val name: String,
    val serving_qty: Double,
    val serving_unit: String,
    val calories: Double,
    val photo_thumb_url: String? = null,
    val photo_hires_url: String? = null,
    val measurement_unit: String? = null,
    val serving_weight_grams: Double? = null,
    val alt_measures: List<AltMeasure>? = null,
) {
    fun getName(): String = name

    /** The calories of one gram of the serving, 0.0 when its gram weight is unknown. */
    val baseCaloriesPerGram: Double
        get() = serving_weight_grams?.takeIf { it > 0.0 }?.let { calories / it } ?: 0.0

    /** The gram weight of the alt measure called unit, 0.0 when there is none. */
    fun servingWeight(unit: String): Double =
        alt_measures?.firstOrNull { it.measure == unit }?.serving_weight ?: 0.0
}

/** Another measure of a food item: qty of measure weighs serving_weight grams. */
data class AltMeasure(
    val measure: String,
    val qty: Double,
    val serving_weight: Double? = null,
)
