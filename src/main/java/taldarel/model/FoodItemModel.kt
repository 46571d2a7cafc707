package taldarel.model

/** A food item added to a meal entry or a dish: amount of unit, where servingQty of unit is one serving. */
data class FoodItemModel(
    var foodItem: FoodItem,
    var amount: Double,
    var unit: String,
    var servingQty: Double,
)
