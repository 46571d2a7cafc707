/*
 * Shows a bottom sheet where the user sets how much of a food item to add, either as a quantity of
 * a serving unit or as grams, with a live calorie preview, then submits it to the dish or
 * meal-entry view model. onCreateView gets the view models; onViewCreated seeds quantity, unit and
 * serving weight, starts an asynchronous detail load, and wires the buttons. Two text watchers
 * keep the quantity and grams fields converting into each other, but only for the field that has
 * focus, so a value set from code on the other field does not convert back. A keyboard-visibility
 * listener on the activity root clears quantity focus when the keyboard closes and is removed in
 * onDestroyView.
 */
package taldarel.application.tracking.calorieCounter.meal.quantity

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelProvider

import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.taldarel.ptd.R
import com.taldarel.ptd.databinding.FragmentFoodItemQuantityDialogBinding

import taldarel.application.tracking.calorieCounter.dishes.CalorieCounterDishesViewModel
import taldarel.application.tracking.calorieCounter.meal.CalorieCounterEntryFormViewModel
import taldarel.coordinators.CalorieCounterCoordinator
import taldarel.model.AltMeasure
import taldarel.model.FoodItem
import taldarel.shared.ui.setSingleTapOnClickListener

/**
 * foodItem is the item shown. isUpdatingQuantity sets the submit label to "Update quantity".
 * isDishFoodItem sends reads and submits to dishesViewModel instead of entryViewModel.
 * dismissParent runs after a successful submit, just before this sheet closes.
 */
class FoodItemQuantityDialogFragment(
    private val foodItem: FoodItem,
    val isUpdatingQuantity: Boolean,
    var isDishFoodItem: Boolean,
    var dismissParent: (() -> Unit)? = null,
) : BottomSheetDialogFragment(), OnKeyboardVisibilityListener {

    private lateinit var viewModel: FoodItemQuantityDialogViewModel
    private lateinit var servingUnit: TextInputLayout
    private lateinit var entryViewModel: CalorieCounterEntryFormViewModel
    private lateinit var dishesViewModel: CalorieCounterDishesViewModel
    private lateinit var binding: FragmentFoodItemQuantityDialogBinding

    /**
     * Each flag is true only while its field has focus. The watchers check it so that text set
     * from code on the unfocused field does not start a conversion back the other way.
     */
    private var isGramsEditing = false
    private var isQuantityEditing = false

    /**
     * Returns null when the chosen view model has no selected item, and then both update methods
     * do nothing.
     */
    private fun getSelectedFoodItem(): FoodItem? {
        return if (isDishFoodItem) {
            dishesViewModel.selectedFoodItem.value
        } else {
            entryViewModel.selectedFoodItem.value
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // This view model belongs to this fragment. The entry and dishes view models are taken
        // from CalorieCounterCoordinator, so values written to them here are the ones the
        // coordinator holds.
        viewModel = ViewModelProvider(this).get(FoodItemQuantityDialogViewModel::class.java)
        entryViewModel = CalorieCounterCoordinator.calorieCounterEntryViewModel
        dishesViewModel = CalorieCounterCoordinator.dishesViewModel

        binding = DataBindingUtil.inflate(inflater,
            R.layout.fragment_food_item_quantity_dialog, container, false)
        binding.viewModel = viewModel
        // A lifecycle owner is needed so that LiveData values used in the layout, such as the
        // loading and quantity visibilities, update the views.
        binding.lifecycleOwner = this

        // With resize mode the window shrinks when the keyboard opens, which keeps the input
        // fields in view.
        dialog?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val dialog = dialog as BottomSheetDialog
        val bottomSheet =
            dialog.findViewById<View>(com.stfalcon.chatkit.R.id.design_bottom_sheet) as FrameLayout
        val behavior = BottomSheetBehavior.from(bottomSheet)
        // Expands the sheet so the whole form shows without the user dragging it up.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED

        // Must run before onDestroyView, which removes the listener stored in globalListener.
        setKeyboardVisibilityListener(this)

        image = requireView().findViewById(R.id.food_item_image)
        image.clipToOutline = true

        val name = requireView().findViewById<TextView>(R.id.food_item_name)
        name.text = foodItem.getName().replaceFirstChar { it.titlecaseChar() }

        Glide.with(image)
            .load(foodItem.photo_thumb_url)
            .transform(CenterCrop())
            .into(image)

        // Submit is enabled only after a successful detail load. If the load fails, it stays
        // disabled and the loading indicator stays visible.
        binding.root.findViewById<Button>(R.id.item_submit).isEnabled = false

        viewModel.displayFoodItemLoading.value = View.VISIBLE
        viewModel.displayFoodItemQuantity.value = View.GONE

        entryViewModel.foodItem = foodItem
        // When the chosen view model already holds a model for this item, as when editing, its
        // amount, unit and servingQty are reused. Otherwise the item's defaults are used, with
        // measurement_unit taking precedence over serving_unit.
        if (isDishFoodItem) {
            dishesViewModel.selectedFoodItemModel()?.let { foodItemModel ->
                viewModel.selectedFoodItemQuantity = foodItemModel.amount
                viewModel.selectedFoodItemUnit = foodItemModel.unit
                viewModel.selectedServingWeight = foodItem.servingWeight(foodItemModel.unit)
                viewModel.selectedFoodItemServingQty = foodItemModel.servingQty
            } ?: run {
                viewModel.selectedFoodItemQuantity = foodItem.serving_qty
                viewModel.selectedFoodItemUnit = foodItem.measurement_unit ?: foodItem.serving_unit
                viewModel.selectedServingWeight = foodItem.servingWeight(
                    foodItem.measurement_unit ?: foodItem.serving_unit,
                )
                viewModel.selectedFoodItemServingQty = foodItem.serving_qty
            }
        } else {
            entryViewModel.selectedFoodItemModel()?.let { foodItemModel ->
                viewModel.selectedFoodItemQuantity = foodItemModel.amount
                viewModel.selectedFoodItemUnit = foodItemModel.unit
                viewModel.selectedServingWeight = foodItem.servingWeight(foodItemModel.unit)
                viewModel.selectedFoodItemServingQty = foodItemModel.servingQty
            } ?: run {
                viewModel.selectedFoodItemQuantity = foodItem.serving_qty
                viewModel.selectedFoodItemUnit = foodItem.measurement_unit ?: foodItem.serving_unit
                viewModel.selectedServingWeight = foodItem.servingWeight(
                    foodItem.measurement_unit ?: foodItem.serving_unit,
                )
                viewModel.selectedFoodItemServingQty = foodItem.serving_qty
            }
        }

        // On success the callback stores the loaded item in the chosen view model, then refreshes
        // the name, the high-res image and the derived fields from it.
        viewModel.loadFoodItemDetail(foodItem) { result ->

            if (result.isSuccess) {

                viewModel.displayFoodItemLoading.value = View.GONE
                viewModel.displayFoodItemQuantity.value = View.VISIBLE

                result.getOrNull()?.let { foodItem ->
                    if (isDishFoodItem) {
                        dishesViewModel.foodItem = foodItem
                    } else {
                        entryViewModel.foodItem = foodItem
                    }

                    requireView().findViewById<TextView>(R.id.food_item_name).text =
                        foodItem.getName()
                            .replaceFirstChar { it.titlecaseChar() }

                    foodItem.photo_hires_url?.let {
                        Glide.with(image)
                            .load(it)
                            .transform(CenterCrop())
                            .into(image)
                    }

                    // A serving weight of 0.0 means no weight was found for the seeded unit, so
                    // the item's gram weight is used instead, or 0.0 when that is null too.
                    if (viewModel.selectedServingWeight == 0.0) {
                        viewModel.selectedServingWeight = foodItem.serving_weight_grams ?: 0.0
                    }
                    // Setting the quantity text from code does not trigger its watcher while the
                    // field lacks focus. The grams and calorie fields are refreshed explicitly on
                    // the next line.
                    binding.root.findViewById<TextInputEditText>(R.id.quantity)
                        .setText(entryViewModel.decimalFormatter.format(viewModel.selectedFoodItemQuantity))

                    updateServingWeightCals(viewModel.selectedFoodItemQuantity)

                    binding.root.findViewById<Button>(R.id.item_submit).isEnabled = true
                }
            }
        }

        binding.root.findViewById<ImageButton>(R.id.item_info).setSingleTapOnClickListener {
            if (isDishFoodItem) {
                dishesViewModel.foodItemBreakdown.invoke(!isUpdatingQuantity)
            } else {
                entryViewModel.foodItemBreakdown.invoke(isUpdatingQuantity)
            }

        }

        binding.root.findViewById<ImageButton>(R.id.close).setSingleTapOnClickListener {
            this@FoodItemQuantityDialogFragment.dismiss()
        }

        // Empty or non-numeric quantity text does nothing and leaves the sheet open. A valid value
        // is passed with the current unit and servingQty, and dismissParent runs before this sheet
        // closes.
        binding.root.findViewById<Button>(R.id.item_submit).setSingleTapOnClickListener {
            binding.root.findViewById<TextInputEditText>(R.id.quantity).text?.toString()
                ?.toDoubleOrNull()?.let { quantity ->
                    if (isDishFoodItem) {
                        dishesViewModel.addUpdateFoodItem(
                            quantity,
                            viewModel.measureUnit,
                            viewModel.selectedFoodItemServingQty
                        )
                    } else {
                        entryViewModel.addUpdateFoodItem(
                            quantity,
                            viewModel.measureUnit,
                            viewModel.selectedFoodItemServingQty
                        )
                    }

                    dismissParent?.invoke()
                    this@FoodItemQuantityDialogFragment.dismiss()
                }
        }

        // Runs before the detail load returns, so the first grams and calorie values come from the
        // seeded unit data.
        setupInputFields()
        updateServingWeightCals(viewModel.selectedFoodItemQuantity)
    }

    /**
     * Grams are amount / servingQty * servingWeight. For example, amount 2 with servingQty 1 and
     * weight 30 gives 60 g. Calories come from grams * baseCaloriesPerGram when the item has a
     * gram weight and a non-zero per-gram rate. Otherwise they are amount / serving_qty *
     * calories, so 2 / 1 * 110 gives 220.
     */
    private fun updateServingWeightCals(amount: Double) {
        getSelectedFoodItem()
            ?.let { foodItem ->
                val calculatedWeight =
                    (amount / viewModel.selectedFoodItemServingQty) * viewModel.selectedServingWeight
                binding.root.findViewById<TextInputEditText>(R.id.serving_weight_grams)
                    .setText(
                        entryViewModel.decimalFormatter.format(calculatedWeight)
                    )
                binding.root.findViewById<TextView>(R.id.item_cals).text =
                    if (foodItem.serving_weight_grams != null && foodItem.baseCaloriesPerGram != 0.0) {
                        "%s Cals".format((calculatedWeight * foodItem.baseCaloriesPerGram).let {
                            entryViewModel.decimalFormatter.format(
                                it
                            )
                        })
                    } else {
                        "%s Cals".format((amount / foodItem.serving_qty * foodItem.calories).let {
                            entryViewModel.decimalFormatter.format(
                                it
                            )
                        })
                    }
                // The add label shows the amount together with the current measure unit.
                binding.root.findViewById<Button>(R.id.item_submit).text =
                    if (isUpdatingQuantity) "Update quantity" else "Add %s %s".format(
                        entryViewModel.decimalFormatter.format(amount),
                        viewModel.measureUnit
                    )
            }
    }

    /**
     * Converts grams back into servings as grams * servingQty / servingWeight, so 45 g with qty 1
     * and weight 30 gives 1.5. That result is stored as the selected quantity. In the per-gram
     * branch, calories come straight from the typed grams.
     */
    private fun updateWeightServingCals(amount: Double) {
        getSelectedFoodItem()?.let { foodItem ->
            val calculatedServing =
                (amount * viewModel.selectedFoodItemServingQty) / viewModel.selectedServingWeight
            binding.root.findViewById<TextInputEditText>(R.id.quantity)
                .setText(entryViewModel.decimalFormatter.format(calculatedServing))
            viewModel.selectedFoodItemQuantity = calculatedServing
            binding.root.findViewById<TextView>(R.id.item_cals).text =
                if (foodItem.serving_weight_grams != null && foodItem.baseCaloriesPerGram != 0.0) {
                    "%s Cals".format((amount * foodItem.baseCaloriesPerGram).let {
                        entryViewModel.decimalFormatter.format(
                            it
                        )
                    })
                } else {
                    "%s Cals".format((calculatedServing / foodItem.serving_qty * foodItem.calories).let {
                        entryViewModel.decimalFormatter.format(
                            it
                        )
                    })
                }
            binding.root.findViewById<Button>(R.id.item_submit).text =
                if (isUpdatingQuantity) "Update quantity" else "Add %s %s".format(
                    entryViewModel.decimalFormatter.format(calculatedServing),
                    viewModel.measureUnit
                )
        }
    }

    private fun hideKeyboard(view: View) {
        val imm: InputMethodManager =
            view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * Writes the raw Double string, such as "1.0", rather than the formatted value. The detail
     * callback later overwrites it with the formatted text.
     */
    private fun setupInputFields() {
        binding.root.findViewById<TextInputEditText>(R.id.quantity)
            .setText(viewModel.selectedFoodItemQuantity.toString())
        binding.root.findViewById<TextInputEditText>(R.id.quantity)
            .addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Empty text is ignored, so clearing the field on focus does not reset the
                    // quantity or the preview.
                    if (!s.isNullOrEmpty()) {
                        if (isQuantityEditing) {
                            // A leading decimal point is parsed as "0." without changing the field
                            val text = if (s.startsWith(".")) "0$s" else s.toString()
                            viewModel.selectedFoodItemQuantity = text.toDouble()
                            updateServingWeightCals(text.toDouble())
                        }
                    }
                }
            })

        // Focus clears the field so a fresh value can be typed. The flag is set before the clear,
        // and the empty text is then skipped by the watcher. If focus leaves with the field empty,
        // the last stored quantity is written back.
        binding.root.findViewById<TextInputEditText>(R.id.quantity)
            .setOnFocusChangeListener { view, hasFocus ->
                isQuantityEditing = hasFocus
                if (hasFocus) {
                    (view as TextInputEditText).setText("")
                } else {
                    (view as TextInputEditText).text?.let {
                        if (it.isEmpty()) view.setText(viewModel.selectedFoodItemQuantity.toString())
                    }
                }
            }

        // Clearing focus here runs the focus-loss restore above. Returning true consumes the
        // editor action.
        binding.root.findViewById<TextInputEditText>(R.id.quantity)
            .setOnEditorActionListener { view,  _, _ ->
                view.clearFocus()
                hideKeyboard(view)
                true
            }

        binding.root.findViewById<TextInputEditText>(R.id.serving_weight_grams)
            .addTextChangedListener(object :
                TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    if (!s.isNullOrEmpty()) {
                        // The grams watcher does not store the grams. updateWeightServingCals
                        // stores the converted servings as the quantity instead.
                        if (isGramsEditing) {
                            val text = if (s.startsWith(".")) "0$s" else s.toString()
                            updateWeightServingCals(text.toDouble())
                        }
                    }
                }
            })

        // If focus leaves with the field empty, grams are recomputed from the stored quantity
        // rather than the old text being restored.
        binding.root.findViewById<TextInputEditText>(R.id.serving_weight_grams)
            .setOnFocusChangeListener { view, hasFocus ->
                isGramsEditing = hasFocus
                if (hasFocus) {
                    (view as TextInputEditText).setText("")
                } else {
                    (view as TextInputEditText).text?.let {
                        if (it.isEmpty()) updateServingWeightCals(viewModel.selectedFoodItemQuantity)
                    }
                }
            }

        binding.root.findViewById<TextInputEditText>(R.id.serving_weight_grams)
            .setOnEditorActionListener { view, _, _ ->
                view.clearFocus()
                hideKeyboard(view)
                true
            }

        // TYPE_NULL and a null key listener stop typing, so the field acts only as a trigger for
        // the unit picker. No picker opens when the item has no alt_measures.
        servingUnit = binding.root.findViewById(R.id.serving_unit)

        servingUnit.editText?.inputType = InputType.TYPE_NULL
        servingUnit.editText?.keyListener = null

        servingUnit.editText?.setOnClickListener {
            getSelectedFoodItem()?.alt_measures?.let { units -> openServingUnitDialog(units) }
        }

        servingUnit.editText?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                getSelectedFoodItem()?.alt_measures?.let { units ->
                    openServingUnitDialog(units)
                }
            }
        }
    }

    /**
     * Clearing focus when the keyboard hides runs the quantity field's focus-loss handling, which
     * puts back the stored quantity if the field was left empty.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        if (!visible) {
            binding.root.findViewById<TextInputEditText>(R.id.quantity).clearFocus()
        }
    }

    /**
     * Removal must use the same root child view that setKeyboardVisibilityListener registered on.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        globalListener?.let {
            // Remove the listener for checking keyboard visibility when closing
            (requireActivity().findViewById(android.R.id.content) as ViewGroup).getChildAt(0)
                .viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
    }

    /**
     * Stays null until setKeyboardVisibilityListener runs, and onDestroyView skips removal in that
     * case.
     */
    private var globalListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private lateinit var image: ImageView

    private fun setKeyboardVisibilityListener(onKeyboardVisibilityListener: OnKeyboardVisibilityListener) {
        // Get root view of the activity
        val parentView: View = (requireActivity().findViewById(android.R.id.content) as ViewGroup).getChildAt(0)
        globalListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            // alreadyOpen holds the last reported state, so the callback fires only when
            // visibility actually changes, not on every layout pass.
            private var alreadyOpen = false
            private val estimatedKeyboardDP = 148
            private val rect = Rect()

            // Treats a large gap between the root view and the visible frame as an open keyboard
            override fun onGlobalLayout() {
                val estimatedKeyboardHeight = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    estimatedKeyboardDP.toFloat(),
                    parentView.resources.displayMetrics
                ).toInt()
                parentView.getWindowVisibleDisplayFrame(rect)
                // The threshold is 148 dp in pixels. At density 2.0 that is 296 px, so a root
                // height of 2000 with a visible frame of 1200 gives a difference of 800, which
                // counts as shown.
                val heightDiff = parentView.rootView.height - (rect.bottom - rect.top)
                val isShown = heightDiff >= estimatedKeyboardHeight
                if (isShown == alreadyOpen) {
                    return
                }
                alreadyOpen = isShown
                onKeyboardVisibilityListener.onVisibilityChanged(isShown)
            }
        }
        parentView.viewTreeObserver.addOnGlobalLayoutListener(
            globalListener
        )
    }

    /**
     * The checked item is viewModel.selectedServingUnit, which is an index into units.
     */
    private fun openServingUnitDialog(units: List<AltMeasure>) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        builder.setTitle("Select Serving Unit")

        val unitsArray = units.map { it.measure }.toTypedArray()

        builder.setSingleChoiceItems(unitsArray, viewModel.selectedServingUnit,
            { dialog, which ->
                viewModel.selectedServingUnit = which
                viewModel.selectedFoodItemUnit = units[viewModel.selectedServingUnit].measure
                viewModel.selectedServingWeight = units[viewModel.selectedServingUnit].serving_weight ?: 0.0
                viewModel.selectedFoodItemServingQty = units[viewModel.selectedServingUnit].qty
                viewModel.selectedFoodItemQuantity = units[viewModel.selectedServingUnit].qty
                binding.root.findViewById<TextInputEditText>(R.id.quantity)
                    .setText(viewModel.selectedFoodItemQuantity.toString())
                updateServingWeightCals(viewModel.selectedFoodItemQuantity)
                dialog.dismiss()
            }
        )

        val dialog: AlertDialog = builder.create()
        dialog.show()
    }
}
