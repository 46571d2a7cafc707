/*
 * Checks FoodItem's derived values: calories per gram need a positive known gram weight, and a
 * measure's weight is 0.0 when it lacks one or is absent.
 */
package taldarel.model

import org.junit.Assert.assertEquals
import org.junit.Test

class FoodItemTest {
    private val measures = listOf(AltMeasure("cup, sliced", 1.0, 109.0), AltMeasure("slice", 1.0))

    @Test
    fun caloriesPerGramNeedAKnownGramWeight() {
        // 94.64 calories over 182 g gives 0.52 per gram.
        assertEquals(0.52, FoodItem("apple", 1.0, "medium", 94.64, serving_weight_grams = 182.0).baseCaloriesPerGram, 1e-9)
        assertEquals(0.0, FoodItem("apple", 1.0, "medium", 94.64).baseCaloriesPerGram, 0.0)
    }

    @Test
    fun servingWeightIsZeroForAMeasureWithoutWeightOrUnknown() {
        val apple = FoodItem("apple", 1.0, "medium", 94.64, alt_measures = measures)
        assertEquals(109.0, apple.servingWeight("cup, sliced"), 0.0)
        assertEquals(0.0, apple.servingWeight("slice"), 0.0)
        assertEquals(0.0, apple.servingWeight("bushel"), 0.0)
    }
}
