/*
 * Checks the settings screen, operator login, the table refresh and the data update through
 * Robolectric against an office server opened before each test. Staff helpers launch MainActivity,
 * save settings, register the device and log in, and the tests read the server console to see what
 * was stored. Device registration and approval come before any login: registration leaves the
 * device waiting until the console approves it. A device number the server does not know, such as
 * 102, makes the server refuse requests.
 */
package com.norsaria.sjdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.CheckBox;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** Settings and registration, operator login, the table refresh and the data update, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Before
    public void open() throws Exception {
        Staff.openOffice();
    }

    @After
    public void close() {
        Staff.closeOffice();
    }

    private static String header(MainActivity main) {
        // The operator label sits in the navigation drawer's header view, not in the activity
        // layout.
        NavigationView nav = main.findViewById(R.id.nav_view);
        return Staff.text(nav.getHeaderView(0), R.id.header_name_text);
    }

    @Test
    public void settingsSaveAndTestRegistersTheDeviceAsWaiting() {
        MainActivity main = Staff.launch();
        assertEquals("成功发送，请联系管理员授权!", Staff.register(main));
        // The console lists this device by its number and marks it waiting, not yet approved.
        assertTrue(Staff.office.console("devices"), Staff.office.console("devices").startsWith(Staff.DEVICE + " "));
        assertTrue(Staff.office.console("devices").endsWith("waiting"));
        Staff.menu(main, R.id.menu_st);
        SystemsetupActivity again = Staff.next(main, SystemsetupActivity.class);
        // The saved address and device number are read back when the settings screen opens again.
        assertEquals("127.0.0.1", Staff.text(again, R.id.ip_num_EditText));
        assertEquals(Staff.DEVICE, Staff.text(again, R.id.dev_num_EditText));
        // With the port cleared and saved, the connection test fails.
        Staff.type(again, R.id.port_num_EditText, "");
        Staff.click(again, R.id.sys_save_button);
        assertEquals("连接服务器发送失败！", Staff.toastAfter(() -> Staff.click(again, R.id.sys_test_button)));
    }

    @Test
    public void loginRefusalsEachShowTheirMessage() {
        MainActivity main = Staff.launch();
        Staff.settings(main);
        // Refusals come in order: an unregistered device, then one not yet approved, then an empty
        // password, then wrong credentials.
        assertEquals("设备未登记！", Staff.login(main, "1001", "123", false, false));
        Staff.register(main);
        assertEquals("设备未授权！", Staff.login(main, "1001", "123", false, false));
        Staff.office.console("approve " + Staff.DEVICE);
        assertEquals("操作员密码为空！", Staff.login(main, "1001", "", false, false));
        assertEquals("工号或密码不正确！", Staff.login(main, "1001", "999", false, false));
        // An unknown operator gets the same text as a wrong password.
        assertEquals("工号或密码不正确！", Staff.login(main, "9999", "123", false, false));
        assertEquals("登录成功！", Staff.login(main, "1001", "123", false, false));
        assertEquals("工号:1001", header(main));
    }

    @Test
    public void rememberedPasswordFillsTheDialogAndAutoLoginLogsInAtTheNextStart() {
        // The two true flags remember the password and turn on auto login.
        MainActivity main = Staff.signIn();
        assertEquals("登录成功！", Staff.login(main, "1002", "456", true, true));
        assertEquals("工号:1002", header(main));

        // A fresh launch logs 1002 in with no dialog. The header changes only once the login reply
        // has arrived, hence the wait.
        MainActivity next = Staff.launch();
        Staff.await(() -> header(next).equals("工号:1002"));
        Staff.menu(next, R.id.menu_dl);
        Dialog login = Staff.dialog();
        assertEquals("1002", Staff.text(login, R.id.Emp_num_EditText));
        assertEquals("456", Staff.text(login, R.id.Emp_pass_EditText));
        assertTrue(((CheckBox) Staff.find(login, R.id.rem_pass_CheckBox)).isChecked());
    }

    @Test
    public void pullDownShowsTheServersTableStates() throws Exception {
        MainActivity main = Staff.signIn();
        assertEquals("台位已经刷新！", Staff.pullDown(main));
        assertEquals("203 玫瑰厅 包间 0/12座 订", Staff.tile(main, "203"));
        assertEquals("302 T2 露台 0/4座 脏", Staff.tile(main, "302"));
        // The server has 10 tables, none of them in the 标准包间 area.
        assertEquals(10, Staff.tiles(main).size());
        Staff.chooseTab(main, "标准包间");
        assertEquals(List.of(), Staff.tiles(main));
    }

    @Test
    public void dataUpdateLoadsTheServersTablesAndPictures() throws Exception {
        MainActivity main = Staff.signIn();
        Staff.menu(main, R.id.menu_st);
        SystemsetupActivity setup = Staff.next(main, SystemsetupActivity.class);
        // Device 102 is unknown to the server, so the first update is refused until Staff.settings
        // restores the registered settings.
        Staff.type(setup, R.id.dev_num_EditText, "102");
        Staff.click(setup, R.id.sys_save_button);
        Staff.menu(main, R.id.menu_dw);
        UpdateActivity refused = Staff.next(main, UpdateActivity.class);
        assertEquals("数据更新失败!", Staff.toastAfter(() -> Staff.click(refused, R.id.up_button)));
        Staff.settings(main);
        Staff.menu(main, R.id.menu_dw);
        UpdateActivity update = Staff.next(main, UpdateActivity.class);
        assertEquals("数据更新完成!", Staff.toastAfter(() -> Staff.click(update, R.id.up_button)));
        assertEquals("更新完毕!", Staff.text(update, R.id.up_textview));
        Staff.click(update, R.id.update_close_menu);
        Staff.returnTo(main, update);

        // The area tabs now come from the server's data, with 全部区域 first.
        assertEquals(List.of("全部区域", "大厅", "包间", "露台"), Staff.tabs(main));
        assertEquals("201 牡丹厅 包间 0/10座 空", Staff.tile(main, "201"));
        // The update also stores product pictures as files named by product code.
        assertTrue(new File(main.getFilesDir(), "9001.jpg").length() > 0);
    }
}
