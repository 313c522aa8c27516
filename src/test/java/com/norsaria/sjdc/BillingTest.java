/*
 * Drives the billing screens through Robolectric against an office server that Staff opens before
 * each test and closes after it. Private helpers wrap the dialog steps: lookup types a member key,
 * member sends it and reports the toast, payBy picks a payment way and settle confirms it. bill,
 * texts and serverTable read what the screen and the server console show. Each test orders through
 * Staff, opens a table screen from the map, and checks both the screen and the server's state.
 * PayService's paid flag is set through a static call, and close puts it back to false so each
 * test starts unpaid.
 */
package com.norsaria.sjdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backoffice.PayService;

/** Member lookup, pre-bill and checkout (cash, card, scanned code) from the table dialog against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Before public void open() throws Exception { Staff.openOffice(); }
    /**
     * Resetting the paid flag here keeps a test that sets it from making a later scan checkout
     * succeed.
     */
    @After public void close() { PayService.setPaid(false); Staff.closeOffice(); }

    /** Opens the screen's member dialog and types the card number or phone, not yet sent. */
    private static Dialog lookup(Activity screen, int button, String key) {
        Staff.click(screen, button);
        Dialog d = Staff.dialog();
        Staff.type(d, R.id.Emp_bh_EditText, key);
        return d;
    }

    /** Looks a member up in the screen's member dialog; returns the toast, null when the dialog closed on success. */
    private static String member(Activity screen, int button, String key) {
        Dialog d = lookup(screen, button, key);
        // The reset clears any earlier toast, so the wait below cannot end on a message left by a
        // previous step.
        ShadowToast.reset();
        Staff.click(d, R.id.gethycx_button);
        // Waits for either outcome: the dialog closing on success or a refusal toast. This is why
        // the caller sees null for a found member.
        Staff.await(() -> !d.isShowing() || ShadowToast.getTextOfLatestToast() != null);
        Staff.settle();
        return ShadowToast.getTextOfLatestToast();
    }

    private static List<String> texts(Activity screen, int... ids) {
        List<String> out = new ArrayList<>();
        for (int id : ids) out.add(Staff.text(screen, id));
        return out;
    }

    /** A bill's lines as "name quantity amount", then its count and total. */
    private static List<String> bill(Activity screen, int list, int count, int total) {
        // Each row joins name, quantity and amount, giving "宫保鸡丁 X1/份 ￥38"; the summary labels
        // join as "共2件商品,合计:￥44".
        List<String> out = Staff.lines(screen, list, R.id.xfsp_name_textview, R.id.xfsp_sl_textview, R.id.xfsp_je_textview);
        out.add(Staff.text(screen, count) + Staff.text(screen, total));
        return out;
    }

    /**
     * Confirms the pre-bill, keeps its toast, then goes back to the map so the next table job
     * starts from there.
     */
    private static String printPreBill(MainActivity main, BkyjActivity yj) throws Exception {
        String toast = Staff.toastAfter(() -> Staff.sure(yj, R.id.bkqd_add_button));
        Staff.returnTo(main, yj);
        return toast;
    }

    /** Picks the way of payment in the payment dialog (a scan starts the scanner). */
    private static void payBy(BkmdActivity md, int way) {
        Staff.click(md, R.id.bkmd_add_button);
        Staff.click(Staff.dialog(), way);
    }

    /** Presses 确定 in the payment dialog; once the screen closes, the map takes its result. Returns the toast. */
    private static String settle(MainActivity main, BkmdActivity md) throws Exception {
        String toast = Staff.toastAfter(() -> Staff.click(Staff.dialog(), R.id.bkmd_qd_button));
        Staff.settle();
        // The screen finishes only when the checkout went through. After a refusal it stays open,
        // so the same screen can be settled again.
        if (md.isFinishing()) Staff.returnTo(main, md);
        return toast;
    }

    private static String serverTable(String table) {
        // The trailing space in the prefix keeps table "1" from matching a line for table "10".
        for (String l : Staff.office.console("tables").split("\n")) if (l.startsWith(table + " ")) return l;
        throw new AssertionError("no table " + table);
    }

    @Test
    public void memberLookupByCardOrPhone() throws Exception {
        MainActivity main = Staff.floor();
        Staff.tableJob(main, "1", R.id.button_bk_chy_home);
        HycxActivity hy = Staff.next(main, HycxActivity.class);
        int[] shown = {R.id.hycx_hybh_txt, R.id.hycx_hyxm_txt, R.id.hycx_lxdh_txt, R.id.hycx_klx_txt, R.id.hycx_hylx_txt,
                R.id.hycx_dqjf_txt, R.id.hycx_ljxf_txt, R.id.hycx_knye_txt};
        // A null toast means the dialog closed, so card 8001 was found and its fields are shown
        // below.
        assertEquals(null, member(hy, R.id.hycx_xhy_button, "8001"));
        // The phone number is shown masked, with its middle four digits hidden.
        assertEquals(List.of("8001", "赵敏", "138****5678", "储值卡", "金卡会员", "1200", "5600", "500"), texts(hy, shown));
        // A phone number finds a member just as a card number does.
        assertEquals(null, member(hy, R.id.hycx_xhy_button, "13998765432"));
        assertEquals(List.of("8002", "钱多多", "139****5432", "储值卡", "普通会员", "300", "800", "20"), texts(hy, shown));
        // An unknown card and card 8004 get the same refusal text from the server.
        assertEquals("会员查询失败，原因：会员不存在或已停用", member(hy, R.id.hycx_xhy_button, "9999"));
        assertEquals("会员查询失败，原因：会员不存在或已停用", member(hy, R.id.hycx_xhy_button, "8004"));
        // A single space is refused locally with a prompt, before anything is sent.
        assertEquals("请输入会员卡号或手机号码！", member(hy, R.id.hycx_xhy_button, " "));
    }

    @Test
    public void preBillWithAMemberMarksTheTableAndStopsOrdering() throws Exception {
        MainActivity main = Staff.floor();
        Staff.order(main, "1", "10001", "12001");
        BkyjActivity yj = Staff.screen(main, "1", R.id.button_bk_dyj_home, BkyjActivity.class);
        assertEquals(List.of("宫保鸡丁 X1/份 ￥38", "可乐 X1/听 ￥6", "共2件商品,合计:￥44"),
                bill(yj, R.id.yjdy_listview, R.id.cxf_xfsl, R.id.cxf_xfje));
        assertEquals(null, member(yj, R.id.yjdy_cxhy_button, "13812345678"));
        assertEquals("赵敏", Staff.text(yj, R.id.yjdy_bkxm));
        // This order goes in after the pre-bill screen opened, so the beer appears only after the
        // swipe refreshes the list.
        Staff.order(main, "1", "12002");
        Staff.swipe(yj);
        Staff.layOutBeforeReplies(yj, R.id.yjdy_listview);
        assertEquals(List.of("宫保鸡丁 X1/份 ￥38", "可乐 X1/听 ￥6", "青岛啤酒 X1/瓶 ￥10", "共3件商品,合计:￥54"),
                bill(yj, R.id.yjdy_listview, R.id.cxf_xfsl, R.id.cxf_xfje));
        // Refresh and confirm are queued together. Both toasts appear, with the pre-bill's shown
        // last.
        Staff.queued(() -> Staff.swipe(yj), () -> Staff.sure(yj, R.id.bkqd_add_button));
        assertTrue(ShadowToast.showedToast("消费商品更新成功！"));
        assertEquals("打印预结单发送成功！", ShadowToast.getTextOfLatestToast());
        Staff.returnTo(main, yj);

        // The trailing 结 marks the table as pre-billed on the map.
        assertEquals("1 D1 大厅 1/4座 结", Staff.tile(main, "1"));
        List<String> log = Staff.office.log();
        String ticket = log.get(log.size() - 1);
        // The payable 54.00 includes the beer added later, so the ticket follows the refreshed
        // bill rather than the first one.
        assertTrue(ticket, ticket.contains("预结单 台1 会员8001 赵敏 操作员1001\n") && ticket.contains("宫保鸡丁") && ticket.endsWith(" 应付 54.00"));
        Staff.pullDown(main);
        // The mark survives a pull-down, so it comes from the server and not only from the map's
        // local state.
        assertEquals("1 D1 大厅 1/4座 结", Staff.tile(main, "1"));
        assertEquals("预结的台位禁止点单！", Staff.toastAfter(() -> Staff.tableJob(main, "1", R.id.button_bk_dd_home)));
        assertEquals("预结台位禁止打预结单！", Staff.toastAfter(() -> Staff.tableJob(main, "1", R.id.button_bk_dyj_home)));
    }

    @Test
    public void checkoutWithCashFreesTheTable() throws Exception {
        MainActivity main = Staff.floor();
        Staff.order(main, "1", "10001", "12001");
        BkmdActivity md = Staff.screen(main, "1", R.id.button_bk_jz_home, BkmdActivity.class);
        assertEquals(List.of("宫保鸡丁 X1/份 ￥38", "可乐 X1/听 ￥6", "共2件商品,合计:￥44"),
                bill(md, R.id.bkmd_listview, R.id.bkmd_xfsl, R.id.bkmd_xfje));
        // The amount to collect equals the bill total of 44 when there is no deposit or discount.
        assertEquals("收款:￥44.00", Staff.text(md, R.id.bkmd_skje_text));
        // A member looked up and 确定 pressed before the lookup's reply: each reply is handled as its own request.
        Dialog lookup = lookup(md, R.id.bkmd_xhy_button, "8001");
        payBy(md, R.id.radioButton_xj);
        Dialog pay = Staff.dialog();
        Staff.queued(() -> Staff.click(lookup, R.id.gethycx_button), () -> Staff.click(pay, R.id.bkmd_qd_button));
        // The member's name is shown even though 确定 was pressed before the lookup's reply arrived.
        assertEquals("赵敏", Staff.text(md, R.id.bkmd_bk_text));
        assertTrue(ShadowToast.showedToast("结账发送成功！"));
        Staff.settle();
        Staff.returnTo(main, md);
        assertEquals("1 D1 大厅 0/4座 空", Staff.tile(main, "1"));
        // After cash checkout the server lists table 1 as 可用 with 0 guests.
        assertTrue(serverTable("1"), serverTable("1").startsWith("1 D1 大厅 可用 0 F"));
        // The recorded bill names 普通宾客 although 8001 was looked up on this screen before paying.
        assertTrue(Staff.office.console("bills").matches("B00001 .* 1 现金 44.00 普通宾客"));
    }

    @Test
    public void cardPaymentChargesTheBalanceAndRefusesAShortOne() throws Exception {
        MainActivity main = Staff.floor();
        Staff.order(main, "1", "10001", "12001");
        BkmdActivity md = Staff.screen(main, "1", R.id.button_bk_jz_home, BkmdActivity.class);
        // Ordered after the checkout screen opened, so the beer reaches the screen only through
        // the bill refresh that follows the lookup.
        Staff.order(main, "1", "12002");
        Dialog lookup = lookup(md, R.id.bkmd_xhy_button, "8002");
        // lookupFirst is created before the lookup click and billAfter after it. Opening
        // lookupFirst and then waiting on billAfter.reached forces the lookup's handling to run
        // ahead of the refreshed bill.
        Staff.Gate lookupFirst = new Staff.Gate();
        Staff.click(lookup, R.id.gethycx_button);
        Staff.Gate billAfter = new Staff.Gate();
        lookupFirst.open.countDown();
        assertTrue(billAfter.reached.await(15, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle(); // the member is shown, and the bill is asked for again behind the gate
        billAfter.open.countDown();
        Staff.layOutBeforeReplies(md, R.id.bkmd_listview);
        assertEquals(List.of("宫保鸡丁 X1/份 ￥38", "可乐 X1/听 ￥6", "青岛啤酒 X1/瓶 ￥10", "共3件商品,合计:￥54"),
                bill(md, R.id.bkmd_listview, R.id.bkmd_xfsl, R.id.bkmd_xfje));
        // Member 8002 holds 300 points and a balance of 20, shown with one decimal place.
        assertEquals(List.of("钱多多", "300.0", "￥20.0"), texts(md, R.id.bkmd_bk_text, R.id.bkmd_jf_text, R.id.bkmd_ye_text));
        payBy(md, R.id.radioButton_cck);
        // The balance of 20 is below the bill of 54, so the card payment is refused and the screen
        // stays open.
        assertEquals("卡内余额不足！", settle(main, md));
        // Switching to 8001, with a balance of 500, on the same screen.
        assertEquals(null, member(md, R.id.bkmd_xhy_button, "8001"));
        payBy(md, R.id.radioButton_cck);
        assertEquals("结账发送成功！", settle(main, md));
        assertEquals("1 D1 大厅 0/4座 空", Staff.tile(main, "1"));
        String members = Staff.office.console("members");
        // 8001 is charged the 54: points go from 1200 to 1254, total spending from 5600 to
        // 5654.00, and the balance from 500 to 446.00.
        assertTrue(members, members.contains("8001 赵敏 13812345678 储值卡 金卡会员 1254 5654.00 446.00"));
        // The refused member 8002 is left exactly as before.
        assertTrue(members, members.contains("8002 钱多多 13998765432 储值卡 普通会员 300 800.00 20.00"));
    }

    @Test
    public void scannedCodeGoesToThePaymentServiceWhichAnswersUnpaid() throws Exception {
        MainActivity main = Staff.floor();
        Staff.order(main, "1", "12001");
        BkmdActivity md = Staff.screen(main, "1", R.id.button_bk_jz_home, BkmdActivity.class);
        payBy(md, R.id.radioButton_sm);
        // Choosing the scan option starts the capture screen for a result rather than paying at
        // once.
        Intent scan = shadowOf(md).getNextStartedActivityForResult().intent;
        assertEquals(CaptureAct.class.getName(), scan.getComponent().getClassName());
        // Builds the scanner's result intent for a QR code, as the capture screen would return it.
        Intent scanned = CaptureManager.resultIntent(new BarcodeResult(new Result("281234567890123456", null, null, BarcodeFormat.QR_CODE), null), null);
        shadowOf(md).receiveResult(scan, Activity.RESULT_OK, scanned);
        // With PayService answering unpaid, the checkout is refused and the table stays occupied
        // on the server.
        assertEquals("结账发送失败，原因：扫码收款失败", settle(main, md));
        assertTrue(serverTable("1").startsWith("1 D1 大厅 占用"));
        PayService.setPaid(true);
        // The same screen succeeds once the service answers paid, and the bill records 扫码 and
        // 6.00.
        assertEquals("结账发送成功！", settle(main, md));
        assertTrue(Staff.office.console("bills").matches("B00001 .* 1 扫码 6.00 普通宾客"));
    }

    @Test
    public void billSummaryCountsDiscountsReturnsAndDeposit() throws Exception {
        MainActivity main = Staff.floor();
        Staff.order(main, "1", "10001", "12001");
        BkddActivity menu = Staff.ordering(main, "1");
        // Adds two 红烧肉 through the single-item screen, with the quantity typed as 2.
        View row = Staff.menuRow(menu, "10003");
        ((ListView) menu.findViewById(R.id.gridview_spb)).performItemClick(row, 0, 0);
        BkdddptjActivity one = Staff.next(menu, BkdddptjActivity.class);
        Staff.type(one, R.id.spdptj_num_sl, "2");
        Staff.click(one, R.id.dpdt_add_button);
        Staff.returnTo(menu, one);
        Staff.click(menu, R.id.button_open_cart);
        Cart_Activity cart = Staff.next(menu, Cart_Activity.class);
        assertEquals("本次点单已成功发送!", Staff.toastAfter(() -> Staff.click(cart, R.id.cart_add_button)));
        Staff.returnTo(menu, cart);
        Staff.returnTo(main, menu);

        Staff.tableJob(main, "1", R.id.button_bk_td_home);
        BktdActivity td = Staff.next(main, BktdActivity.class);
        Staff.await(() -> Staff.rows(td, R.id.bktd_listview).size() == 3);
        // The third returnable row is the 红烧肉 line just sent; one of its two is given back.
        Staff.click(Staff.rows(td, R.id.bktd_listview).get(2), R.id.cart_del_button);
        BktdxxActivity xx = Staff.next(td, BktdxxActivity.class);
        Staff.type(xx, R.id.bktdxx_num_sl, "1");
        Staff.type(xx, R.id.bktdxx_bzxx, "上错了");
        assertEquals("退单已成功发送!", Staff.toastAfter(() -> Staff.sure(xx, R.id.bktd_add_button)));
        // Puts a deposit of 20 on table 1 straight through the server console.
        Staff.office.console("deposit 1 20");

        BkmdActivity md = Staff.screen(main, "1", R.id.button_bk_jz_home, BkmdActivity.class);
        // The remaining 红烧肉 is billed at ￥43.2, which is 48 at the 0.9 rate.
        assertEquals(List.of("宫保鸡丁 X1/份 ￥38", "可乐 X1/听 ￥6", "红烧肉 X1/份 ￥43.2", "共3件商品,合计:￥87.2"),
                bill(md, R.id.bkmd_listview, R.id.bkmd_xfsl, R.id.bkmd_xfje));
        // The gross 92.00 is 38+6+48, and the discount 4.80 is 48-43.2. The receivable and the
        // paid are both 87.20, the deposit is 20.00, and the payable is 87.20-20 = 67.20.
        assertEquals(List.of("￥92.00", "￥4.80", "￥87.20", "￥87.20", "￥20.00", "￥67.20", "收款:￥67.20"),
                texts(md, R.id.bkmd_zqje_text, R.id.bkmd_yhje_text, R.id.bkmd_ysje_text, R.id.bkmd_ssje_text,
                        R.id.bkmd_ysyj_text, R.id.bkmd_yfje_text, R.id.bkmd_skje_text));
    }

    @Test
    public void mergedTablesArePreBilledAndFreedTogether() throws Exception {
        MainActivity main = Staff.floor();
        Staff.order(main, "1", "10001");
        Staff.order(main, "2", "12001");
        // Table 2 is merged with table 1, so either table's screen handles both.
        assertEquals("并台已成功发送!", Staff.merge(main, "1", "2"));

        BkyjActivity yj = Staff.screen(main, "2", R.id.button_bk_dyj_home, BkyjActivity.class);
        // Opened from table 2, the pre-bill screen lists both merged tables.
        assertEquals("1,2", Staff.text(yj, R.id.yjdy_ctbh));
        assertEquals("打印预结单发送成功！", printPreBill(main, yj));
        assertEquals("预结的台位禁止点单！", Staff.toastAfter(() -> Staff.tableJob(main, "2", R.id.button_bk_dd_home)));
        // The server keeps table 2 as 占用 after the pre-bill, with table 1 recorded in its line.
        assertTrue(serverTable("2"), serverTable("2").matches("2 D2 大厅 占用 \\d+ T 1 .*"));

        BkmdActivity md = Staff.screen(main, "2", R.id.button_bk_jz_home, BkmdActivity.class);
        assertEquals("1,2", Staff.text(md, R.id.bkmd_ct_text));
        // The amount to collect is 44, table 1's 38 plus table 2's 6.
        assertEquals("收款:￥44.00", Staff.text(md, R.id.bkmd_skje_text));
        payBy(md, R.id.radioButton_xj);
        assertEquals("结账发送成功！", settle(main, md));
        List<String> freed = List.of("1 D1 大厅 0/4座 空", "2 D2 大厅 0/4座 空");
        assertEquals(freed, List.of(Staff.tile(main, "1"), Staff.tile(main, "2")));
        // Both tables stay free after a pull-down, so the server freed them too.
        Staff.pullDown(main);
        assertEquals(freed, List.of(Staff.tile(main, "1"), Staff.tile(main, "2")));
    }
}
