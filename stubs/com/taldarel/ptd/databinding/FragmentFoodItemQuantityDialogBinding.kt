// Stand-in for the binding class that the data binding compiler would make from
// fragment_food_item_quantity_dialog.xml: once its view model and lifecycle owner are both set,
// the progress indicator and the quantity group follow the view model's visibilities.
package com.taldarel.ptd.databinding

import android.view.View
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.LifecycleOwner
import com.taldarel.ptd.R
import taldarel.application.tracking.calorieCounter.meal.quantity.FoodItemQuantityDialogViewModel

class FragmentFoodItemQuantityDialogBinding(root: View) : ViewDataBinding(root) {
    private val loading: View = root.findViewById(R.id.food_item_loading)
    private val quantity: View = root.findViewById(R.id.food_item_quantity)

    var viewModel: FoodItemQuantityDialogViewModel? = null
        set(value) {
            field = value
            bind()
        }

    override var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bind()
        }

    private fun bind() {
        val model = viewModel ?: return
        val owner = lifecycleOwner ?: return
        model.displayFoodItemLoading.observe(owner) { loading.visibility = it }
        model.displayFoodItemQuantity.observe(owner) { quantity.visibility = it }
    }
}
