/*
 * Drives LauncherActivity under Robolectric against a local food-detail server run from a Python
 * script, opening the quantity sheet through intent extras and reading its views. Each test opens
 * a sheet with open, waits for the server's detail with awaitDetail, then types, picks a measure
 * or submits, and checks the coordinator's shared view models. awaitDetail idles the main looper
 * between waits so that Retrofit's callbacks, which run on the main executor, reach the sheet. The
 * server process is started once, kept for every test and destroyed after the class.
 */
package taldarel.application

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.taldarel.ptd.R
import java.io.IOException
import java.net.Socket
import java.net.URI
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import retrofit2.HttpException
import taldarel.application.tracking.calorieCounter.meal.quantity.FoodItemQuantityDialogFragment
import taldarel.application.tracking.calorieCounter.meal.quantity.FoodItemQuantityDialogViewModel
import taldarel.coordinators.CalorieCounterCoordinator
import taldarel.model.FoodItem

/** The app as it starts: the launcher opens the quantity sheet against the food-detail stand-in. */
@RunWith(RobolectricTestRunner::class)
class LauncherActivityTest {
    private val entries = CalorieCounterCoordinator.calorieCounterEntryViewModel
    private val dishes = CalorieCounterCoordinator.dishesViewModel

    @Before
    fun startServerAndClearEntries() {
        // The port comes from the app's configured server URL, so the sheet's Retrofit client and
        // the script meet on it; the loop polls up to 100 times, 100 ms apart, and gives up
        // silently, leaving later assertions to fail.
        if (server == null) {
            val port = URI(RuntimeEnvironment.getApplication()
                .getString(R.string.food_detail_server_url)).port
            server = ProcessBuilder("python3", "stubs/food_detail_server.py", "$port").inheritIO().start()
            for (i in 1..100) {
                try { Socket("localhost", port).close(); break } catch (e: IOException) { Thread.sleep(100) }
            }
        }
        // The coordinator's view models live in an object and keep entries and selection across
        // tests, so each test starts from empty lists and no selection.
        for (viewModel in listOf(entries, dishes)) {
            viewModel.foodItems.clear()
            viewModel.foodItem = null
        }
    }

    private fun open(name: String, dish: Boolean = false, updating: Boolean = false): FoodItemQuantityDialogFragment {
        val photo = RuntimeEnvironment.getApplication().getString(R.string.food_detail_server_url) + "photo.png"
        // In this raw string \" stays a backslash and a quote, which JSON reads as a quote: the
        // unit is medium (3" dia). The JSON has no serving_weight_grams, so grams shown later come
        // from the server's detail.
        val json = """{"name":"$name","serving_qty":1,"serving_unit":"medium (3\" dia)","calories":94.64,
            "photo_thumb_url":"$photo"}"""
        val intent = Intent(RuntimeEnvironment.getApplication(), LauncherActivity::class.java)
            .putExtra(LauncherActivity.EXTRA_FOOD_ITEM, json)
            .putExtra(LauncherActivity.EXTRA_DISH, dish)
            .putExtra(LauncherActivity.EXTRA_UPDATING, updating)
        // setup() runs the activity through resume; idling then runs the pending fragment
        // transaction so the sheet can be found by its tag.
        val activity = Robolectric.buildActivity(LauncherActivity::class.java, intent).setup().get()
        idle()
        return activity.supportFragmentManager.findFragmentByTag(LauncherActivity.SHEET_TAG) as FoodItemQuantityDialogFragment
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun FoodItemQuantityDialogFragment.view(id: Int): TextView = requireView().findViewById(id)

    /**
     * Waits at most 200 rounds of 50 ms, about ten seconds, idling the looper each round; on
     * timeout it just returns.
     */
    private fun awaitUntil(done: () -> Boolean) {
        for (i in 1..200) {
            idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /**
     * The submit button stays disabled until the detail has loaded, as the unknown-food test
     * checks.
     */
    private fun FoodItemQuantityDialogFragment.awaitDetail() = awaitUntil { view(R.id.item_submit).isEnabled }

    /**
     * Focuses the field first, as a typing user would, before its text changes.
     */
    private fun FoodItemQuantityDialogFragment.type(id: Int, text: String) {
        view(id).requestFocus()
        view(id).text = text
    }

    /**
     * Clicking the unit field opens the picker dialog; the item is then clicked in the latest
     * shown dialog's list.
     */
    private fun FoodItemQuantityDialogFragment.pickMeasure(index: Int) {
        (requireView().findViewById<View>(R.id.serving_unit) as com.google.android.material.textfield.TextInputLayout)
            .editText!!.performClick()
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(index)
        idle()
    }

    private fun FoodItemQuantityDialogFragment.submit() {
        view(R.id.item_submit).performClick()
        idle()
    }

    @Test
    fun addsAppleToMealEntryOnceForDoubleTap() {
        val sheet = open("apple")
        sheet.awaitDetail()
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.food_item_loading).visibility)
        assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.food_item_quantity).visibility)
        assertEquals("182", sheet.view(R.id.serving_weight_grams).text.toString())

        // Two servings of 182 g give 364 g and 2 × 94.64 = 189.28 calories.
        sheet.type(R.id.quantity, "2")
        assertEquals("364", sheet.view(R.id.serving_weight_grams).text.toString())
        assertEquals("189.28 Cals", sheet.view(R.id.item_cals).text.toString())
        assertEquals("Add 2 medium (3\" dia)", sheet.view(R.id.item_submit).text.toString())

        var dismissedParent = 0
        sheet.dismissParent = { dismissedParent++ }
        // A bare click followed at once by submit makes two taps in a row; the test expects one
        // dismiss and a single entry.
        sheet.view(R.id.item_submit).performClick()
        sheet.submit()
        assertEquals(1, dismissedParent)
        val entry = entries.foodItems.single()
        assertEquals(listOf(2.0, "medium (3\" dia)", 1.0), listOf(entry.amount, entry.unit, entry.servingQty))
        assertTrue(dishes.foodItems.isEmpty())
        assertNull(sheet.dialog)
    }

    @Test
    fun gramsTypedShowServingsBack() {
        val sheet = open("apple")
        sheet.awaitDetail()
        // 100 / 182 = 0.549… shows as 0.55, and 100 × 94.64 / 182 = 52.0 shows as 52.
        sheet.type(R.id.serving_weight_grams, "100")
        assertEquals("0.55", sheet.view(R.id.quantity).text.toString())
        assertEquals("52 Cals", sheet.view(R.id.item_cals).text.toString())

        // Without serving_weight_grams, calories follow the servings that the grams make.
        val bar = open("granola bar")
        bar.awaitDetail()
        bar.pickMeasure(0)
        bar.type(R.id.serving_weight_grams, "84")
        assertEquals("2", bar.view(R.id.quantity).text.toString())
        assertEquals("380 Cals", bar.view(R.id.item_cals).text.toString())
    }

    @Test
    fun pickedMeasureResetsQuantityAndGramsAndIsSaved() {
        val sheet = open("apple")
        sheet.awaitDetail()
        sheet.pickMeasure(1)
        // Picking a measure resets the quantity to one and the grams to that measure's weight.
        assertEquals("1.0", sheet.view(R.id.quantity).text.toString())
        assertEquals("109", sheet.view(R.id.serving_weight_grams).text.toString())
        sheet.submit()
        assertEquals("cup, sliced", entries.foodItems.single().unit)
    }

    @Test
    fun nonNumericQuantitySavesNothingAndKeepsSheetOpen() {
        val sheet = open("apple")
        sheet.awaitDetail()
        // The text is set without focus; "." cannot be read as a number, so nothing is added and
        // the sheet stays open.
        sheet.view(R.id.quantity).text = "."
        sheet.submit()
        assertTrue(entries.foodItems.isEmpty())
        assertTrue(sheet.dialog!!.isShowing)
    }

    @Test
    fun addsAppleToDish() {
        val sheet = open("apple", dish = true)
        sheet.awaitDetail()
        sheet.submit()
        assertEquals("apple", dishes.foodItems.single().foodItem.getName())
        assertTrue(entries.foodItems.isEmpty())
    }

    @Test
    fun updatingRestoresAndUpdatesTheEntry() {
        val first = open("apple")
        first.awaitDetail()
        first.type(R.id.quantity, "2")
        first.submit()

        // The second sheet finds the first entry by the item's name, shows its amount and updates
        // it in place, so the list still holds one entry.
        val sheet = open("apple", updating = true)
        sheet.awaitDetail()
        assertEquals("2", sheet.view(R.id.quantity).text.toString())
        assertEquals("Update quantity", sheet.view(R.id.item_submit).text.toString())
        sheet.type(R.id.quantity, "3")
        sheet.submit()
        assertEquals(3.0, entries.foodItems.single().amount, 0.0)
    }

    @Test
    fun infoShowsBreakdownAndCloseDismisses() {
        val sheet = open("apple")
        sheet.awaitDetail()
        // The info button runs the breakdown callback that LauncherActivity set; "Grams: 182"
        // shows the selected item now carries the server's detail.
        sheet.requireView().findViewById<View>(R.id.item_info).performClick()
        idle()
        val breakdown = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(breakdown.findViewById<TextView>(android.R.id.message)!!.text.contains("Grams: 182"))

        sheet.requireView().findViewById<View>(R.id.close).performClick()
        idle()
        assertNull(sheet.dialog)
    }

    @Test
    fun unknownFoodKeepsLoadingAndSubmitDisabled() {
        val sheet = open("kale")
        var result: Result<FoodItem>? = null
        // The sheet's own load also fails, so the sheet keeps its loading state; loading again
        // directly captures the failure, which the server answers with 404.
        ViewModelProvider(sheet).get(FoodItemQuantityDialogViewModel::class.java)
            .loadFoodItemDetail(FoodItem("kale", 1.0, "cup", 7.0)) { result = it }
        awaitUntil { result != null }
        assertEquals(404, (result!!.exceptionOrNull() as HttpException).code())
        assertEquals(View.VISIBLE, sheet.requireView().findViewById<View>(R.id.food_item_loading).visibility)
        assertEquals(View.GONE, sheet.requireView().findViewById<View>(R.id.food_item_quantity).visibility)
        assertFalse(sheet.view(R.id.item_submit).isEnabled)
    }

    companion object {
        private var server: Process? = null

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.destroy()
        }
    }
}
