/*
 * Drives each table job from a table's dialog through its own screen, then checks the reply text,
 * the tiles on the map and, after a pull-down refresh, that the tiles are unchanged. The small
 * helpers chain the same steps in order: dialog button, next screen, fill or tap, send, reply.
 * Later tests cover refusals: unknown or taken tables, clearing merged or consumed tables,
 * unpicking during a merge, and a second tap before the reply.
 */
package com.norsaria.sjdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** The table dialog's table jobs (open, clear, move, merge, split) against the stand-in, and their refusals. */
@RunWith(RobolectricTestRunner.class)
public class TableJobsTest {
    /**
     * JUnit runs this before each test and the After method after it, so every test runs inside
     * its own openOffice/closeOffice pair.
     */
    @Before
    public void open() throws Exception {
        Staff.openOffice();
    }

    @After
    public void close() {
        Staff.closeOffice();
    }

    /**
     * Only reaches the opening screen and sends nothing, so callers can fill it, send it, or leave
     * it.
     */
    private static BkkdActivity openScreen(MainActivity main, String table) {
        Staff.tableJob(main, table, R.id.button_bk_kd_home);
        return Staff.next(main, BkkdActivity.class);
    }

    /**
     * Returns the reply text from sending, which tests compare with the success or refusal
     * message.
     */
    private static String openTable(MainActivity main, String table, String guests) throws Exception {
        BkkdActivity kd = openScreen(main, table);
        Staff.type(kd, R.id.bkkd_num_EditText, guests);
        Staff.type(kd, R.id.bkkd_kdbz_EditText, "靠窗");
        return Staff.send(main, kd, () -> Staff.click(kd, R.id.bkkd_kd_button));
    }

    private static String clearTable(MainActivity main, String table) throws Exception {
        Staff.tableJob(main, table, R.id.button_bk_ct_home);
        bkctActivity ct = Staff.next(main, bkctActivity.class);
        return Staff.send(main, ct, () -> Staff.click(ct, R.id.bkct_ct_button));
    }

    /**
     * The target is picked by tapping its tile on the move screen; this job sends through sure,
     * where the others use click.
     */
    private static String moveTable(MainActivity main, String from, String to) throws Exception {
        Staff.tableJob(main, from, R.id.button_bk_ht_home);
        BkhtActivity ht = Staff.next(main, BkhtActivity.class);
        Staff.tapTable(ht, to);
        return Staff.send(main, ht, () -> Staff.sure(ht, R.id.bkht_add_button));
    }

    /** Splits the table off its group from its own tile. */
    private static String split(MainActivity main, String table) throws Exception {
        Staff.tableJob(main, table, R.id.button_bk_cbt_home);
        BkcbtActivity cbt = Staff.next(main, BkcbtActivity.class);
        // Tapping the table's own tile picks it to leave the group: in splitTables, splitting 3
        // still leaves 1 and 2 merged.
        Staff.tapTable(cbt, table);
        return Staff.send(main, cbt, () -> Staff.click(cbt, R.id.bkcbt_add_button));
    }

    /** Taps send twice before the first reply: the second tap is refused and the first is sent once. */
    private static void twice(MainActivity main, Activity screen, Runnable tap, String sent) throws Exception {
        // Both taps are queued before the reply; the success text being the latest toast means the
        // refusal came before it.
        Staff.queued(tap, tap);
        assertTrue(ShadowToast.showedToast("请不要重复点击!"));
        assertEquals(sent, ShadowToast.getTextOfLatestToast());
        // Returns to the map so the next job starts from a table's dialog again.
        Staff.returnTo(main, screen);
    }

    /** The tiles of these tables, in this order. */
    private static List<String> tiles(MainActivity main, String... tables) {
        return Arrays.stream(tables).map(t -> Staff.tile(main, t)).collect(Collectors.toList());
    }

    /** Pulls the map down from the stand-in and checks it still shows these tiles: the server holds the same state. */
    private static void serverAgrees(MainActivity main, List<String> tiles) throws Exception {
        assertEquals("台位已经刷新！", Staff.pullDown(main));
        // Table numbers are taken from each tile's first field, so the tiles are reread in the
        // same order and compared whole.
        assertEquals(tiles, tiles(main, tiles.stream().map(t -> t.split(" ")[0]).toArray(String[]::new)));
    }

    @Test
    public void openTable() throws Exception {
        MainActivity main = Staff.floor();
        // Three guests at a 4-seat hall table give 3/4 seats and the occupied state 占.
        assertEquals("台位：2 开台成功", openTable(main, "2", "3"));
        assertEquals("2 D2 大厅 3/4座 占", Staff.tile(main, "2"));
        serverAgrees(main, tiles(main, "2"));
    }

    @Test
    public void clearTable() throws Exception {
        MainActivity main = Staff.floor();
        openTable(main, "2", "3");
        assertEquals("台位：2 撤台成功", clearTable(main, "2"));
        // After a clear, the table is back to 0 guests and empty (空), unlike after a move, which
        // leaves it dirty.
        assertEquals("2 D2 大厅 0/4座 空", Staff.tile(main, "2"));
        serverAgrees(main, tiles(main, "2"));
    }

    @Test
    public void moveTable() throws Exception {
        MainActivity main = Staff.floor();
        openTable(main, "2", "3");
        assertEquals("换台已成功发送!", moveTable(main, "2", "203"));
        // The 3 guests move to 203 with its 12 seats, and table 2 is left with no guests and dirty
        // (脏).
        assertEquals(List.of("2 D2 大厅 0/4座 脏", "203 玫瑰厅 包间 3/12座 占"), tiles(main, "2", "203"));
        serverAgrees(main, tiles(main, "2", "203"));
    }

    @Test
    public void mergeTables() throws Exception {
        MainActivity main = Staff.floor();
        for (String t : new String[] {"1", "2", "3"}) openTable(main, t, "2");
        assertEquals("并台已成功发送!", Staff.merge(main, "1", "2", "3"));
        // The first table named becomes the main (主) and the others show merged (并); each keeps
        // its own 2 guests.
        assertEquals(List.of("1 D1 大厅 2/4座 主", "2 D2 大厅 2/4座 并", "3 D3 大厅 2/4座 并"), tiles(main, "1", "2", "3"));
        serverAgrees(main, tiles(main, "1", "2", "3"));
    }

    @Test
    public void splitTables() throws Exception {
        MainActivity main = Staff.floor();
        for (String t : new String[] {"1", "2", "3"}) openTable(main, t, "2");
        Staff.merge(main, "1", "2", "3");
        assertEquals("撤并台已成功发送!", split(main, "3"));
        // Splitting 3 leaves 1 main with 2 merged; splitting 2 as well leaves 1 with nothing
        // merged, so all three show plain occupied.
        assertEquals(List.of("1 D1 大厅 2/4座 主", "2 D2 大厅 2/4座 并", "3 D3 大厅 2/4座 占"), tiles(main, "1", "2", "3"));
        split(main, "2");
        assertEquals(List.of("1 D1 大厅 2/4座 占", "2 D2 大厅 2/4座 占", "3 D3 大厅 2/4座 占"), tiles(main, "1", "2", "3"));
        serverAgrees(main, tiles(main, "1", "2", "3"));
    }

    @Test
    public void openingATakenOrUnknownTableIsRefused() throws Exception {
        MainActivity main = Staff.signIn();
        // The reply for table 4 says the number does not exist; the pull-down then reloads the map
        // before the next case.
        BkkdActivity unknown = openScreen(main, "4");
        assertEquals("开台失败，原因：台号不存在，请刷新重试", Staff.send(main, unknown, () -> Staff.click(unknown, R.id.bkkd_kd_button)));
        Staff.pullDown(main);

        // Both screens for table 2 open while it is still free, so the second send is refused as
        // taken; after that the dialog itself refuses an occupied table before any screen opens.
        BkkdActivity first = openScreen(main, "2"), second = openScreen(main, "2");
        Staff.send(main, first, () -> Staff.click(first, R.id.bkkd_kd_button));
        assertEquals("开台失败，原因：台位占用或停用，请刷新重试", Staff.send(main, second, () -> Staff.click(second, R.id.bkkd_kd_button)));
        assertEquals("占用的台位禁止开单！", Staff.toastAfter(() -> Staff.tableJob(main, "2", R.id.button_bk_kd_home)));

        // Leaving through the close menu with an empty guest count sends nothing, so table 1 stays
        // empty.
        BkkdActivity leaving = openScreen(main, "1");
        Staff.type(leaving, R.id.bkkd_num_EditText, "");
        Staff.click(leaving, R.id.bkkd_close_menu);
        Staff.returnTo(main, leaving);
        assertEquals("1 D1 大厅 0/4座 空", Staff.tile(main, "1"));
    }

    @Test
    public void clearingAMergedTableOrOneThatHasConsumedIsRefused() throws Exception {
        MainActivity main = Staff.floor();
        for (String t : new String[] {"1", "2"}) openTable(main, t, "2");
        Staff.merge(main, "1", "2");
        // Both the merged table 2 and the main 1 are refused, so no table in a group can be
        // cleared.
        assertEquals("撤台失败，原因：合并的台位禁止撤台", clearTable(main, "2"));
        assertEquals("撤台失败，原因：合并的台位禁止撤台", clearTable(main, "1"));

        Staff.order(main, "3", "10001");
        // Once table 3 holds an order, clearing is refused, and the refusal follows its
        // consumption to 202 after the move.
        assertEquals("撤台失败，原因：台位已经消费请联系收银台撤台", clearTable(main, "3"));
        moveTable(main, "3", "202");
        assertEquals("撤台失败，原因：台位已经消费请联系收银台撤台", clearTable(main, "202"));
    }

    @Test
    public void mergePicksAndUnpicksWholeTables() throws Exception {
        MainActivity main = Staff.floor();
        for (String t : new String[] {"1", "2", "11", "12", "3"}) openTable(main, t, "2");
        BkbtActivity bt = Staff.pick(main, "3", "2", "12", "1");
        // The picked list keeps tap order and leaves out 3, the table the merge screen was opened
        // from; tapping 2 again removes it.
        assertEquals("2,12,1", Staff.text(bt, R.id.bkbt_xbrtw_txt));
        Staff.tapTable(bt, "2");
        assertEquals("12,1", Staff.text(bt, R.id.bkbt_xbrtw_txt));
        Staff.send(main, bt, () -> Staff.click(bt, R.id.bkbt_add_button));
        // Table 3 becomes main with 1 and 12 merged, while the unpicked 2 and 11 stay occupied.
        assertEquals(List.of("1 D1 大厅 2/4座 并", "2 D2 大厅 2/4座 占", "3 D3 大厅 2/4座 主", "11 D11 大厅 2/6座 占",
                "12 D12 大厅 2/6座 并"), tiles(main, "1", "2", "3", "11", "12"));
    }

    @Test
    public void aSecondTapOnMergeSplitOrMoveBeforeTheReplyIsRefused() throws Exception {
        MainActivity main = Staff.floor();
        for (String t : new String[] {"1", "2", "3"}) openTable(main, t, "2");
        BkbtActivity bt = Staff.pick(main, "1", "2");
        twice(main, bt, () -> Staff.click(bt, R.id.bkbt_add_button), "并台已成功发送!");
        Staff.tableJob(main, "2", R.id.button_bk_cbt_home);
        BkcbtActivity cbt = Staff.next(main, BkcbtActivity.class);
        Staff.tapTable(cbt, "2");
        twice(main, cbt, () -> Staff.click(cbt, R.id.bkcbt_add_button), "撤并台已成功发送!");
        Staff.tableJob(main, "3", R.id.button_bk_ht_home);
        BkhtActivity ht = Staff.next(main, BkhtActivity.class);
        Staff.tapTable(ht, "203");
        twice(main, ht, () -> Staff.sure(ht, R.id.bkht_add_button), "换台已成功发送!");
        // Each job took effect once: 2 split from 1's two-table group, so both are plain occupied,
        // and 3 moved to 203 and was left dirty.
        serverAgrees(main, List.of("1 D1 大厅 2/4座 占", "2 D2 大厅 2/4座 占", "3 D3 大厅 0/4座 脏", "203 玫瑰厅 包间 2/12座 占"));
    }
}
