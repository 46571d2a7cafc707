package taldarel.coordinators

import taldarel.application.tracking.calorieCounter.dishes.CalorieCounterDishesViewModel
import taldarel.application.tracking.calorieCounter.meal.CalorieCounterEntryFormViewModel

/** Creates and holds the calorie counter's view models that its screens share. */
object CalorieCounterCoordinator {
    val calorieCounterEntryViewModel = CalorieCounterEntryFormViewModel()
    val dishesViewModel = CalorieCounterDishesViewModel()
}
