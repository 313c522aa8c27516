package com.norsaria.sjdc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backoffice.BackOffice;

/** Test helper: a waiter who works the app's screens under Robolectric against the stand-in back office on 127.0.0.1. */
final class Staff {
    static final String DEVICE = "101";
    static BackOffice office;

    static void openOffice() throws Exception {
        office = BackOffice.start(0, Paths.get("stubs/data"));
    }

    static void closeOffice() {
        if (office != null) office.stop();
    }

    /** Runs the main looper until the condition holds; socket tasks run on their own threads meanwhile. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Does the action and returns the toast that it leads to. */
    static String toastAfter(Runnable action) {
        ShadowToast.reset();
        action.run();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    static MainActivity launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.norsaria.sjdc");
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** The screen that the activity started last, brought up as Android would. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result back to the screen that started it. */
    static void returnTo(Activity parent, Activity child) throws Exception {
        Method result = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        result.setAccessible(true);
        result.invoke(parent, 1, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void menu(MainActivity main, int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Object screen, int id, String text) {
        ((EditText) find(screen, id)).setText(text);
    }

    static void click(Object screen, int id) {
        find(screen, id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Object screen, int id) {
        return ((TextView) find(screen, id)).getText().toString();
    }

    static View find(Object screen, int id) {
        View v = screen instanceof Activity ? ((Activity) screen).findViewById(id)
                : screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((View) screen).findViewById(id);
        if (v == null) throw new AssertionError("no view " + id);
        return v;
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the button, then 确定 on the confirmation that it shows; the dialog hands that press on through the main looper. */
    static void sure(Object screen, int button) {
        click(screen, button);
        ((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Settings: the device number and this machine's address and port, saved. */
    static SystemsetupActivity settings(MainActivity main) {
        menu(main, R.id.menu_st);
        SystemsetupActivity setup = next(main, SystemsetupActivity.class);
        type(setup, R.id.dev_num_EditText, DEVICE);
        type(setup, R.id.ip_num_EditText, "127.0.0.1");
        type(setup, R.id.port_num_EditText, String.valueOf(office.port()));
        assertEquals("设置保存成功!", toastAfter(() -> click(setup, R.id.sys_save_button)));
        return setup;
    }

    /** The settings saved, then their test, which registers the device. */
    static String register(MainActivity main) {
        SystemsetupActivity setup = settings(main);
        return toastAfter(() -> click(setup, R.id.sys_test_button));
    }

    static String login(MainActivity main, String operator, String password, boolean remember, boolean auto) {
        menu(main, R.id.menu_dl);
        Dialog login = dialog();
        type(login, R.id.Emp_num_EditText, operator);
        type(login, R.id.Emp_pass_EditText, password);
        ((CheckBox) find(login, R.id.rem_pass_CheckBox)).setChecked(remember);
        ((CheckBox) find(login, R.id.auto_logon_CheckBox)).setChecked(auto);
        return toastAfter(() -> click(login, R.id.login_button));
    }

    /** A new install, registered, approved at the back office's console and logged in as operator 1001. */
    static MainActivity signIn() {
        MainActivity main = launch();
        register(main);
        office.console("approve " + DEVICE);
        assertEquals("登录成功！", login(main, "1001", "123", false, false));
        return main;
    }

    /** Pulls the table map down, as a finger does, and returns the toast. */
    static String pullDown(MainActivity main) throws Exception {
        return toastAfter(() -> swipe(main));
    }

    /** Pulls a screen's list down, as a finger does. */
    static void swipe(Activity screen) {
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipe_refresh_layout);
        try {
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static List<String> tabs(MainActivity main) {
        TabLayout tabLayout = main.findViewById(R.id.tablayout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) names.add(String.valueOf(tabLayout.getTabAt(i).getText()));
        return names;
    }

    static void chooseTab(MainActivity main, String name) {
        TabLayout tabLayout = main.findViewById(R.id.tablayout);
        tabLayout.getTabAt(tabs(main).indexOf(name)).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The table tiles of a screen, each as "number name area guests/seats state". */
    static List<String> tiles(Activity screen) {
        List<String> out = new ArrayList<>();
        for (View tile : tileViews(screen)) {
            out.add(String.join(" ", text(tile, R.id.ad_recyclegrid_ctbh), text(tile, R.id.ad_recyclegrid_ctmc),
                    text(tile, R.id.ad_recyclegrid_ctqy), text(tile, R.id.ad_recyclegrid_bkrs), text(tile, R.id.ad_recyclegrid_ctzt)));
        }
        return out;
    }

    /** The tile of table number, e.g. "1 D1 大厅 0/4座 空". */
    static String tile(Activity screen, String number) {
        for (String t : tiles(screen)) if (t.startsWith(number + " ")) return t;
        throw new AssertionError("no table " + number + " in " + tiles(screen));
    }

    static void tapTable(Activity screen, String number) {
        for (View tile : tileViews(screen)) {
            if (text(tile, R.id.ad_recyclegrid_ctbh).equals(number)) {
                click(tile, R.id.itemlayout);
                return;
            }
        }
        throw new AssertionError("no table " + number);
    }

    private static List<View> tileViews(Activity screen) {
        return rows(screen, R.id.gridview);
    }

    /** Lays a list out tall enough that every row has its view. */
    static void layOut(ViewGroup list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
    }

    /** The rows of a list or grid, laid out. */
    static List<View> rows(Object screen, int id) {
        ViewGroup list = (ViewGroup) find(screen, id);
        layOut(list);
        List<View> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) out.add(list.getChildAt(i));
        return out;
    }

    /** Each row of a list as its texts joined by spaces. */
    static List<String> lines(Object screen, int list, int... texts) {
        List<String> out = new ArrayList<>();
        for (View row : rows(screen, list)) {
            StringBuilder sb = new StringBuilder();
            for (int t : texts) sb.append(sb.length() == 0 ? "" : " ").append(text(row, t));
            out.add(sb.toString().trim());
        }
        return out;
    }

    /** Taps a table tile and then a button of the table dialog. */
    static void tableJob(MainActivity main, String number, int button) {
        tapTable(main, number);
        click(dialog(), button);
    }

    /** The ordering screen's row of a product, found by typing its code into the search box. */
    static View menuRow(BkddActivity menu, String code) {
        type(menu, R.id.bkkd_num_EditText, code);
        ListView list = menu.findViewById(R.id.gridview_spb);
        List<View> rows = rows(menu, R.id.gridview_spb);
        for (int i = 0; i < rows.size(); i++) {
            if (((adapter.GridSpBean) list.getItemAtPosition(i)).getmSpbh().equals(code)) return rows.get(i);
        }
        throw new AssertionError("no product " + code);
    }

    /**
     * The table's ordering screen (点单), the table opened first when free. Products are the server's menu (a fresh
     * install's seed gives other products those codes), so on a fresh install the drawer's data update runs first.
     */
    static BkddActivity ordering(MainActivity main, String table) throws Exception {
        if (!new java.io.File(main.getFilesDir(), "spb.txt").exists()) {
            menu(main, R.id.menu_dw);
            UpdateActivity update = next(main, UpdateActivity.class);
            assertEquals("数据更新完成!", toastAfter(() -> click(update, R.id.up_button)));
            click(update, R.id.update_close_menu);
            returnTo(main, update);
        }
        if (tile(main, table).matches(".* [空订脏]")) {
            tableJob(main, table, R.id.button_bk_kd_home);
            BkkdActivity open = next(main, BkkdActivity.class);
            click(open, R.id.bkkd_kd_button);
            await(open::isFinishing);
            returnTo(main, open);
        }
        tableJob(main, table, R.id.button_bk_dd_home);
        return next(main, BkddActivity.class);
    }

    /** Orders one unit of each product (server's menu codes) on the table through ordering() and the cart, and sends it. */
    static void order(MainActivity main, String table, String... productCodes) throws Exception {
        BkddActivity menu = ordering(main, table);
        for (String code : productCodes) click(menuRow(menu, code), R.id.ad_recyclegrid_jd);
        sendCart(main, menu);
    }

    /** Orders a quantity of one product through the single-item screen, held (等叫) when asked, and sends it. */
    static void orderItem(MainActivity main, String table, String code, String qty, boolean held) throws Exception {
        BkddActivity menu = ordering(main, table);
        ListView list = menu.findViewById(R.id.gridview_spb);
        View row = menuRow(menu, code);
        list.performItemClick(row, list.getPositionForView(row), 0);
        BkdddptjActivity item = next(menu, BkdddptjActivity.class);
        type(item, R.id.spdptj_num_sl, qty);
        ((CheckBox) find(item, R.id.spdptj_dj)).setChecked(held);
        click(item, R.id.dpdt_add_button);
        returnTo(menu, item);
        sendCart(main, menu);
    }

    /** The screen that a table dialog's button opens, once its first requests have been answered. */
    static <T extends Activity> T screen(MainActivity main, String table, int button, Class<T> type) {
        tableJob(main, table, button);
        T screen = next(main, type);
        settle();
        return screen;
    }

    /** Sends the menu's cart and goes back to the table map. */
    private static void sendCart(MainActivity main, BkddActivity menu) throws Exception {
        click(menu, R.id.button_open_cart);
        Cart_Activity cart = next(menu, Cart_Activity.class);
        assertEquals("本次点单已成功发送!", toastAfter(() -> click(cart, R.id.cart_add_button)));
        returnTo(menu, cart);
        returnTo(main, menu);
    }

    /** Signed in, with the table map pulled from the back office. */
    static MainActivity floor() throws Exception {
        MainActivity main = signIn();
        pullDown(main);
        return main;
    }

    /** Taps a screen's control; once the screen finishes, hands its result back to the map. Returns the last toast. */
    static String send(MainActivity main, Activity screen, Runnable tap) throws Exception {
        ShadowToast.reset();
        tap.run();
        await(() -> screen.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        if (screen.isFinishing()) returnTo(main, screen);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the merge screen on the main table and taps the given tiles in turn. */
    static BkbtActivity pick(MainActivity main, String table, String... picks) {
        tableJob(main, table, R.id.button_bk_bt_home);
        BkbtActivity bt = next(main, BkbtActivity.class);
        for (String p : picks) tapTable(bt, p);
        return bt;
    }

    /** Merges the picked tables into the main table through the merge screen; returns its toast. */
    static String merge(MainActivity main, String table, String... picks) throws Exception {
        BkbtActivity bt = pick(main, table, picks);
        return send(main, bt, () -> click(bt, R.id.bkbt_add_button));
    }

    /** Waits until the queued socket tasks have their replies, and leaves the replies to the UI thread, which has not run meanwhile. */
    static void replies() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        try {
            if (!done.await(15, TimeUnit.SECONDS)) throw new AssertionError("socket tasks did not end");
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A stop on AsyncTask's serial queue: it is reached once the tasks queued before it have ended, and the tasks queued after it wait until it is opened. */
    static final class Gate {
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch open = new CountDownLatch(1);

        Gate() {
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                reached.countDown();
                try {
                    open.await();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            });
        }
    }

    /** Makes the taps while no socket task can start, so that each tap's request is queued behind the last; then shows the replies in turn. */
    static void queued(Runnable... taps) {
        Gate gate = new Gate();
        ShadowToast.reset();
        for (Runnable tap : taps) tap.run();
        gate.open.countDown();
        replies();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lays a list out anew (its frame a pixel taller) once the queued replies are in, before the UI thread has handled
     * them, as a device may; a list whose rows changed under its adapter without a notice throws here, as ListView
     * does. Then shows the replies.
     */
    static void layOutBeforeReplies(Object screen, int list) {
        replies();
        ListView l = (ListView) find(screen, list);
        l.layout(0, 0, 1080, l.getBottom() + 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the socket tasks that screens started (AsyncTask's serial queue) have ended and their results are shown. */
    static void settle() {
        replies();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
