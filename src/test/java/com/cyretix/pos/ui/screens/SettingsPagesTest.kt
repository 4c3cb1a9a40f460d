/*
 * Tests the settings pages mostly by calling their save and delete actions directly and reading
 * the results back from the repository. One Compose test also walks through the pages. Each action
 * reads its inputs from the MutableState fields passed in, so s builds those fields without
 * mounting a screen. The shop starts once for the whole class, so tests share data and use names
 * that do not clash. The user test logs back in as owner at its end. Several assertions show that
 * text fields are trimmed and that bad numbers are replaced or capped.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.cyretix.pos.App
import com.cyretix.pos.TestShop
import com.cyretix.pos.data.Category
import com.cyretix.pos.data.DiningTable
import com.cyretix.pos.data.Discount
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.MemberType
import com.cyretix.pos.data.Modifier
import com.cyretix.pos.data.ModifierGroup
import com.cyretix.pos.data.OrderType
import com.cyretix.pos.data.PayType
import com.cyretix.pos.data.PaymentMethod
import com.cyretix.pos.data.Perm
import com.cyretix.pos.data.Role
import com.cyretix.pos.data.TableGroup
import com.cyretix.pos.data.User
import com.cyretix.pos.ui.BataTheme
import com.cyretix.pos.ui.Photos
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Calendar
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class SettingsPagesTest {
    companion object {
        /**
         * Runs once before all tests, so every test works on the same started shop and login.
         */
        @JvmStatic @BeforeAll fun shop() { TestShop.start(); TestShop.login("1234") }
    }

    /**
     * Declared as a getter, so each use reads App.repo at that moment.
     */
    private val repo get() = App.repo
    private fun <T> s(v: T): MutableState<T> = mutableStateOf(v)

    @Test fun categoryAndMenuItemWithPhotoReachTheOrderScreen() = runBlocking {
        // A category with id 0 is saved as new, with the sort text "9".
        categorySaveAction(Category(0, "", "", 0, null, true), s("Kue"), s("#FFAB91"), s("9"), s(null), s(true))
        val cat = repo.categories().single { it.name == "Kue" }
        categorySaveAction(cat, s("Kue Basah"), s("#FFE57F"), s("x"), s(null), s(true))
        // The edit set the sort text to "x", which is not a number, so the stored sort became 0.
        assertEquals(0, repo.categories().single { it.id == cat.id }.sort)
        // ImageIO writes an 8 by 8 PNG, which gives real image bytes for the photo field.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        val new = Item(0, null, "", 0, 0, 0, 0, "", true, 0, emptyList(), false, true, null, false)
        val mg = mutableStateListOf(repo.modifierGroups().first().id)
        // The name is saved trimmed, and the selected modifier group list is stored on the item.
        SaveItemAction(mg, new, s(" Lapis "), s(cat.id), s(12_000L), s(0L), s(0L), s(4_000L), s(""), s("1"), s(null),
            s(false), s(true), s(true), s(false), s(png.toByteArray()), s(false))()
        val item = repo.items(cat.id, activeOnly = true).single()
        assertEquals("Lapis", item.name)
        assertEquals(mg.toList(), item.modifierGroups)
        // Saving with photo bytes writes a photo file for the item id.
        assertTrue(Photos.file(item.id).exists())
        // Saving again with no photo bytes and the last flag set to true updates the price and
        // removes the photo file.
        SaveItemAction(mg, item, s("Lapis"), s(cat.id), s(15_000L), s(0L), s(0L), s(4_000L), s(""), s("1"), s(null),
            s(false), s(true), s(true), s(false), s(null), s(true))()
        assertEquals(15_000L, repo.item(item.id)!!.price)
        assertFalse(Photos.file(item.id).exists())
        // Deletes the item, then its category; both are gone afterwards.
        deleteItem(item)
        categoryDeleteAction(cat)
        assertNull(repo.item(item.id))
        assertTrue(repo.categories().none { it.id == cat.id })
    }

    @Test fun modifierGroupAndOptionShowInTheGroup() = runBlocking {
        // The first int state is the one stored as maxSel, as the next assertion checks.
        saveModifierGroup(ModifierGroup(0, "", 0, 0, 5), s("Saus"), mutableIntStateOf(2), mutableIntStateOf(1))
        val g = repo.modifierGroups().single { it.name == "Saus" }
        assertEquals(2, g.maxSel)
        saveModifier(Modifier(0, g.id, "", 0, 0), s("Keju"), s(3_000L))
        val m = repo.modifiers(g.id).single()
        // Editing an existing modifier keeps its id and replaces its name and price.
        saveModifier(m, s("Keju Leleh"), s(4_000L))
        assertEquals("Keju Leleh" to 4_000L, repo.modifiers(g.id).single().let { it.name to it.price })
        deleteModifier(m)
        assertTrue(repo.modifiers(g.id).isEmpty())
        deleteModifierGroup(g)
        assertTrue(repo.modifierGroups().none { it.id == g.id })
    }

    @Test fun areaAndTablesShowOnTheFloor() = runBlocking {
        // The area name is saved trimmed.
        SaveTableGroupNameAction(TableGroup(0, "", 9), s(" Lantai 2 "))()
        val g = repo.tableGroups().single { it.name == "Lantai 2" }
        // Creates two tables named from the prefix plus a running number: L1 and L2.
        CreateTablesAction(g, mutableIntStateOf(2), s("L"))()
        // A table added by hand comes after the numbered ones in the floor order.
        SaveTableAction(DiningTable(0, g.id, "", 4, 3), s("Bar"), mutableIntStateOf(2))()
        assertEquals(listOf("L1", "L2", "Bar"), repo.tableStates(g.id).map { it.table.name })
        val bar = repo.tables(g.id).single { it.name == "Bar" }
        SaveTableAction(bar, s("Bar"), mutableIntStateOf(6))()
        assertEquals(6, repo.tables(g.id).single { it.id == bar.id }.seats)
        DeleteTableAction(bar)()
        assertEquals(2, repo.tables(g.id).size)
        // Deletes the first table, L1.
        DeleteTableAction(repo.tables(g.id).first())()
        CreateTablesAction(g, mutableIntStateOf(1), s("L"))()   // numbering goes on after L2, past the gap
        assertEquals(listOf("L2", "L3"), repo.tables(g.id).map { it.name })
        DeleteTableGroupAction(g)()
        // Deleting the area also deletes its tables.
        assertTrue(repo.tableGroups().none { it.id == g.id } && repo.tables(g.id).isEmpty())
    }

    @Test fun newUserLogsInWithItsRoleRightsAndUsedPinIsRefused() = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        // Grants the report right to the PELAYAN role before the user is created.
        SetPermAction(Perm.REPORT, true, s(Role.PELAYAN))()
        val users = s(repo.users())
        val err = s("")
        val editing = s<User?>(User(0, "", "", Role.PELAYAN, 0, true))
        // PIN 1111 already belongs to another user, so the save sets the error and keeps the form
        // open.
        saveUserPage(scope, editing.value!!, s("1111"), users, err, s(Role.PELAYAN), s(true), s("Budi"), s(0L), editing)
        assertEquals("PIN sudah dipakai user lain", err.value)
        assertNotNull(editing.value)
        saveUserPage(scope, editing.value!!, s("5678"), users, err, s(Role.PELAYAN), s(true), s("Budi"), s(20_000L), editing)
        // A successful save clears editing, which closes the form.
        assertNull(editing.value)
        val u = repo.userByPin("5678")!!
        assertEquals(20_000L, u.hourlyPay)
        App.login(u)
        // The role now has the granted report right next to the order right, but still not
        // payment.
        assertTrue(App.can(Perm.REPORT) && App.can(Perm.ORDER))
        assertFalse(App.can(Perm.PAYMENT))
        val owner = repo.userByPin("1234")!!
        // Demoting the only active owner is refused with an error, and the role stays unchanged.
        saveUserPage(scope, owner, s("1234"), s(repo.users()), err, s(Role.KASIR), s(true), s("Owner"), s(0L), editing)
        assertEquals("Harus ada minimal 1 Owner aktif", err.value)
        assertEquals(Role.OWNER, repo.userByPin("1234")!!.role)
        // Logs back in as owner so that the shared shop is left as the other tests expect.
        TestShop.login("1234")
    }

    @Test fun paymentMethodShowsOnThePaymentScreen() = runBlocking {
        val new = PaymentMethod(0, "", PayType.CASH, false, true, 0)
        // The name is trimmed, and the sort text "2a" is not a number, so the sort is stored as 0.
        savePaymentMethod(new, s(" OVO "), mutableIntStateOf(PayType.NONCASH), s(false), s(true), s("2a"))
        val m = repo.paymentMethods(true).single { it.name == "OVO" }
        assertEquals(PayType.NONCASH to 0, m.type to m.sort)
        // With the fifth field set to false, the method drops out of paymentMethods(true) but
        // stays in paymentMethods() until it is deleted.
        savePaymentMethod(m, s("OVO"), mutableIntStateOf(PayType.NONCASH), s(false), s(false), s("1"))
        assertTrue(repo.paymentMethods(true).none { it.id == m.id })
        deletePaymentMethod(m)
        assertTrue(repo.paymentMethods().none { it.id == m.id })
    }

    @Test fun automaticItemDiscountAppliesInItsHours() = runBlocking {
        val item = repo.items().single { it.name == "Nasi Goreng Spesial" }
        val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val new = Discount(0, "", 0, 0, 0, true, "", "", "", emptyList(), true)
        // Type 0 with value 50 makes a 50 percent item discount, valid every day from the current
        // hour to the next.
        discountSaveAction(new, mutableStateListOf(item.id), s(" Promo Jam "), mutableIntStateOf(0), s(50L), mutableIntStateOf(1),
            s("1234567"), s("%02d:00".format(h)), s("%02d:00".format(h + 1)), s(true))
        val d = repo.discounts().single { it.name == "Promo Jam" }
        val oid = repo.createOrder(OrderType.TAKEAWAY, null, 1, App.staff)
        repo.addItem(oid, item, emptyList(), 1, "", null, App.staff)
        // The promo applies as the line is added, so an item priced at 30,000 gets a discount of
        // 15,000.
        assertEquals(item.price / 2, repo.orderItems(oid).single().discAmt)
        // An hour earlier falls outside the window, so no promo applies then.
        assertNull(repo.activeItemPromo(item.id, System.currentTimeMillis() - 3_600_000))
        discountSaveAction(d, mutableStateListOf(item.id), s("Promo Jam"), mutableIntStateOf(1), s(5_000L), mutableIntStateOf(1),
            s("1234567"), s(d.startTime), s(d.endTime), s(true))
        // Saved as type 1 with value 5,000 and the same window, the promo now reports 5,000 as its
        // value.
        assertEquals(5_000L, repo.activeItemPromo(item.id)?.value)
        discountDeleteAction(d)
        assertNull(repo.activeItemPromo(item.id))
    }

    @Test fun memberTypeQuickNoteAndExpenseCategory() = runBlocking {
        saveMemberType(MemberType(0, "", 0, 0, 0), s("Platinum"), s("150"), s(5_000L), s(200L))
        val t = repo.memberTypes().single { it.name == "Platinum" }
        // A discount entered as 150 percent is stored capped at 100.
        assertEquals(100, t.discountPct)
        saveMemberType(t, s("Platinum"), s("10"), s(5_000L), s(200L))
        assertEquals(10, repo.memberType(t.id)!!.discountPct)
        deleteMemberType(t)
        assertNull(repo.memberType(t.id))
        // Notes are grouped by a kind string, here DAPUR.
        saveNote("DAPUR", "Tanpa kecap")
        val n = repo.notes("DAPUR").single { it.text == "Tanpa kecap" }
        deleteNote(n)
        assertTrue(repo.notes("DAPUR").none { it.id == n.id })
        SaveExpenseCategoryAction("Parkir")()
        // expenseCategories returns pairs of id and name.
        val id = repo.expenseCategories().single { it.second == "Parkir" }.first
        DeleteExpenseCategoryAction(id)()
        assertTrue(repo.expenseCategories().none { it.first == id })
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun pagesOpenAndANoteIsAddedOnItsPage() = runComposeUiTest {
        setContent { BataTheme { SettingsSection() } }
        // Each page must open and then return through its back button without failing.
        listOf("Kategori menu", "Menu", "Modifier / opsi", "Meja & area", "User & hak akses", "Metode bayar",
            "Diskon & promo", "Tipe member", "Kategori pengeluaran").forEach {
            onNodeWithText(it).performScrollTo().performClick()
            // Waits for the page to settle before pressing back.
            waitForIdle()
            onNodeWithText("Kembali").performClick()
        }
        onNodeWithText("Menu").performScrollTo().performClick()
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("Tambah menu").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Tambah menu").performClick()
        onNodeWithText("Pilih foto").assertExists()
        onNodeWithText("Batal").performClick()
        onNodeWithText("Kembali").performClick()
        onNodeWithText("Catatan cepat").performScrollTo().performClick()
        // The second field and the second button on the quick-note page add to the VOID list, as
        // the final wait checks.
        onAllNodesWithText("Baru")[1].performTextInput("Tamu pergi")
        onAllNodesWithText("Tambah")[1].performClick()
        waitUntil(timeoutMillis = 20_000) { repo.notes("VOID").any { it.text == "Tamu pergi" } }
    }
}
