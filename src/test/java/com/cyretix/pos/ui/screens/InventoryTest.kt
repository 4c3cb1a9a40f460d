/*
 * Drives the inventory screens in Compose UI tests against a seeded shop and checks the stock and
 * cost figures that land in the repository. Each test mounts InventorySection once through
 * section, which also picks the tab. It then acts on the screen with the click, type and shows
 * helpers and reads the ingredient back with ing. Saves finish asynchronously, so any assertion
 * that reads the repository comes after a waitUntil on the value the save should produce, with up
 * to 20 seconds allowed.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.BataTheme
import kotlin.test.Test
import kotlin.test.assertEquals

/** Each test works on its own ingredient; the class shares one seeded shop. */
@OptIn(ExperimentalTestApi::class)
class InventoryTest {
    /**
     * The initializer runs for every test instance, so the shop is started and PIN 1234 is logged
     * in before the test body sets any content.
     */
    private val repo = TestShop.start().also { TestShop.login("1234") }

    /**
     * single throws unless exactly one ingredient matches the name, so names used here must be
     * unique in the seed and in anything a test creates.
     */
    private fun ing(name: String) = repo.ingredients(name).single()
    /**
     * Matches substrings, so a row label only has to contain the text; if nothing appears within
     * 20 seconds, the test fails.
     */
    private fun ComposeUiTest.shows(text: String) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Scrolls first because targets can sit below the visible part of a scrolling list, where a
     * plain click would fail.
     */
    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()
    private fun ComposeUiTest.type(label: String, text: String) = onNodeWithText(label).performTextInput(text)
    /**
     * setContent may be called only once per runComposeUiTest, so a test calls section at most
     * once and navigates inside it.
     */
    private fun ComposeUiTest.section(tab: String) {
        setContent { BataTheme { InventorySection() } }
        onNodeWithText(tab).performClick()
    }

    @Test fun purchaseLineWithoutQuantityCannotBeAdded() = runComposeUiTest {
        setContent {
            BataTheme {
                Column {
                    // The form is invoked directly on the ColumnScope. Quantity starts empty while
                    // the line price is already 50,000, so only the missing quantity keeps the add
                    // button disabled.
                    PurchaseLineForm(mutableStateOf(ing("Telur")), mutableStateOf(false), mutableStateOf(""),
                        mutableStateOf(50_000L), mutableStateListOf())(this)
                }
            }
        }
        onNodeWithText("Tambah baris").assertIsNotEnabled()
        type("Jumlah (pcs)", "20")
        onNodeWithText("Tambah baris").assertIsEnabled()
    }

    @Test fun purchaseRaisesStockAtWeightedCost() = runComposeUiTest {
        section("Pembelian")                                    // Telur: 60 pcs at 2.200
        click("Pasar Induk")
        click("Pilih bahan")
        click("Telur (pcs)")
        type("Jumlah (pcs)", "40")
        type("Total harga baris", "100000")
        click("Tambah baris")
        click("Simpan pembelian")
        // The seed is 60 pcs at 2,200, worth 132,000. Adding 40 pcs for 100,000 gives 100 pcs
        // worth 232,000, so the weighted cost is 232,000 / 100 = 2,320.
        waitUntil(timeoutMillis = 20_000) { ing("Telur").stock == 100.0 }
        assertEquals(2_320.0, ing("Telur").costPerUnit)
        // The purchase history row joins the supplier with the name of the logged-in staff.
        shows("Pasar Induk · Owner")
    }

    @Test fun paidSaleTakesTheRecipeOutOfStock() = runComposeUiTest {
        section("Resep")
        click("Air Mineral")
        click("Gula pasir")
        type("Jumlah (gr)", "10")
        click("Tambah bahan")
        shows("Rp 160")                                          // 10 gr at 16
        val air = repo.items().first { it.name == "Air Mineral" }
        val id = repo.createOrder(OrderType.TAKEAWAY, null, 1, App.staff)
        repo.addItem(id, air, emptyList(), 2, "", null, App.staff)
        val total = repo.order(id)!!.total
        repo.pay(id, listOf(Repo.Tender(repo.paymentMethods().first { it.type == 0 }, total, total)), App.staff)
        // Two waters at 10 gr each take out 20 gr, so the seeded 5,000 gr drops to 4,980. The
        // stock changes inside pay, with no UI step in between.
        assertEquals(4_980.0, ing("Gula pasir").stock)
    }

    @Test fun adjustmentAndCountShowInTheMoves() = runComposeUiTest {
        section("Bahan")
        shows("Minyak goreng")
        // Index 3 depends on the row order given in the trailing comment.
        onAllNodesWithText("Laras")[3].performScrollTo().performClick()   // Ayam, Beras, Gula, Minyak goreng
        type("Jumlah (ml)", "500")
        type("Catatan", " tumpah ")
        onNodeWithText("Simpan").performClick()                 // RUSAK (the default) takes stock out
        // Taking 500 ml out of the seeded 10,000 leaves 9,500, which is also the system figure the
        // count row shows next.
        waitUntil(timeoutMillis = 20_000) { ing("Minyak goreng").stock == 9_500.0 }
        onNodeWithText("Opname/Riwayat").performClick()
        // Counting 9,000 against a system figure of 9,500 sets the stock to the counted value
        // rather than adding to it.
        onNodeWithText("Minyak goreng · sistem 9500 ml").performScrollTo().performTextInput("9000")
        click("Simpan opname")
        shows("Minyak goreng · Hitung fisik 9000 · Owner")
        // The note was typed with spaces around it, and the move shows it trimmed.
        shows("Minyak goreng · tumpah · Owner")
        assertEquals(9_000.0, ing("Minyak goreng").stock)
    }

    @Test fun newIngredientUnderItsMinimumIsLowOnTheDashboard() = runComposeUiTest {
        section("Bahan")
        click("Bahan baru")
        type("Nama", "Santan")
        click("liter")
        type("Stok awal", "2")
        type("Stok minimum", "5")
        onNodeWithText("Simpan").performClick()
        // A starting stock of 2 is below the minimum of 5, so the new ingredient counts as low.
        waitUntil(timeoutMillis = 20_000) { repo.lowStock().any { it.name == "Santan" } }
        assertEquals("liter", ing("Santan").unit)
        shows("Menipis")
    }
}
