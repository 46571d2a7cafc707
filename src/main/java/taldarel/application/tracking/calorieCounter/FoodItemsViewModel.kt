package taldarel.application.tracking.calorieCounter

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import taldarel.model.FoodItem
import taldarel.model.FoodItemModel

/** What a meal entry and a dish share: the food items added to them and the one selected. */
abstract class FoodItemsViewModel : ViewModel() {
    val foodItems = mutableListOf<FoodItemModel>()

    private val selected = MutableLiveData<FoodItem?>()
    val selectedFoodItem: LiveData<FoodItem?> = selected

    /** Setting it selects that item. */
    var foodItem: FoodItem?
        get() = selected.value
        set(value) {
            selected.value = value
        }

    /** Set by the screen that opens the quantity sheet; shows the selected item's breakdown. */
    var foodItemBreakdown: (Boolean) -> Unit = {}

    /** The entry already added for the selected item, or null. */
    fun selectedFoodItemModel(): FoodItemModel? =
        foodItem?.let { item -> foodItems.firstOrNull { it.foodItem.getName() == item.getName() } }

    /** Updates the selected item's entry, else adds one for it. */
    fun addUpdateFoodItem(amount: Double, unit: String, servingQty: Double) {
        val item = foodItem ?: return
        selectedFoodItemModel()?.let {
            it.foodItem = item
            it.amount = amount
            it.unit = unit
            it.servingQty = servingQty
        } ?: foodItems.add(FoodItemModel(item, amount, unit, servingQty))
    }
}
