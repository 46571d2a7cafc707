package taldarel.application

import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import taldarel.application.tracking.calorieCounter.FoodItemsViewModel
import taldarel.application.tracking.calorieCounter.meal.quantity.FoodItemQuantityDialogFragment
import taldarel.coordinators.CalorieCounterCoordinator
import taldarel.model.FoodItem

/**
 * Plays the screen that opens the quantity sheet: takes the food item that the food search hands
 * over as JSON in EXTRA_FOOD_ITEM and shows the sheet for it, for a dish when EXTRA_DISH is set,
 * else for the meal entry form, updating its quantity when EXTRA_UPDATING is set.
 */
class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The sheet hangs its keyboard listener on this root view.
        setContentView(FrameLayout(this))

        val entryViewModel = CalorieCounterCoordinator.calorieCounterEntryViewModel
        val dishesViewModel = CalorieCounterCoordinator.dishesViewModel
        entryViewModel.foodItemBreakdown = { showBreakdown(entryViewModel) }
        dishesViewModel.foodItemBreakdown = { showBreakdown(dishesViewModel) }

        val json = intent.getStringExtra(EXTRA_FOOD_ITEM) ?: return
        val foodItem = Gson().fromJson(json, FoodItem::class.java)
        val isDish = intent.getBooleanExtra(EXTRA_DISH, false)
        if (isDish) {
            dishesViewModel.foodItem = foodItem
        }
        if (savedInstanceState == null) {
            FoodItemQuantityDialogFragment(foodItem, intent.getBooleanExtra(EXTRA_UPDATING, false), isDish)
                .show(supportFragmentManager, SHEET_TAG)
        }
    }

    /** The selected item's name, serving, grams and calories in a plain dialog. */
    private fun showBreakdown(viewModel: FoodItemsViewModel) {
        val item = viewModel.foodItem ?: return
        AlertDialog.Builder(this)
            .setTitle(item.getName())
            .setMessage(
                "Serving: %s %s\nGrams: %s\nCalories: %s".format(
                    item.serving_qty, item.serving_unit, item.serving_weight_grams ?: "unknown", item.calories,
                )
            )
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    companion object {
        const val EXTRA_FOOD_ITEM = "food_item"
        const val EXTRA_DISH = "is_dish_food_item"
        const val EXTRA_UPDATING = "is_updating_quantity"
        const val SHEET_TAG = "food_item_quantity"
    }
}
