package taldarel.application.tracking.calorieCounter.dishes

import taldarel.application.tracking.calorieCounter.FoodItemsViewModel

/** The ingredients of the dish being written. */
class CalorieCounterDishesViewModel : FoodItemsViewModel()
