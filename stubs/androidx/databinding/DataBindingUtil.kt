// Stand-in for androidx.databinding's DataBindingUtil, which no registry here serves: inflates a
// layout and wraps it in the binding class that the data binding compiler would make for it.
package androidx.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import com.taldarel.ptd.R
import com.taldarel.ptd.databinding.FragmentFoodItemQuantityDialogBinding

object DataBindingUtil {
    @JvmStatic
    fun <T : ViewDataBinding> inflate(
        inflater: LayoutInflater,
        layoutId: Int,
        parent: ViewGroup?,
        attachToParent: Boolean,
    ): T {
        val root = inflater.inflate(layoutId, parent, attachToParent)
        @Suppress("UNCHECKED_CAST")
        return when (layoutId) {
            R.layout.fragment_food_item_quantity_dialog -> FragmentFoodItemQuantityDialogBinding(root)
            else -> throw IllegalArgumentException("No binding for layout $layoutId")
        } as T
    }
}
