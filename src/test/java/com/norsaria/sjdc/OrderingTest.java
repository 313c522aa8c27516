/*
 * Tests ordering through Robolectric against an office server: the menu, quick add, single items,
 * set meals, the cart, sending and unsent orders. Helpers read product and cart rows, tap list
 * rows and note chips, and confirm AlertDialogs. send goes from the ordering screen to the cart,
 * checks the success toast and comes back to the map. The tests check what the screens show and
 * then what the server's orders console records for the table. One test switches the default
 * Locale and restores it in a finally block, so later tests keep the original.
 */
package com.norsaria.sjdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;

/** Ordering against the stand-in: the menu, quick add, single items, set meals, the cart, the send and unsent orders. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {
    @Before
    public void open() throws Exception {
        Staff.openOffice();
    }

    @After
    public void close() {
        Staff.closeOffice();
    }

    private static List<String> products(BkddActivity menu) {
        return Staff.lines(menu, R.id.gridview_spb, R.id.ad_recyclegrid_name, R.id.ad_recyclegrid_money);
    }

    private static List<String> cart(Cart_Activity cart) {
        return Staff.lines(cart, R.id.cart_listview, R.id.cart_name_textview, R.id.cart_sl_textview, R.id.cart_je_textview, R.id.cart_bz_textview);
    }

    private static void tapRow(Object screen, int list, int position) {
        ListView l = (ListView) Staff.find(screen, list);
        l.performItemClick(Staff.rows(screen, list).get(position), position, position);
        // Idling the main looper runs whatever the click posted before the caller reads the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a cooking-note chip by its name. */
    private static void chip(Object screen, int grid, String name) {
        RecyclerView r = (RecyclerView) Staff.find(screen, grid);
        // The RecyclerView has no child views until it is laid out, so the chips are searched only
        // after layout.
        Staff.layOut(r);
        for (int i = 0; i < r.getChildCount(); i++) {
            if (Staff.text(r.getChildAt(i), R.id.bzxx_item_text).equals(name)) {
                Staff.click(r.getChildAt(i), R.id.itemlayout);
                return;
            }
        }
        // Failing here names the missing chip instead of letting a later text check fail.
        throw new AssertionError("no chip " + name);
    }

    /** Taps a product row: the single-item or the set-meal screen. */
    private static <T extends Activity> T tapProduct(BkddActivity menu, String code, Class<T> screen) {
        ListView list = menu.findViewById(R.id.gridview_spb);
        View row = Staff.menuRow(menu, code);
        // The row's position is looked up from the view, so the click hits the right product even
        // after the list was filtered.
        list.performItemClick(row, list.getPositionForView(row), 0);
        return Staff.next(menu, screen);
    }

    /** From the ordering screen: the cart, a successful send, back on the map. */
    private static void send(MainActivity main, BkddActivity menu) throws Exception {
        Staff.click(menu, R.id.button_open_cart);
        Cart_Activity cart = Staff.next(menu, Cart_Activity.class);
        assertEquals("本次点单已成功发送!", Staff.toastAfter(() -> Staff.click(cart, R.id.cart_add_button)));
        Staff.returnTo(menu, cart);
        // A successful send also closes the ordering screen.
        assertTrue(menu.isFinishing());
        Staff.returnTo(main, menu);
    }

    private static boolean placeholder(ImageView image) {
        // Compares pixels with the nullimg resource, so a product with no picture counts as a
        // placeholder.
        return ((BitmapDrawable) image.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeResource(image.getResources(), R.drawable.nullimg));
    }

    private static String confirm() {
        return Staff.toastAfter(() -> {
            ((AlertDialog) Staff.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        });
    }

    @Test
    public void menuBrowsesByCategorySearchesAndShowsPictures() throws Exception {
        BkddActivity menu = Staff.ordering(Staff.floor(), "1");
        assertEquals("1(D1)点单", Staff.text(menu, R.id.bkdd_titt_name));
        // Five categories, with 全部类别 first and 酒水 at position 4.
        assertEquals(List.of("全部类别", "套餐", "热菜", "凉菜", "酒水"), Staff.lines(menu, R.id.listview_lbtab, R.id.textviewprojectname));
        // 全部类别 lists all 12 products.
        assertEquals(12, products(menu).size());
        tapRow(menu, R.id.listview_lbtab, 4);
        assertEquals(List.of("可乐 ￥6", "青岛啤酒 ￥10", "酸梅汤 ￥8"), products(menu));

        // The search box filters the list: five codes start with 1000, 鸡 matches one name, and a
        // latin query also finds 麻婆豆腐.
        Staff.type(menu, R.id.bkkd_num_EditText, "1000");
        assertEquals(5, products(menu).size());
        Staff.type(menu, R.id.bkkd_num_EditText, "鸡");
        assertEquals(List.of("宫保鸡丁 ￥38"), products(menu));
        Staff.type(menu, R.id.bkkd_num_EditText, "mpdf");
        assertEquals(List.of("麻婆豆腐 ￥22"), products(menu));
        Staff.type(menu, R.id.bkkd_num_EditText, "鲍鱼");
        // A query that matches nothing leaves the list empty.
        assertEquals(0, ((ListView) menu.findViewById(R.id.gridview_spb)).getCount());

        // Product 10005 has no picture, so its row shows the placeholder; 10001 shows its own.
        assertTrue(placeholder((ImageView) Staff.find(Staff.menuRow(menu, "10005"), R.id.ad_recyclegrid_image)));
        assertFalse(placeholder((ImageView) Staff.find(Staff.menuRow(menu, "10001"), R.id.ad_recyclegrid_image)));
        Staff.click(Staff.menuRow(menu, "10001"), R.id.ad_recyclegrid_image);
        Dialog picture = Staff.dialog();
        assertTrue(picture.isShowing());
        assertEquals("宫保鸡丁", Staff.text(picture, R.id.ad_recyclegrid_name));
        // The picture dialog shows the price with one decimal place, while the list row shows ￥38.
        assertEquals("￥38.0", Staff.text(picture, R.id.ad_recyclegrid_money));
        assertFalse(placeholder((ImageView) Staff.find(picture, R.id.cpdt_recyclegrid_image)));
        Staff.click(picture, R.id.closeButton);
        assertFalse(picture.isShowing());
    }

    @Test
    public void quickAddBringsASetsComponentsAndTheCartDeletesASetWithThemOrAll() throws Exception {
        BkddActivity menu = Staff.ordering(Staff.floor(), "1");
        // Quick add puts one unit straight into the cart and confirms with a toast.
        assertEquals("商务套餐 添加成功！", Staff.toastAfter(() -> Staff.click(Staff.menuRow(menu, "9001"), R.id.ad_recyclegrid_jd)));
        Staff.click(Staff.menuRow(menu, "12001"), R.id.ad_recyclegrid_jd);
        // Two items for ￥64, the set's 58 plus the cola's 6.
        assertEquals("2件商品 ￥64", Staff.text(menu, R.id.button_bk_dd_home));

        Staff.click(menu, R.id.button_open_cart);
        Cart_Activity cart = Staff.next(menu, Cart_Activity.class);
        assertEquals("1(D1)", Staff.text(cart, R.id.cart_tw_name));
        // The set brings its components at ￥0, two colas per set, ahead of the separately added
        // cola.
        assertEquals(List.of("商务套餐 X1/套 ￥58", "宫保鸡丁 X1/份 ￥0", "凉拌黄瓜 X1/份 ￥0", "可乐 X2/听 ￥0", "可乐 X1/听 ￥6"), cart(cart));
        assertEquals("2 64", Staff.text(cart, R.id.cart_hjsl_txt) + " " + Staff.text(cart, R.id.cart_hjje_txt));
        List<View> rows = Staff.rows(cart, R.id.cart_listview);
        // Component rows hide their delete button, so they leave only with their set.
        assertEquals(View.INVISIBLE, Staff.find(rows.get(1), R.id.cart_del_button).getVisibility());

        Staff.click(rows.get(0), R.id.cart_del_button);
        // Deleting the set takes its three components with it, leaving the cola: 1 item for 6.
        assertEquals("商务套餐 已删除！", confirm());
        assertEquals(List.of("可乐 X1/听 ￥6"), cart(cart));
        assertEquals("1 6", Staff.text(cart, R.id.cart_hjsl_txt) + " " + Staff.text(cart, R.id.cart_hjje_txt));
        Staff.click(cart, R.id.cart_delall_button);
        assertEquals("本次点单已清空！", confirm());
        assertEquals(List.of(), cart(cart));
        // An empty cart is refused before anything is sent.
        assertEquals("没有新点单商品!", Staff.toastAfter(() -> Staff.click(cart, R.id.cart_add_button)));
    }

    @Test
    public void singleItemsQuantityDiscountGiftWaitAndNotesAreSentWhole() throws Exception {
        MainActivity main = Staff.floor();
        BkddActivity menu = Staff.ordering(main, "1");
        Locale shown = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // a comma for the decimal point
        BkdddptjActivity item = tapProduct(menu, "10003", BkdddptjActivity.class);
        try {
            // The discount rate shows as ".90" with a dot even under the German locale.
            assertEquals("红烧肉 ￥48.0/份 .90", Staff.text(item, R.id.spdptj_spmc) + " " + Staff.text(item, R.id.spdptj_spdj) + " " + Staff.text(item, R.id.spdptj_dzbl));
            Staff.type(item, R.id.spdptj_num_sl, "");
            CheckBox giftBox = (CheckBox) Staff.find(item, R.id.spdptj_zs);
            giftBox.setChecked(true);
            // The quantity field left empty reads 1 once gift is ticked. Gift sets the discount to
            // the full 48.00 and the rate to 0.00.
            assertEquals("1 48.00 0.00", Staff.text(item, R.id.spdptj_num_sl) + " " + Staff.text(item, R.id.spdptj_yhje) + " " + Staff.text(item, R.id.spdptj_dzbl));
            giftBox.setChecked(false);
            // Unticking gift brings back a discount of 0.00 and the rate .90.
            assertEquals("0.00 .90", Staff.text(item, R.id.spdptj_yhje) + " " + Staff.text(item, R.id.spdptj_dzbl));
            Staff.type(item, R.id.spdptj_num_sl, "2");
            Staff.click(item, R.id.ad_recyclegrid_jiadan);
            Staff.click(item, R.id.ad_recyclegrid_jiadan);
            Staff.click(item, R.id.ad_recyclegrid_jiandan);
            // Starting from 2, plus, plus and minus give 3.
            assertEquals("3", Staff.text(item, R.id.spdptj_num_sl));
            ((CheckBox) Staff.find(item, R.id.spdptj_dj)).setChecked(true);
            Staff.type(item, R.id.spdptj_bzxx, "少油");
            chip(item, R.id.gridview, "微辣");
            // A typed note and a chip are joined with ";" in the order they were added.
            assertEquals("少油;微辣", Staff.text(item, R.id.spdptj_bzxx));
            assertEquals("红烧肉 添加成功！", Staff.toastAfter(() -> Staff.click(item, R.id.dpdt_add_button)));
        } finally {
            Locale.setDefault(shown);
        }
        Staff.returnTo(menu, item);
        // Three at 48 and rate 0.9 come to ￥129.6.
        assertEquals("3件商品 ￥129.6", Staff.text(menu, R.id.button_bk_dd_home));

        BkdddptjActivity gift = tapProduct(menu, "10004", BkdddptjActivity.class);
        Staff.type(gift, R.id.spdptj_num_sl, "2");
        ((CheckBox) Staff.find(gift, R.id.spdptj_zs)).setChecked(true);
        // A gift of two at 68 is discounted 136.00; one more raises it to 3×68 = 204.00 before
        // minus brings it back to 2.
        assertEquals("136.00 0.00", Staff.text(gift, R.id.spdptj_yhje) + " " + Staff.text(gift, R.id.spdptj_dzbl));
        Staff.click(gift, R.id.ad_recyclegrid_jiadan);
        assertEquals("204.00", Staff.text(gift, R.id.spdptj_yhje));
        Staff.click(gift, R.id.ad_recyclegrid_jiandan);
        Staff.click(gift, R.id.dpdt_add_button);
        Staff.returnTo(menu, gift);
        // The count rises to 5 while the total stays ￥129.6, because the gift costs nothing.
        assertEquals("5件商品 ￥129.6", Staff.text(menu, R.id.button_bk_dd_home));
        send(main, menu);
        String orders = Staff.office.console("orders 1");
        // The held 红烧肉 goes out with its notes, 129.60 charged and 14.40 discounted, that is
        // 144-129.60.
        assertTrue(orders, orders.contains(" 10003 红烧肉 3 0 48 0.9 129.60 14.40 - 等叫 F 少油;微辣"));
        // The gift line is charged 0.00 with the whole 136.00 as discount.
        assertTrue(orders, orders.contains(" 10004 清蒸鲈鱼 2 0 68 0 0.00 136.00 赠送 即起 F"));

        assertEquals("登录成功！", Staff.login(main, "1002", "456", false, false));
        BkddActivity emptied = Staff.ordering(main, "1");
        // After signing in as 1002 the table's new order starts at zero.
        assertEquals("0件商品 ￥0", Staff.text(emptied, R.id.button_bk_dd_home));
        BkdddptjActivity noGift = tapProduct(emptied, "10003", BkdddptjActivity.class);
        // For operator 1002 the gift box is disabled.
        assertFalse(Staff.find(noGift, R.id.spdptj_zs).isEnabled());
    }

    @Test
    public void setMealSwapAndNotesAreSentWithItsComponents() throws Exception {
        MainActivity main = Staff.floor();
        BkddActivity menu = Staff.ordering(main, "1");
        BkddtctjActivity set = tapProduct(menu, "9001", BkddtctjActivity.class);
        assertEquals(List.of("宫保鸡丁 1/份", "凉拌黄瓜 1/份", "可乐 2/听"), Staff.lines(set, R.id.tccf_listview, R.id.tccf_name_textview, R.id.tccf_sl_textview));
        List<View> rows = Staff.rows(set, R.id.tccf_listview);
        // Only the first component offers a swap; the second's button is hidden.
        assertEquals(View.INVISIBLE, Staff.find(rows.get(1), R.id.tccf_th_button).getVisibility());
        Staff.click(rows.get(0), R.id.tccf_th_button);
        Dialog swap = Staff.dialog();
        assertEquals(List.of("宫保鸡丁", "鱼香肉丝", "麻婆豆腐"), Staff.lines(swap, R.id.tccf_listview_dialog, R.id.tccf_name_textview));
        // Choosing 麻婆豆腐 replaces 宫保鸡丁 and closes the dialog.
        tapRow(swap, R.id.tccf_listview_dialog, 2);
        assertFalse(swap.isShowing());

        Staff.click(set, R.id.sptc_tcbz_button);
        // The set's note is given to every component.
        Staff.type(Staff.dialog(), R.id.bzxx_dialog_EditText, "少辣");
        Staff.click(Staff.dialog(), R.id.closeButton);
        tapRow(set, R.id.tccf_listview, 2);
        // A component's own note is added after the set note, giving "少辣;打包" for the cola.
        chip(Staff.dialog(), R.id.bzxx_gridview, "打包");
        Staff.click(Staff.dialog(), R.id.closeButton);
        Staff.click(set, R.id.sptc_tcbz_button);
        // Opening and closing the set note again leaves the notes unchanged.
        Staff.click(Staff.dialog(), R.id.closeButton);
        assertEquals(List.of("麻婆豆腐 1/份 少辣", "凉拌黄瓜 1/份 少辣", "可乐 2/听 少辣;打包"),
                Staff.lines(set, R.id.tccf_listview, R.id.tccf_name_textview, R.id.tccf_sl_textview, R.id.tccf_bz_textview));
        // Plus raises the set to 2 before it is added.
        Staff.click(set, R.id.ad_recyclegrid_jiadan);
        assertEquals("商务套餐 添加成功！", Staff.toastAfter(() -> Staff.click(set, R.id.Tc_add_button)));
        Staff.returnTo(menu, set);
        assertEquals("2件商品 ￥116", Staff.text(menu, R.id.button_bk_dd_home));
        BkddtctjActivity emptied = tapProduct(menu, "9001", BkddtctjActivity.class);
        // An empty quantity still adds one set: 3 items for ￥174, which is 116+58.
        Staff.type(emptied, R.id.spdptj_num_sl, "");
        assertEquals("商务套餐 添加成功！", Staff.toastAfter(() -> Staff.click(emptied, R.id.Tc_add_button)));
        Staff.returnTo(menu, emptied);
        assertEquals("3件商品 ￥174", Staff.text(menu, R.id.button_bk_dd_home));

        send(main, menu);
        String orders = Staff.office.console("orders 1");
        // The first add is sent as one line of 2 sets at 116.00. Its components follow at 0.00
        // with the swapped 麻婆豆腐, and 4 colas for 2 sets.
        assertTrue(orders, orders.contains(" 9001 商务套餐 2 0 58 1 116.00 0.00 - 即起 F 少辣"));
        assertTrue(orders, orders.contains(" 10005 麻婆豆腐 2 0 22 1 0.00 0.00 - 即起 T(1) 少辣"));
        assertTrue(orders, orders.contains(" 11001 凉拌黄瓜 2 0 12 1 0.00 0.00 - 即起 T(1) 少辣"));
        assertTrue(orders, orders.contains(" 12001 可乐 4 0 6 1 0.00 0.00 - 即起 T(1) 少辣;打包"));
    }

    @Test
    public void aSecondSendBeforeTheFirstIsAnsweredIsRefused() throws Exception {
        BkddActivity menu = Staff.ordering(Staff.floor(), "1");
        Staff.click(Staff.menuRow(menu, "12001"), R.id.ad_recyclegrid_jd);
        Staff.click(menu, R.id.button_open_cart);
        Cart_Activity cart = Staff.next(menu, Cart_Activity.class);
        // Both sends are queued before the reply. The second is refused and exactly one cola line
        // reaches the server.
        Staff.queued(() -> Staff.click(cart, R.id.cart_add_button), () -> Staff.click(cart, R.id.cart_add_button));
        assertTrue(ShadowToast.showedToast("请不要重复点击!"));
        assertEquals("本次点单已成功发送!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Staff.office.console("orders 1").split(" 12001 可乐 ", -1).length - 1);
    }

    @Test
    public void unsentOrdersListPerTableDeleteAndGoOnOrderingAndASendToAClearedTableIsRefused() throws Exception {
        MainActivity main = Staff.floor();
        // Quick-adds on tables 2 and 3 are left unsent by closing the ordering screen; table 3
        // gets two beers.
        for (String[] t : new String[][] {{"2", "10001"}, {"3", "12002"}, {"3", "12002"}}) {
            BkddActivity menu = Staff.ordering(main, t[0]);
            Staff.click(Staff.menuRow(menu, t[1]), R.id.ad_recyclegrid_jd);
            Staff.click(menu, R.id.bkdd_close_menu);
            Staff.returnTo(main, menu);
        }
        Staff.tableJob(main, "2", R.id.button_bk_wfs_home);
        WfszdActivity unsent = Staff.next(main, WfszdActivity.class);
        // Unsent orders for every table are listed, whichever table opened the screen; table 3
        // shows 20 for the two beers at 10.
        assertEquals(List.of("2(D2) 1 38", "3(D3) 1 20"), Staff.lines(unsent, R.id.wfszd_listview, R.id.wfszd_item_tw, R.id.wfszd_item_rs, R.id.wfszd_item_je));
        Staff.click(Staff.rows(unsent, R.id.wfszd_listview).get(1), R.id.wfszd_del_button);
        assertEquals("所有点单已清空！", confirm());
        assertEquals(List.of("2(D2) 1 38"), Staff.lines(unsent, R.id.wfszd_listview, R.id.wfszd_item_tw, R.id.wfszd_item_rs, R.id.wfszd_item_je));

        // Tapping an unsent row reopens ordering for that table with its cart intact.
        tapRow(unsent, R.id.wfszd_listview, 0);
        BkddActivity again = Staff.next(unsent, BkddActivity.class);
        assertEquals("2(D2)点单 1件商品 ￥38", Staff.text(again, R.id.bkdd_titt_name) + " " + Staff.text(again, R.id.button_bk_dd_home));
        Staff.tableJob(main, "2", R.id.button_bk_ct_home);
        bkctActivity clear = Staff.next(main, bkctActivity.class);
        // Table 2 is cleared while its ordering screen is still open.
        Staff.click(clear, R.id.bkct_ct_button);
        Staff.await(clear::isFinishing);
        Staff.click(again, R.id.button_open_cart);
        Cart_Activity cart = Staff.next(again, Cart_Activity.class);
        // The send to the cleared table is refused and its items stay in the cart.
        assertEquals("点单失败！原因:台位尚未开单", Staff.toastAfter(() -> Staff.click(cart, R.id.cart_add_button)));
        assertEquals(List.of("宫保鸡丁 X1/份 ￥38"), cart(cart));

        Staff.tableJob(main, "1", R.id.button_bk_wfs_home);
        WfszdActivity all = Staff.next(main, WfszdActivity.class);
        // Delete-all empties the list for every table.
        Staff.click(all, R.id.wfszd_delall_button);
        assertEquals("所有点单已清空！", confirm());
        assertEquals(List.of(), Staff.lines(all, R.id.wfszd_listview, R.id.wfszd_item_tw));
    }
}
