/*
 * Covers the kitchen jobs on a table through Robolectric against an office server: viewing
 * consumption, returning items, chasing items and firing held ones. Each test orders through
 * Staff, opens the job's screen from the table dialog, and checks the rows on screen. It also
 * reads the printer tickets and orders that the server's log and console record. The helpers read
 * list rows and the last ticket, and drive the return screen from row tap to confirm.
 */
package com.norsaria.sjdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KitchenJobsTest {
    @Before public void open() throws Exception { Staff.openOffice(); }
    @After public void close() { Staff.closeOffice(); }

    /** The last log line without its time: a printer ticket. */
    private static String lastTicket() {
        List<String> log = Staff.office.log();
        // Dropping the first nine characters removes the time in front of each log line, leaving
        // the ticket text.
        return log.get(log.size() - 1).substring(9);
    }

    /** Taps the table's tile and a table-dialog button; returns the screen once its first reply is shown. */
    private static List<String> consumed(BkcxfActivity cxf) {
        // Each row joins name, quantity and amount. The last entry joins the count and total
        // labels, as in "共3件商品,合计:￥59.2".
        List<String> out = Staff.lines(cxf, R.id.cxf_listview, R.id.xfsp_name_textview, R.id.xfsp_sl_textview, R.id.xfsp_je_textview);
        out.add(Staff.text(cxf, R.id.cxf_xfsl) + Staff.text(cxf, R.id.cxf_xfje));
        return out;
    }

    private static List<String> returnableRows(BktdActivity td) {
        return Staff.lines(td, R.id.bktd_listview, R.id.cart_name_textview, R.id.cart_sl_textview, R.id.cart_je_textview);
    }

    /** Taps a returnable row's 退单 and returns the return screen. */
    private static BktdxxActivity giveBack(BktdActivity td, int row) {
        Staff.click(Staff.rows(td, R.id.bktd_listview).get(row), R.id.cart_del_button);
        return Staff.next(td, BktdxxActivity.class);
    }

    /** Types the quantity, presses 退单 and confirms; returns the toast. */
    private static String confirm(BktdxxActivity xx, String qty) {
        Staff.type(xx, R.id.bktdxx_num_sl, qty);
        return Staff.toastAfter(() -> Staff.sure(xx, R.id.bktd_add_button));
    }

    @Test
    public void consumptionOfMergedTables() throws Exception {
        MainActivity main = Staff.floor();
        Staff.order(main, "1", "10001", "9001");
        Staff.order(main, "2", "12002");
        // Table 1 holds 宫保鸡丁 and the 商务套餐, and table 2 holds the beer; merging lets table 2's
        // screen show both.
        assertEquals("并台已成功发送!", Staff.merge(main, "1", "2"));
        Staff.pullDown(main);
        BkcxfActivity cxf = Staff.screen(main, "2", R.id.button_bk_cxf_home, BkcxfActivity.class);
        assertEquals("1,2", Staff.text(cxf, R.id.cxf_ctbh));
        // The set's components are listed at ￥0. The count is 3 because it covers the ordered
        // lines, not the components, and the total 106 is 38+58+10.
        assertEquals(List.of("宫保鸡丁 X1/份 ￥38", "商务套餐 X1/套 ￥58", "宫保鸡丁 X1/份 ￥0", "凉拌黄瓜 X1/份 ￥0", "可乐 X2/听 ￥0",
                "青岛啤酒 X1/瓶 ￥10", "共3件商品,合计:￥106"), consumed(cxf));
    }

    @Test
    public void refusedConsumptionShowsTheReason() throws Exception {
        MainActivity main = Staff.floor();
        Staff.order(main, "1", "12001");
        Staff.menu(main, R.id.menu_st);
        SystemsetupActivity setup = Staff.next(main, SystemsetupActivity.class);
        // The unknown device number 102 makes the server refuse the consumption query with its
        // reason.
        Staff.type(setup, R.id.dev_num_EditText, "102");
        Staff.click(setup, R.id.sys_save_button);
        Staff.tableJob(main, "1", R.id.button_bk_cxf_home);
        assertEquals("查询消费失败，原因：设备未登记", Staff.toastAfter(() -> Staff.next(main, BkcxfActivity.class)));
    }

    @Test
    public void returnAQuantityWithAReason() throws Exception {
        MainActivity main = Staff.floor();
        Staff.orderItem(main, "1", "10003", "3", false);
        Staff.order(main, "1", "12001");
        BktdActivity td = Staff.screen(main, "1", R.id.button_bk_td_home, BktdActivity.class);
        // Three 红烧肉 come to ￥129.6, which is 3×48 at the 0.9 rate.
        assertEquals(List.of("红烧肉 X3/份 ￥129.6", "可乐 X1/听 ￥6"), returnableRows(td));
        Staff.order(main, "1", "12002");
        Staff.swipe(td);
        // The beer was ordered after the screen opened and shows only after the swipe refresh.
        Staff.layOutBeforeReplies(td, R.id.bktd_listview);
        assertEquals(List.of("红烧肉 X3/份 ￥129.6", "可乐 X1/听 ￥6", "青岛啤酒 X1/瓶 ￥10"), returnableRows(td));
        BktdxxActivity xx = giveBack(td, 0);
        // The return screen offers all 3 as returnable.
        assertEquals("3", Staff.text(xx, R.id.bktdxx_ktsl));
        RecyclerView reasons = xx.findViewById(R.id.gridview);
        Staff.layOut(reasons);
        // The first reason chip fills the note with 不熟.
        Staff.click(reasons.getChildAt(0), R.id.itemlayout);
        assertEquals("不熟", Staff.text(xx, R.id.bktdxx_bzxx));
        assertEquals("退单已成功发送!", confirm(xx, "2"));
        // Two returned at 43.2 each make the ticket's 86.40.
        assertEquals("退菜单 台1 红烧肉 x2份 金额86.40 原因:不熟 操作员1001", lastTicket());
        Staff.returnTo(td, xx);
        // A successful return also closes the list screen that opened it, so the next return
        // starts from fresh data.
        assertTrue(td.isFinishing());
        Staff.returnTo(main, td);

        td = Staff.screen(main, "1", R.id.button_bk_td_home, BktdActivity.class);
        // One 红烧肉 is left at ￥43.2, and only 1 can be returned.
        assertEquals(List.of("红烧肉 X1/份 ￥43.2", "可乐 X1/听 ￥6", "青岛啤酒 X1/瓶 ￥10"), returnableRows(td));
        assertEquals("1", Staff.text(giveBack(td, 0), R.id.bktdxx_ktsl));
        BkcxfActivity cxf = Staff.screen(main, "1", R.id.button_bk_cxf_home, BkcxfActivity.class);
        // The consumption total 59.2 is 43.2+6+10.
        assertEquals(List.of("红烧肉 X1/份 ￥43.2", "可乐 X1/听 ￥6", "青岛啤酒 X1/瓶 ￥10", "共3件商品,合计:￥59.2"), consumed(cxf));
    }

    @Test
    public void returnScreenRefusesAboveReturnableNoReasonZeroAndASecondTapBeforeTheReply() throws Exception {
        MainActivity main = Staff.floor();
        Staff.orderItem(main, "1", "10001", "2", false);
        BktdxxActivity xx = giveBack(Staff.screen(main, "1", R.id.button_bk_td_home, BktdActivity.class), 0);
        // The checks run in order: missing note first, then a zero quantity, then more than the 2
        // returnable.
        assertEquals("请输入或选择备注!", confirm(xx, "1"));
        Staff.type(xx, R.id.bktdxx_bzxx, "上错了");
        assertEquals("请输入退单数量!", confirm(xx, "0"));
        assertEquals("退单数量不能大于可退数量!", confirm(xx, "3"));
        assertFalse(xx.isFinishing());
        // None of the refused attempts reaches the server, so no return ticket is printed.
        assertFalse(Staff.office.console("log").contains("退菜单"));

        Staff.type(xx, R.id.bktdxx_num_sl, "1");
        Runnable sure = () -> Staff.sure(xx, R.id.bktd_add_button);
        // Two taps are queued before the reply. The second is refused with a warning and only one
        // return goes out.
        Staff.queued(sure, sure);
        assertTrue(ShadowToast.showedToast("请不要重复点击!"));
        assertEquals("退单已成功发送!", ShadowToast.getTextOfLatestToast());
        // Splitting on 退菜单 gives 2 parts, so the log holds exactly one return ticket.
        assertEquals(2, Staff.office.console("log").split("退菜单", -1).length);
    }

    @Test
    public void chaseOneItemAndTheWholeTable() throws Exception {
        MainActivity main = Staff.floor();
        Staff.order(main, "1", "10001", "12001");
        BkcdActivity cd = Staff.screen(main, "1", R.id.button_bk_cd_home, BkcdActivity.class);
        assertEquals(List.of("宫保鸡丁 X1/份", "可乐 X1/听"), Staff.lines(cd, R.id.bkcd_listview, R.id.bkcd_name_textview, R.id.bkcd_sl_textview));
        Staff.order(main, "1", "12002");
        Staff.swipe(cd);
        Staff.layOutBeforeReplies(cd, R.id.bkcd_listview);
        assertEquals(List.of("宫保鸡丁 X1/份", "可乐 X1/听", "青岛啤酒 X1/瓶"), Staff.lines(cd, R.id.bkcd_listview, R.id.bkcd_name_textview, R.id.bkcd_sl_textview));
        // The order time is shown as month-day hour:minute.
        assertTrue(Staff.text(Staff.rows(cd, R.id.bkcd_listview).get(0), R.id.bkcd_sj_textview).matches("\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals("单品催单发送成功！", Staff.toastAfter(() -> Staff.click(Staff.rows(cd, R.id.bkcd_listview).get(1), R.id.bkcd_cdp_button)));
        // Chasing row 1 prints a ticket for the cola alone.
        assertEquals("催菜单 台1(D1) 操作员1001\n  可乐 x1听", lastTicket());
        BkcdActivity whole = Staff.screen(main, "1", R.id.button_bk_cd_home, BkcdActivity.class);
        assertEquals("催整单发送成功！", Staff.toastAfter(() -> Staff.click(whole, R.id.bkcd_add_button)));
        // The whole-table chase lists every consumed item, including the beer ordered later.
        assertEquals("催整单 台1(D1) 操作员1001\n  宫保鸡丁 x1份\n  可乐 x1听\n  青岛啤酒 x1瓶", lastTicket());
    }

    @Test
    public void chaseRefusedForAnItemNotConsumedOrATableWithNothing() throws Exception {
        MainActivity main = Staff.floor();
        Staff.order(main, "1", "10001", "12001");
        BkcdActivity cd = Staff.screen(main, "1", R.id.button_bk_cd_home, BkcdActivity.class);
        // Returning the single cola while the chase screen still lists it makes that row's chase
        // fail on the server.
        BktdxxActivity xx = giveBack(Staff.screen(main, "1", R.id.button_bk_td_home, BktdActivity.class), 1);
        Staff.type(xx, R.id.bktdxx_bzxx, "上错了");
        assertEquals("退单已成功发送!", confirm(xx, "1"));
        assertEquals("单品催单失败，原因：台位没有消费此商品", Staff.toastAfter(() -> Staff.click(Staff.rows(cd, R.id.bkcd_listview).get(1), R.id.bkcd_cdp_button)));
        Staff.ordering(main, "2");
        BkcdActivity empty = Staff.screen(main, "2", R.id.button_bk_cd_home, BkcdActivity.class);
        // Table 2 has nothing consumed, so the whole-table chase is refused.
        assertEquals("催整单失败，原因：台位没有消费商品", Staff.toastAfter(() -> Staff.click(empty, R.id.bkcd_add_button)));
    }

    @Test
    public void fireHeldItems() throws Exception {
        MainActivity main = Staff.floor();
        // The true argument holds the item; the cola ordered after it is not held, so only 宫保鸡丁
        // appears on the fire screen.
        Staff.orderItem(main, "1", "10001", "2", true);
        Staff.order(main, "1", "12001");
        BkqdActivity qd = Staff.screen(main, "1", R.id.button_bk_qd_home, BkqdActivity.class);
        assertEquals(List.of("宫保鸡丁 X2/份"), Staff.lines(qd, R.id.bkqd_listview, R.id.bkcd_name_textview, R.id.bkcd_sl_textview));
        Staff.orderItem(main, "1", "10002", "1", true);
        Staff.swipe(qd);
        Staff.layOutBeforeReplies(qd, R.id.bkqd_listview);
        assertEquals(List.of("宫保鸡丁 X2/份", "鱼香肉丝 X1/份"), Staff.lines(qd, R.id.bkqd_listview, R.id.bkcd_name_textview, R.id.bkcd_sl_textview));
        // Refresh and fire are queued together. The refresh toast appears, then the fire toast
        // last, and the ticket includes the 鱼香肉丝 held later.
        Staff.queued(() -> Staff.swipe(qd), () -> Staff.click(qd, R.id.bkqd_add_button));
        assertTrue(ShadowToast.showedToast("消费商品更新成功！"));
        assertEquals("台位起单发送成功！", ShadowToast.getTextOfLatestToast());
        assertEquals("起菜单 台1(D1) 操作员1001\n  宫保鸡丁 x2份\n  鱼香肉丝 x1份", lastTicket());
        // After firing, no line for table 1 is marked 等叫, and the fire screen opens empty.
        assertFalse(Staff.office.console("orders 1").contains("等叫"));
        assertEquals(List.of(), Staff.lines(Staff.screen(main, "1", R.id.button_bk_qd_home, BkqdActivity.class), R.id.bkqd_listview));
    }
}
