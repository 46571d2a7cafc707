package taldarel.application.tracking.calorieCounter.meal.quantity

import android.app.Application
import android.view.View
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.taldarel.ptd.R
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path
import taldarel.model.FoodItem

/** The food-detail server: a food item's detail by its name. */
interface FoodDetailService {
    @GET("foods/{name}")
    fun foodDetail(@Path("name") name: String): Call<FoodItem>
}

/** The quantity sheet's state: what it shows and the amount, unit and weight chosen. */
class FoodItemQuantityDialogViewModel(application: Application) : AndroidViewModel(application) {
    val displayFoodItemLoading = MutableLiveData(View.VISIBLE)
    val displayFoodItemQuantity = MutableLiveData(View.GONE)

    var selectedFoodItemQuantity = 0.0
    var selectedFoodItemUnit = ""
    var selectedServingWeight = 0.0
    var selectedFoodItemServingQty = 0.0

    /** The index of the measure last picked in the unit picker, -1 before any. */
    var selectedServingUnit = -1

    /** The unit that the submit button shows and that is saved: the one last selected. */
    val measureUnit: String
        get() = selectedFoodItemUnit

    private val service: FoodDetailService by lazy {
        Retrofit.Builder()
            .baseUrl(application.getString(R.string.food_detail_server_url))
            .addConverterFactory(GsonConverterFactory.create())
            .callbackExecutor(ContextCompat.getMainExecutor(application))
            .build()
            .create(FoodDetailService::class.java)
    }

    /**
     * Asks the food-detail server for foodItem's detail off the main thread and calls back on the
     * main thread with it, or with a failure when there is no connection or the server answers
     * with an error.
     */
    fun loadFoodItemDetail(foodItem: FoodItem, onResult: (Result<FoodItem>) -> Unit) {
        service.foodDetail(foodItem.getName()).enqueue(object : Callback<FoodItem> {
            override fun onResponse(call: Call<FoodItem>, response: Response<FoodItem>) {
                val detail = response.body()
                onResult(
                    if (response.isSuccessful && detail != null) Result.success(detail)
                    else Result.failure(HttpException(response))
                )
            }

            override fun onFailure(call: Call<FoodItem>, t: Throwable) {
                onResult(Result.failure(t))
            }
        })
    }
}
