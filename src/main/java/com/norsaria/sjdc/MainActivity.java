/*
 * Main screen of a table-service app. It shows the tables stored in the local SQLite table "ctb"
 * as a three-column grid, with one tab per area read from "qyb". It logs an operator in and
 * refreshes the table list over a TCP socket through SocketClientTask. A pull-down refresh
 * downloads a text file from the server and replaces the local "ctb" rows with its records, and
 * the grid is then rebuilt from the database. Tapping a table records its position in mposition
 * and opens an action dialog. Each action first checks the login state held in conSystem and the
 * table's status, then starts another activity with startActivityForResult, and onActivityResult
 * writes the returned status changes back to the grid and the database.
 */
package com.norsaria.sjdc;

import adapter.ConSystem;
import adapter.Dataconn;
import adapter.GridBean;
import adapter.RecyclerviewCtbAdapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import sqlite.MyDBOpenHelper;
import sqlite.ServiDataAdd;

//主功能界面
public class MainActivity extends AppCompatActivity implements View.OnClickListener{
    private Context mContext;
    /**
     * One request code serves every activity started for a result, so onActivityResult tells the
     * outcomes apart only by resultCode.
     */
    private int REQUEST_CODE = 1;
    private ConSystem conSystem;
    private TextView hom_txt;
    private Button login_button;
    /**
     * Server port and address, read again from preferences before each socket task; doInBackground
     * reads them on the worker thread, so they must be set before execute is called.
     */
    private String port_num,ip_num;
    /**
     * Starts as "F" and is replaced by the third field of a successful login reply; gobkddActivity
     * and gowfsActivity pass the current value on as the "Jzwxzdzs" extra.
     */
    private String Jzwxzdzs = "F";
    /**
     * Fields of the last server reply split on "|". It is written by every SocketClientTask on its
     * background thread and only read within that same doInBackground call.
     */
    private String[] replyFields;
    private Dataconn dataconn= new Dataconn();
    /**
     * Helper used by DeleteTateData, addTateData and UPTateData, which each open their own
     * writable database in db and close it again.
     */
    private MyDBOpenHelper myDBHelper ;
    private SQLiteDatabase db;
    private DrawerLayout drawerLayout;
    private TabLayout tabLayout;
    private Dialog index_dialog;
    /**
     * The adapter is built around the same datas instance, so refilling datas and calling
     * notifyDataSetChanged is enough to redraw the grid.
     */
    private RecyclerviewCtbAdapter gridViewAdapter;
    private Dialog login_dialog;
    private RecyclerView gridView;
    private ImageView closeButton,login_closeButton;
    /**
     * Rows currently shown in the grid, in adapter order, so an adapter position and mposition
     * index straight into this list. Only the rows of the selected area tab are held here.
     */
    private List<GridBean> datas = new ArrayList<>();
    //当前台位区域名称
    private String mCtqymc;
    //选中的台位，默认-1,开始选中项的位置mposition
    private int mposition = -1;
    private EditText login_Emp_num_EditText,login_Emp_pass_EditText;
    private CheckBox login_rem_pass_CheckBox,login_auto_logon_CheckBox;
    /**
     * True when the login came from the dialog button and false for the automatic login.
     * onPostExecute uses it to decide whether to save the checkbox choices and where to take the
     * operator id from.
     */
    private Boolean loginClicked;
    /**
     * Colour strings indexed by table state as set in getctbdata: 0 available, 1 occupied, 2
     * reserved, 3 dirty, 4 stopped, 5 pre-settled (yj_sd "T").
     */
    private String[]res={"#2d653e","#cd3232","#2f99ca","#fd9b01","#969797","#9a00fe"};
    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup order matters here: the first-run timestamp and device id are fixed first, the
        // database is seeded next, then the dialogs and views are bound, the auto-login is
        // started, and the area tabs are added last so the first load of the grid happens after
        // everything else is wired.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        SharedPreferences pref = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        String mAddTime=pref.getString("addTime","");
        // Only on the very first launch is "addTime" empty; the time saved then is reused on every
        // later start as the second argument to getAndroidId.
        if (mAddTime.equals("")){
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("yyyy-mm-dd HH:mm:ss");
            LocalDateTime now = LocalDateTime.now();
            // mAddTime is empty at this point, so the concatenation leaves just the formatted
            // current time.
            mAddTime=mAddTime+dtf.format(now);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("addTime",mAddTime);
            // commit writes synchronously, so the value is stored before onCreate goes on.
            editor.commit();
        }

        hom_txt=(TextView) findViewById(R.id.hom_txt);
        conSystem=new ConSystem();
        // The device id is computed once per start and kept in conSystem; every socket payload and
        // every Bundle sent to a child activity reads it back from there.
        String mAndroidId = conSystem.getAndroidId(this,mAddTime);
        conSystem.setmAndroidId(mAndroidId);
        myDBHelper = dataconn.getMyDBHelper(this);
        // Needs myDBHelper, which is set on the line above, because it hands the helper to the
        // seeding code.
        oneupdata();

        // Both dialogs are created once and reused for every tap; their buttons can only be looked
        // up after setContentView has given them their layouts.
        index_dialog = new Dialog(this);
        index_dialog.setContentView(R.layout.index_gidview_dialog);//加载自定义的布局文件
        login_dialog = new Dialog(this);
        login_dialog.setContentView(R.layout.index_login_dialog);
        //侧滑菜单栏
        final NavigationView navView = (NavigationView)findViewById(R.id.nav_view);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        tabLayout = (TabLayout) findViewById(R.id.tablayout);
        gridView = (RecyclerView) findViewById(R.id.gridview);
        // Three columns, scrolling vertically, not reversed.
        GridLayoutManager layoutManager = new GridLayoutManager(this,3,RecyclerView.VERTICAL,false);
        gridView.setLayoutManager(layoutManager);
        gridViewAdapter= new RecyclerviewCtbAdapter(this,datas);
        gridView.setAdapter(gridViewAdapter);
        //下拉刷新SwipeRefreshLayout
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        //打开菜单
        final TextView btn_open_menus = (TextView) findViewById(R.id.btn_open_menu);
        // This button, the dialog buttons and the login buttons all send their clicks to onClick,
        // which branches on the view id.
        btn_open_menus.setOnClickListener(this);
        closeButton=(ImageView) index_dialog.findViewById(R.id.closeButton);
        closeButton.setOnClickListener(this);
        //开单
        Button  button_bk_kd_home=(Button) index_dialog.findViewById(R.id.button_bk_kd_home);
        button_bk_kd_home.setOnClickListener(this);
        //撤台
        Button  button_bk_ct_home=(Button) index_dialog.findViewById(R.id.button_bk_ct_home);
        button_bk_ct_home.setOnClickListener(this);
        //点单
        Button  button_bk_dd_home=(Button) index_dialog.findViewById(R.id.button_bk_dd_home);
        button_bk_dd_home.setOnClickListener(this);
        //退单
        Button  button_bk_td_home=(Button) index_dialog.findViewById(R.id.button_bk_td_home);
        button_bk_td_home.setOnClickListener(this);
        //并台
        Button  button_bk_bt_home=(Button) index_dialog.findViewById(R.id.button_bk_bt_home);
        button_bk_bt_home.setOnClickListener(this);
        //撤并台
        Button  button_bk_cbt_home=(Button) index_dialog.findViewById(R.id.button_bk_cbt_home);
        button_bk_cbt_home.setOnClickListener(this);
        //换台
        Button  button_bk_ht_home=(Button) index_dialog.findViewById(R.id.button_bk_ht_home);
        button_bk_ht_home.setOnClickListener(this);
        //撤消费
        Button  button_bk_cxf_home=(Button) index_dialog.findViewById(R.id.button_bk_cxf_home);
        button_bk_cxf_home.setOnClickListener(this);
        //催单
        Button  button_bk_cd_home=(Button) index_dialog.findViewById(R.id.button_bk_cd_home);
        button_bk_cd_home.setOnClickListener(this);
        //起单
        Button  button_bk_qd_home=(Button) index_dialog.findViewById(R.id.button_bk_qd_home);
        button_bk_qd_home.setOnClickListener(this);
        //打印预结单
        Button  button_bk_dyj_home=(Button) index_dialog.findViewById(R.id.button_bk_dyj_home);
        button_bk_dyj_home.setOnClickListener(this);
        //查询
        Button  button_bk_chy_home=(Button) index_dialog.findViewById(R.id.button_bk_chy_home);
        button_bk_chy_home.setOnClickListener(this);
        //微份数
        Button  button_bk_wfs_home=(Button) index_dialog.findViewById(R.id.button_bk_wfs_home);
        button_bk_wfs_home.setOnClickListener(this);
        //结账
        Button  button_bk_jz_home=(Button) index_dialog.findViewById(R.id.button_bk_jz_home);
        button_bk_jz_home.setOnClickListener(this);
        login_closeButton=(ImageView) login_dialog.findViewById(R.id.login_closeButton);
        login_closeButton.setOnClickListener(this);
        //登陆弹出框
        login_Emp_num_EditText=(EditText) login_dialog.findViewById(R.id.Emp_num_EditText);
        login_Emp_pass_EditText=(EditText) login_dialog.findViewById(R.id.Emp_pass_EditText);
        login_rem_pass_CheckBox= (CheckBox) login_dialog.findViewById(R.id.rem_pass_CheckBox);
        login_auto_logon_CheckBox= (CheckBox) login_dialog.findViewById(R.id.auto_logon_CheckBox);
        login_button= (Button) login_dialog.findViewById(R.id.login_button);
        login_button.setOnClickListener(this);
        //自动登陆
        autoczylogin();
        // Menu choices: login opens the login dialog, menu_dw goes to UpdateActivity (login
        // required), and menu_st goes to the setup screen. Every choice, including unknown ones,
        // closes the drawer.
        navView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                switch (menuItem.getItemId()){
                    case R.id.menu_dl:
                        opnlogindialog();
                        break;
                    case R.id.menu_dw:
                        goUpdateActivity();
                        break;
                    case R.id.menu_st:
                        goSystemsetupActivity();
                        break;
                    default:
                }
                //点击选项后关闭菜单栏
                drawerLayout.closeDrawers();
                return true;
            }
        });
        //区域选择
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            // The selected tab's text becomes the current area and the grid is reloaded from the
            // local database; the text "全部区域" loads all rows unfiltered.
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String text = ""+tab.getText();
                mCtqymc=text;
                getctbdata(text);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override

            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        //台位点击事件
        gridViewAdapter.setOnItemClickLitener(new RecyclerviewCtbAdapter.OnItemClickLitener() {
            // Remembers the tapped position for whichever dialog button is pressed next, and
            // titles the dialog with that table's number and name, stretched to the full screen
            // width.
            @SuppressLint("ResourceAsColor")
            @Override
            public Void onItemClick(View view, int position) {
                mposition=position;
                TextView dialog_title = (TextView) index_dialog.findViewById(R.id.dialog_title);
                dialog_title.setText("台号：" + datas.get(position).getmCtbh() + "(" + datas.get(position).getmCtmc() + ")");
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels; // 宽度为屏幕宽度
                index_dialog.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                index_dialog.show();
                return null;
            }

        });

        //下拉刷新
        swipeRefreshLayout.setOnRefreshListener(() -> {
            // getupctb only starts the background download, so the spinner is hidden straight
            // away; the outcome is reported later by a toast from onPostExecute.
            getupctb();
            swipeRefreshLayout.setRefreshing(false);
        });

        //全部区域默认添加第一个区域全部
        tabLayout.addTab(tabLayout.newTab().setText("全部区域"));
        mCtqymc="全部区域";
        getctqydata();

    }
    //读取台位区域
    @SuppressLint("Range")
    private void getctqydata(){
        // Adds one tab per row of qyb in query order, using the qy_mc column. With an empty table
        // only the "全部区域" tab exists. The cursor is closed in every case.
        Cursor cursor = dataconn.getMyQuery("qyb", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String qyName = cursor.getString(cursor.getColumnIndex("qy_mc"));//台位区域
                tabLayout.addTab(tabLayout.newTab().setText(qyName));
            } while (cursor.moveToNext());
        }
        cursor.close();

    }
    //读取台位数据
    @SuppressLint("Range")
    private void getctbdata(String strCtqymc){
        // The list is cleared first so each load replaces the grid contents rather than adding to
        // them.
        datas.clear();
        Cursor cursor;
        if (strCtqymc.equals("全部区域")){
            cursor = dataconn.getMyQuery("ctb",null,null,null,null,null,null);
        }else{
            // sqlEscapeString quotes the area name and escapes any single quote in it, so a name
            // such as O'Hara becomes 'O''Hara' in the selection.
            cursor = dataconn.getMyQuery("ctb",null,"ct_qy="+DatabaseUtils.sqlEscapeString(strCtqymc),null,null,null,null);
        }
        if (cursor.moveToFirst()) {
            do {
                GridBean gridBean = new GridBean();

                String ct_bh = cursor.getString(cursor.getColumnIndex("ct_bh"));//台号
                String ct_mc = cursor.getString(cursor.getColumnIndex("ct_mc"));//台名称
                String ct_qy = cursor.getString(cursor.getColumnIndex("ct_qy"));//台位区域
                String ct_zt = cursor.getString(cursor.getColumnIndex("ct_zt"));//台状态
                String yj_sd = cursor.getString(cursor.getColumnIndex("yj_sd"));//是否预结
                int ct_zw = cursor.getInt(cursor.getColumnIndex("ct_zw"));//台位座位
                int bk_rs = cursor.getInt(cursor.getColumnIndex("bk_rs"));//台位人数
                String hb_zt = cursor.getString(cursor.getColumnIndex("hb_zt")); //是否合并台位
                String sf_zt = cursor.getString(cursor.getColumnIndex("sf_zt"));//是否主台
                String zt_bh = cursor.getString(cursor.getColumnIndex("zt_bh"));//主台台号
                gridBean.setmCtbh(ct_bh);
                gridBean.setmCtmc(ct_mc);
                gridBean.setmCtqy(ct_qy);
                gridBean.setmCtzt(ct_zt);
                gridBean.setmCtzw(ct_zw);
                gridBean.setmBkrs(bk_rs);
                // Maps the status text to a colour and a one-character badge. A status that
                // matches none of the five branches gets neither a colour nor a badge here.
                if (ct_zt.equals("可用")) {
                    gridBean.setResId(res[0]);
                    gridBean.setmCtztbs("空");
                } else if (ct_zt.equals("占用")) {
                    gridBean.setResId(res[1]);
                    // For an occupied table, an empty zt_bh means it stands alone ("占"); a zt_bh
                    // equal to its own number marks the main table of a merge ("主"); any other
                    // value means it has been merged into that table ("并").
                    if (zt_bh.equals("")){
                        gridBean.setmCtztbs("占");
                    }else if (ct_bh.equals(zt_bh)){
                        gridBean.setmCtztbs("主");
                    }else {
                        gridBean.setmCtztbs("并");
                    }
                } else if (ct_zt.equals("预订")) {
                    gridBean.setResId(res[2]);
                    gridBean.setmCtztbs("订");
                } else if (ct_zt.equals("脏台")) {
                    gridBean.setResId(res[3]);
                    gridBean.setmCtztbs("脏");
                } else if (ct_zt.equals("停用")) {
                    gridBean.setResId(res[4]);
                    gridBean.setmCtztbs("停");
                }
                // Pre-settlement overrides the colour with res[5] whatever the status was, and the
                // badge becomes "结" unless the table is part of a merge. Example: ct_zt "占用",
                // yj_sd "T", ct_bh "A02", zt_bh "A01" gives colour res[5] and badge "并".
                if (yj_sd.equals("T")) {
                    gridBean.setResId(res[5]);
                    if (zt_bh.equals("")){
                        gridBean.setmCtztbs("结");
                    }else if (ct_bh.equals(zt_bh)){
                        gridBean.setmCtztbs("主");
                    }else {
                        gridBean.setmCtztbs("并");
                    }
                }
                gridBean.setmYjsd(yj_sd);
                gridBean.setmHbzt(hb_zt);
                gridBean.setmSfzt(sf_zt);
                gridBean.setmZtbh(zt_bh);
                datas.add(gridBean);

            } while (cursor.moveToNext());
        }
        // One notify after the whole cursor has been read redraws the grid with the new rows.
        gridViewAdapter.notifyDataSetChanged();
        cursor.close();
    }

    //程序第一次运行时添加初始数据到数据库
    @SuppressLint("WrongConstant")
    private void oneupdata() {
        // The "softid" flag defaults to "F", so the seed data is inserted on the first run only;
        // after adddata returns the flag is stored as "T" and later launches skip it. If adddata
        // throws, the flag is not written and seeding is tried again next launch.
        SharedPreferences pref = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        String sftj = pref.getString("softid","F");
        if (sftj.equals("F")){
            ServiDataAdd servidata = new ServiDataAdd();
            servidata.adddata(myDBHelper);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("softid","T");
            editor.commit();

        }
    }

    //点击事件
    @SuppressLint("ResourceAsColor")
    @Override
    public void onClick(View v) {
        //mposition——台位的选中项
        switch (v.getId()) {
            // Every table action first dismisses the action dialog and then calls its go… method,
            // which checks the login and the table state on the row at mposition.
            case R.id.btn_open_menu:
                drawerLayout.openDrawer(GravityCompat.START);
                break;
            case R.id.button_bk_kd_home://开单
                index_dialog.dismiss();
                goBkkdActivity();
                break;
            case R.id.button_bk_ct_home://撤台
                index_dialog.dismiss();
                gobkctActivity();
                break;
            case R.id.button_bk_dd_home://点单
                index_dialog.dismiss();
                gobkddActivity();
                break;
            case R.id.button_bk_td_home://退单
                index_dialog.dismiss();
                gobktdActivity();
                break;
            case R.id.button_bk_bt_home://并台
                index_dialog.dismiss();
                gobkbtActivity();
                break;
            case R.id.button_bk_cbt_home://撤并台
                index_dialog.dismiss();
                gobkcbtActivity();
                break;
            case R.id.button_bk_ht_home://换台
                index_dialog.dismiss();
                gobkhtActivity();
                break;
            case R.id.button_bk_cxf_home://撤消费
                index_dialog.dismiss();
                gobkcxfActivity();
                break;
            case R.id.button_bk_cd_home://催单
                index_dialog.dismiss();
                gobkcdActivity();
                break;
            case R.id.button_bk_qd_home://起单
                index_dialog.dismiss();
                gobkqdActivity();
                break;
            case R.id.button_bk_dyj_home: //预结单
                index_dialog.dismiss();
                gobkdyjActivity();
                break;
            case R.id.button_bk_chy_home://查询
                index_dialog.dismiss();
                gochyActivity();
                break;
            case R.id.button_bk_wfs_home://微份数
                index_dialog.dismiss();
                gowfsActivity();
                break;
            case R.id.button_bk_jz_home://结账
                index_dialog.dismiss();
                gobkmdActivity();
                break;
            case R.id.closeButton://关闭
                index_dialog.dismiss();
                break;
            case R.id.login_button: //登陆
                czylogin();
                break;
            case R.id.login_closeButton: //登陆关闭
                login_dialog.dismiss();
                break;
            default:
        }

    }
    //自动登陆操作员
    private void autoczylogin() {
        // Marks this as an automatic login, so onPostExecute takes the operator id from
        // preferences and leaves the saved checkbox settings alone.
        loginClicked=false;
        SharedPreferences pref = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        port_num=pref.getString("portNum","6688");
        ip_num=pref.getString("ipNum","192.168.0.99");
        String mDevno=pref.getString("devNum","");
        String mDevpass=pref.getString("passNum","");
        String mEmpnum=pref.getString("czyId","");
        String mEmppass=pref.getString("czyPass","");
        String sfdl=pref.getString("autoLogon","");
        String Mandroidid=conSystem.getmAndroidId();
        // The payload is five "|"-separated fields: device number, device id, device password,
        // operator id, operator password. Example: "D1|abc|pw|007|123"; SocketClientTask then
        // wraps it as "0|login|D1|abc|pw|007|123|0".
        if (sfdl.equals("T")) {
            String mSendData = "" + mDevno + "|" + Mandroidid + "|" + mDevpass + "|" + mEmpnum + "|" + mEmppass;
            SocketClientTask socketClientTask = new SocketClientTask();
            socketClientTask.execute(mSendData, "login");
        }
    }
    //操作员登陆
    private void czylogin() {
        // Same payload layout as the automatic login, but the operator id and password come from
        // the dialog fields, trimmed. Nothing is stored here; saving happens only after a
        // successful reply.
        loginClicked=true;
        SharedPreferences pref = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        port_num=pref.getString("portNum","6688");
        ip_num=pref.getString("ipNum","192.168.0.99");
        String mDevno=pref.getString("devNum","");
        String mDevpass=pref.getString("passNum","");
        String mEmpnum=login_Emp_num_EditText.getText().toString().trim();
        String mEmppass=login_Emp_pass_EditText.getText().toString().trim();

        String Mandroidid=conSystem.getmAndroidId();
        String mSendData=""+mDevno+"|"+Mandroidid+"|"+mDevpass+"|"+mEmpnum+"|"+mEmppass;
        SocketClientTask  socketClientTask= new SocketClientTask();
        socketClientTask.execute(mSendData,"login");
    }

    /**
     * Fills the fields and ticks the remember box only when "remPass" is "T", and ticks auto-logon
     * only when "autoLogon" is "T". Neither box is unticked here, so they keep whatever state they
     * had from an earlier opening.
     */
    private void opnlogindialog() {
        //调用登陆dialog_index
        CheckBox[] remPassCheckBoxes = {(CheckBox) login_dialog.findViewById(R.id.rem_pass_CheckBox), (CheckBox) login_dialog.findViewById(R.id.auto_logon_CheckBox)};
        SharedPreferences pref = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        String mEmpnum=pref.getString("czyId","");
        String mEmppass=pref.getString("czyPass","");
        String sfjzmm=pref.getString("remPass","");
        String sfdl=pref.getString("autoLogon","");
        if (sfjzmm.equals("T")){
            login_Emp_num_EditText.setText(mEmpnum);
            login_Emp_pass_EditText.setText(mEmppass);
            remPassCheckBoxes[0].setChecked(true);
        }
        if (sfdl.equals("T")){
            remPassCheckBoxes[1].setChecked(true);
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels; // 宽度为屏幕宽度
        login_dialog.getWindow().setLayout(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        login_dialog.show();
    }

    private void goSystemsetupActivity() {
        // Opens the setup screen without any login check and without a request code, so
        // onActivityResult never sees its result.
        Intent intent = new Intent(this, SystemsetupActivity.class);
        intent.putExtra("adid",conSystem.getmAndroidId());
        startActivity(intent);
    }

    private void goUpdateActivity() {
        // Every go… method that needs a login follows the same gate: when conSystem has no login
        // it opens the login dialog instead of the activity.
        if (conSystem.getmLoginStatus()) {
            String Mandroidid = conSystem.getmAndroidId();
            String mLoginCzyid = conSystem.getmLoginCzyid();
            Bundle bundle = new Bundle();
            bundle.putString("madid", Mandroidid);
            bundle.putString("czyId", mLoginCzyid);
            Intent intent = new Intent(this, UpdateActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE);
        }else {
            opnlogindialog();
        }
    }

    private void goBkkdActivity() {
        if (conSystem.getmLoginStatus()){
            // Opening an order is allowed only for the states "可用", "预订" and "脏台". The seat count
            // is sent as text with "座" appended, e.g. 4 becomes "4座".
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许开单操作
            if (mCtzt.equals("可用") || mCtzt.equals("预订") || mCtzt.equals("脏台")) {
                String mCtbh = datas.get(mposition).getmCtbh();//选中台位台号
                String mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                String mCtqy = datas.get(mposition).getmCtqy();//选中台位区域
                String mCtzw = datas.get(mposition).getmCtzw()+"座";//台位座位
                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putString("ctqy", mCtqy);
                bundle.putString("ctzw", mCtzw);
                Intent intent = new Intent(this, BkkdActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,mCtzt+"的台位禁止开单！",Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    private void gobkctActivity() {
        if (conSystem.getmLoginStatus()){
            // Clearing a table needs the state "占用"; the pre-settlement flag is not checked here.
            // The guest count goes out as text with "人" appended, e.g. 3 becomes "3人".
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许撤台操作
            if (mCtzt.equals("占用")) {
                String mCtbh = datas.get(mposition).getmCtbh();//选中台位台号
                String mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                String mCtqy = datas.get(mposition).getmCtqy();//选中台位区域
                String mCtzw = datas.get(mposition).getmCtzw()+"座";//台位座位
                String mCtbrs= datas.get(mposition).getmBkrs()+"人";//台位人数
                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putString("ctqy", mCtqy);
                bundle.putString("ctzw", mCtzw);
                bundle.putString("bkrs", mCtbrs);
                Intent intent = new Intent(this, bkctActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,mCtzt+"的台位禁止撤台！",Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }

    }

    private void gobkddActivity() {
        if (conSystem.getmLoginStatus()) {
            //判断台位状态
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许点单操作
            //判断是否预结
            if (datas.get(mposition).getmYjsd().equals("T")) {
                //是预结时判断台位状态为预结，不允许点单
                mCtzt = "预结";
            }
            if (mCtzt.equals("占用")) {
                String mCtbh = datas.get(mposition).getmCtbh();//选中台位台号
                String mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                int mCtbrs= datas.get(mposition).getmBkrs();//台位人数
                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putInt("bkrs",mCtbrs);
                // Passes on the value taken from the latest successful login reply, or "F" if no
                // reply has set it yet.
                bundle.putString("Jzwxzdzs",Jzwxzdzs);
                Intent intent = new Intent(this, BkddActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,mCtzt+"的台位禁止点单！",Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    private void gobktdActivity() {
        if (conSystem.getmLoginStatus()) {
            //判断台位状态
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许退单操作
            //判断是否预结
            if (datas.get(mposition).getmYjsd().equals("T")) {
                //是预结时判断台位状态为预结，不允许退单
                mCtzt = "预结";
            }
            if (mCtzt.equals("占用")) {
                String mCtbh = datas.get(mposition).getmCtbh();//选中台位台号
                String mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                int mCtbrs= datas.get(mposition).getmBkrs();//台位人数
                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putInt("bkrs",mCtbrs);
                Intent intent = new Intent(this, BktdActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,mCtzt+"的台位禁止退单！",Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    private void gobkbtActivity() {
        if (conSystem.getmLoginStatus()) {
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许并台操作
            String mZtbh = datas.get(mposition).getmZtbh();//主台台号
            String mSfzt = datas.get(mposition).getmSfzt();//是主台
            String fantxts=mCtzt+"台位禁止并台！";
            // A table that is not a main table (sf_zt "F") but already has a main table number is
            // refused with a message naming that table. Example: sf_zt "F", zt_bh "A01" gives the
            // toast "已并入(A01)禁止重复并台！". A main table that is "占用" passes.
            if (mSfzt.equals("F")){
                if (!mZtbh.equals("")){
                    fantxts="已并入("+mZtbh+")禁止重复并台！";
                    mCtzt="已并入其它台位";
                }
            }
            if (mCtzt.equals("占用")) {
                String mCtbh = datas.get(mposition).getmCtbh();//选中台位台号
                String mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                int mCtbrs= datas.get(mposition).getmBkrs();//台位人数
                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putInt("bkrs",mCtbrs);
                Intent intent = new Intent(this, BkbtActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,fantxts,Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    private void gobkcbtActivity() {
        if (conSystem.getmLoginStatus()) {
            String mHbzt = datas.get(mposition).getmHbzt();//是合并台位
            String mZtbh = datas.get(mposition).getmZtbh();//主台台号

            // Only hb_zt decides here; the table state is not checked. Whichever member was
            // tapped, the activity gets the main table's number and the main table's name from
            // gethbzctmc.
            if (mHbzt.equals("T")) {
                //查询返回台位台名，人数，台号
                String[] cgmctm = gethbzctmc(mZtbh);
                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mZtbh);
                bundle.putString("ctmc", cgmctm[0]);
                Intent intent = new Intent(this, BkcbtActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,"非合并台位禁止撤并台",Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    /**
     * Scans only the rows in datas, so tables of a merge that are not under the current area tab
     * are not counted. It returns {main table name, total guests as text, other member numbers
     * each preceded by a comma}. Example: A01 with 2 guests, A02 and A03 with zt_bh A01 and 3 and
     * 1 guests give {name of A01, "6", ",A02,A03"}. If the main table is not in the list, the name
     * stays "" but members are still summed.
     */
    private String[] gethbzctmc(String mZtbh) {
        //查询合并台位返回台位台名人数台号
        String Hbtmc="",Hbtr="",mTmbh="";
        int Hbrs=0;
        for (int i=0;i<datas.size();i++) {
            if (datas.get(i).getmCtbh().equals(mZtbh)){
                Hbtmc=datas.get(i).getmCtmc();
                Hbrs=Hbrs+datas.get(i).getmBkrs();
            }else {
                if (datas.get(i).getmZtbh().equals(mZtbh) && !datas.get(i).getmCtbh().equals(mZtbh)){
                    mTmbh=datas.get(i).getmCtbh();
                    Hbrs=Hbrs+datas.get(i).getmBkrs();
                    Hbtr=Hbtr+","+mTmbh;
                }
            }
        }
        String mHbrs=Hbrs+"";
        return new String[]{Hbtmc,mHbrs,Hbtr};
    }

    private void gobkhtActivity() {
        if (conSystem.getmLoginStatus()) {
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许换台操作
            String mZtbh = datas.get(mposition).getmZtbh();//主台台号
            String mSfzt = datas.get(mposition).getmSfzt();//是主台
            String mYjsd = datas.get(mposition).getmYjsd();//预结锁定

            String fantxts=mCtzt+"台位禁止换台！";
            // Any non-empty zt_bh, on a main table or on a member, blocks the change, and its
            // message takes priority because mCtzt no longer equals "占用" for the next check.
            if (!mZtbh.equals("")){
                mCtzt="已并台位禁止换台";
                fantxts="已并台位禁止换台！";
            }
            if ( mCtzt.equals("占用") && mYjsd.equals("T")){
                        mCtzt="预结";
                fantxts=mCtzt+"台位禁止换台！";
            }
            if (mCtzt.equals("占用")) {
                String mCtbh = datas.get(mposition).getmCtbh();//选中台位台号
                String mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                int mCtbrs= datas.get(mposition).getmBkrs();//台位人数

                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putInt("bkrs",mCtbrs);
                Intent intent = new Intent(this, BkhtActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,fantxts,Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    private void gobkcxfActivity() {
        if (conSystem.getmLoginStatus()) {
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许撤消费操作
            String mHbzt = datas.get(mposition).getmHbzt();//是合并台位
            String mZtbh = datas.get(mposition).getmZtbh();//并台主台号

            // For a merged table the whole group is sent: the main table number, the summed guest
            // count parsed back from gethbzctmc's text, and the member list in "brct". A table on
            // its own sends its own values and an empty "brct".
            if (mCtzt.equals("占用")) {
                String mCtbh ="";//选中台位台号
                String mCtmc = "";//选中台位台名
                int mCtbrs= 0;//台位人数
                String mBrct="";
                if (mHbzt.equals("T")){
                    String[] cgmctm = gethbzctmc(mZtbh);
                    mCtmc = cgmctm[0];//选中台位台名
                    mCtbrs= Integer.parseInt(cgmctm[1]);//台位人数
                    mBrct = cgmctm[2];//台位集合
                    mCtbh=mZtbh;
                }else{
                    mCtbh= datas.get(mposition).getmCtbh();//选中台位台号
                    mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                    mCtbrs= datas.get(mposition).getmBkrs();//台位人数
                }
                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putInt("bkrs",mCtbrs);
                bundle.putString("brct",mBrct);
                Intent intent = new Intent(this, BkcxfActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,"请选择正在消费的台位！",Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    private void gobkcdActivity() {
        if (conSystem.getmLoginStatus()) {
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许催单操作
            String mYjsd = datas.get(mposition).getmYjsd();//预结锁定
            String fantxts=mCtzt+"台位禁止催单！";
            // An occupied table under pre-settlement is refused and reported as "预结"; other states
            // are refused with their own name.
            if (mCtzt.equals("占用") && mYjsd.equals("T")){
                mCtzt="预结";
                fantxts=mCtzt+"台位禁止催单！";
            }
            if (mCtzt.equals("占用")) {
                String mCtbh = datas.get(mposition).getmCtbh();//选中台位台号
                String mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                int mCtbrs= datas.get(mposition).getmBkrs();//台位人数
                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putInt("bkrs",mCtbrs);
                Intent intent = new Intent(this, BkcdActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,fantxts,Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    private void gobkqdActivity() {
        if (conSystem.getmLoginStatus()) {
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许起单操作
            String mYjsd = datas.get(mposition).getmYjsd();//预结锁定
            String fantxts=mCtzt+"台位禁止起单！";
            // Same occupied-and-not-pre-settled gate as the order-chase action.
            if (mCtzt.equals("占用") && mYjsd.equals("T")){
                mCtzt="预结";
                fantxts=mCtzt+"台位禁止起单！";
            }
            if (mCtzt.equals("占用")) {
                String mCtbh = datas.get(mposition).getmCtbh();//选中台位台号
                String mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                int mCtbrs= datas.get(mposition).getmBkrs();//台位人数
                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putInt("bkrs",mCtbrs);
                Intent intent = new Intent(this, BkqdActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,fantxts,Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    private void gobkdyjActivity() {
        if (conSystem.getmLoginStatus()) {
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许打预结单操作
            String mYjsd = datas.get(mposition).getmYjsd();//预结锁定
            String mHbzt = datas.get(mposition).getmHbzt();//是合并台位
            String mZtbh = datas.get(mposition).getmZtbh();//并台主台号
            String fantxts=mCtzt+"台位禁止打预结单！";
            // Needs an occupied table that is not yet pre-settled, then sends either the whole
            // merged group or the single table, in the same way as gobkcxfActivity.
            if (mCtzt.equals("占用") && mYjsd.equals("T")){
                mCtzt="预结";
                fantxts=mCtzt+"台位禁止打预结单！";
            }
            if (mCtzt.equals("占用")) {
                String mCtbh ="";//选中台位台号
                String mCtmc = "";//选中台位台名
                int mCtbrs= 0;//台位人数
                String mBrct="";
                if (mHbzt.equals("T")){
                    String[] cgmctm = gethbzctmc(mZtbh);
                    mCtmc = cgmctm[0];//选中台位台名
                    mCtbrs= Integer.parseInt(cgmctm[1]);//台位人数
                    mBrct = cgmctm[2];//台位集合
                    mCtbh=mZtbh;
                }else{
                    mCtbh= datas.get(mposition).getmCtbh();//选中台位台号
                    mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                    mCtbrs= datas.get(mposition).getmBkrs();//台位人数
                }
                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putInt("bkrs",mCtbrs);
                bundle.putString("brct",mBrct);
                Intent intent = new Intent(this, BkyjActivity .class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,fantxts,Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    private void gochyActivity() {
        if (conSystem.getmLoginStatus()) {
            // Looks up the tapped row with no state check and sends only the table number besides
            // the device and operator ids.
            String mCtbh = datas.get(mposition).getmCtbh();//选中台位台号
            String mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
            int mCtbrs= datas.get(mposition).getmBkrs();//台位人数
            String Mandroidid = conSystem.getmAndroidId();
            String mLoginCzyid = conSystem.getmLoginCzyid();
            Bundle bundle = new Bundle();
            bundle.putString("madid", Mandroidid);
            bundle.putString("czyId", mLoginCzyid);
            bundle.putString("ctbh", mCtbh);
            Intent intent = new Intent(this, HycxActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE);
        }else {
            opnlogindialog();
        }
    }

    private void gowfsActivity() {
        if (conSystem.getmLoginStatus()) {
            // No state check; sends the table number, guest count and the Jzwxzdzs value from the
            // last login reply.
            String mCtbh = datas.get(mposition).getmCtbh();//选中台位台号
            String mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
            int mCtbrs= datas.get(mposition).getmBkrs();//台位人数
            String Mandroidid = conSystem.getmAndroidId();
            String mLoginCzyid = conSystem.getmLoginCzyid();
            Bundle bundle = new Bundle();
            bundle.putString("madid", Mandroidid);
            bundle.putString("czyId", mLoginCzyid);
            bundle.putString("ctbh", mCtbh);
            bundle.putInt("bkrs",mCtbrs);
            bundle.putString("Jzwxzdzs",Jzwxzdzs);
            Intent intent = new Intent(this, WfszdActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE);
        }else {
            opnlogindialog();
        }
    }

    private void gobkmdActivity() {
        if (conSystem.getmLoginStatus()){
            // Settling needs only "占用"; unlike the pre-settlement and chase actions, a table with
            // yj_sd "T" is accepted here. Merged tables are settled as their whole group through
            // gethbzctmc.
            String mCtzt = datas.get(mposition).getmCtzt();//选中的台位状态，用于判断是否允许结账操作
            String mYjsd = datas.get(mposition).getmYjsd();//预结锁定
            String mHbzt = datas.get(mposition).getmHbzt();//是合并台位
            String mZtbh = datas.get(mposition).getmZtbh();//并台主台号
            String fantxts=mCtzt+"台位禁止结账！";

            if (mCtzt.equals("占用")) {
                String mCtbh ="";//选中台位台号
                String mCtmc = "";//选中台位台名
                int mCtbrs= 0;//台位人数
                String mBrct="";
                if (mHbzt.equals("T")){
                    String[] cgmctm = gethbzctmc(mZtbh);
                    mCtmc = cgmctm[0];//选中台位台名
                    mCtbrs= Integer.parseInt(cgmctm[1]);//台位人数
                    mBrct = cgmctm[2];//台位集合
                    mCtbh=mZtbh;
                }else{
                    mCtbh= datas.get(mposition).getmCtbh();//选中台位台号
                    mCtmc = datas.get(mposition).getmCtmc();//选中台位台名
                    mCtbrs= datas.get(mposition).getmBkrs();//台位人数
                }

                String Mandroidid = conSystem.getmAndroidId();
                String mLoginCzyid = conSystem.getmLoginCzyid();
                Bundle bundle = new Bundle();
                bundle.putString("madid", Mandroidid);
                bundle.putString("czyId", mLoginCzyid);
                bundle.putString("ctbh", mCtbh);
                bundle.putString("ctmc", mCtmc);
                bundle.putInt("bkrs",mCtbrs);
                bundle.putString("brct",mBrct);
                Intent intent = new Intent(this, BkmdActivity.class);
                intent.putExtras(bundle);
                startActivityForResult(intent, REQUEST_CODE);
            } else {
                Toast.makeText(this,fantxts,Toast.LENGTH_SHORT).show();
            }
        }else {
            opnlogindialog();
        }
    }

    /**
     * Runs one socket exchange off the main thread. The parameters are the payload and a request
     * type ("login" or "getctb"). The result is "T" on success, a server error code for a refused
     * login, or "" when anything fails.
     */
    private class SocketClientTask extends AsyncTask<String, Void, String> {//泛型的作用是指定参数类型与返回值的类型
        // Each task keeps its own type, so a login reply is never handled as a refresh or the reverse.
        private String soklx = "login";

        /**
         * Opens a fresh connection for each call (5 s connect timeout, 30 s read timeout) and
         * sends text as GB2312 lines. The type in strings[1] picks the exchange; any IOException
         * or NumberFormatException leaves result as "".
         */
        @Override
        protected String doInBackground(String... strings) {//第一个泛型则是在doInBackground()方法运行时接收到的变长参数
            //接收返回值
            String result = "";
            try (Socket socket = new Socket()) {
                String mSendData = strings[0];
                //获取登陆登入类型
                soklx=strings[1];
                // A non-numeric port in preferences throws NumberFormatException here, which the
                // catch below turns into an empty result.
                int port_int = Integer.parseInt(port_num);  // 端口
                socket.connect(new InetSocketAddress(ip_num, port_int), 5000);
                socket.setSoTimeout(30000);
                PrintWriter writer = null;
                BufferedReader reader = null;
                switch (soklx){
                    case "login":
                        // The PrintWriter is created with auto-flush, so each println is sent
                        // straight away.
                        writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),"gb2312"), true);
                        writer.println("0|login|" + mSendData + "|0");
                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));//reader接收服务端返回值
                        String response = reader.readLine();
                        if (response != null && !response.isEmpty()) {
                            // A reply starting with "T" is a success, and its third field is kept
                            // in Jzwxzdzs. Otherwise the third field, if there is one, is returned
                            // as the error code; e.g. "F|x|4" yields "4", which onPostExecute
                            // shows as a wrong id or password.
                            replyFields=response.split("\\|");
                            if (replyFields[0].equals("T")){
                                result = "T";
                                Jzwxzdzs=replyFields[2];
                            }else{
                                result=replyFields.length>2?replyFields[2]:"";
                            }
                        }
                        break;
                    // The refresh is a three-step exchange on one connection: the "getctb"
                    // request, then a request for the size of ctb.txt, then "ok", after which the
                    // server streams the file's raw bytes.
                    case "getctb":
                        writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),"gb2312"), true);
                        writer.println("0|getctb|" + mSendData + "|0");
                        writer.flush();
                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));//reader接收服务端返回值
                        response = reader.readLine();
                        if (response != null && !response.isEmpty()) {
                            replyFields=response.split("\\|");
                            if (replyFields[0].equals("T")){
                                writer.println("1|max|ctb.txt|data|0");
                                response = reader.readLine();
                                // A closed connection at this point turns into an IOException, so
                                // the task reports failure.
                                if (response == null) throw new EOFException();
                                replyFields=response.split("\\|");
                                FileOutputStream fos = null;
                                InputStream is = null;
                                if (replyFields[0].trim().equals("T")){
                                    // The second field of the size reply is the byte count used to
                                    // end the file loop below; a non-numeric value fails the task
                                    // through NumberFormatException.
                                    int filesize = Integer.parseInt(replyFields[1]);
                                    writer.println("1|ok|ctb.txt|data|0");
                                    is= socket.getInputStream();
                                    byte[] buffer = new byte[1024];
                                    int len;
                                    File file = new File(getFilesDir(), "ctb.txt");
                                    fos = new FileOutputStream(file);
                                    //接收文件，直到超过服务端给出的大小或连接结束；读写出错时也关闭文件
                                    try {
                                        // Stops at end of stream or once the file is longer than
                                        // filesize. Example: filesize 2048 and 1024-byte reads;
                                        // after two reads the length is exactly 2048, which still
                                        // passes the "<=" test, so a third read runs and ends the
                                        // loop when the server closes the stream.
                                        do {
                                            len = is.read(buffer);
                                            if (len == -1) {
                                                break;
                                            }
                                            fos.write(buffer, 0, len);
                                        } while (file.length() <= filesize);
                                    } finally {
                                        // Closing in finally keeps the file handle from staying
                                        // open when a read or write throws.
                                        fos.close();
                                    }
                                    TimeSleep(10);
                                    //清空台位表，插入文件数据
                                    DeleteTateData("ctb");
                                    String data = readFile("ctb.txt");
                                    // Records are separated by ";", and the loop starts at index
                                    // 1, so the first record is skipped. A record whose first
                                    // field is "end" stops the import. Example:
                                    // "hdr;A01|…;A02|…;end" inserts two rows.
                                    String[] records = data.split("\\;");
                                    for (int i=1;i<records.length;i++){
                                        String[] fields = records[i].split("\\|");
                                        if (fields[0].equals("end")){
                                            break;
                                        }
                                        addTateData("ctb",records[i]);
                                        TimeSleep(10);
                                    }
                                    // "T" is set only after every record before "end" has been
                                    // inserted; a failed file handshake leaves result as "".
                                    result = "T";
                                }
                                if (is != null) {
                                    is.close();
                                }
                            }
                        }

                        break;
                    case "CYE":
                        break;
                    default:
                }
                // The socket is closed here and again by try-with-resources; closing an already
                // closed Socket has no effect.
                writer.close();
                reader.close();
                socket.close();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            return result;// 返回结果

        }

        /**
         * 这里的异步操作是在UI主线程进行的，所以可以更新UI
         */
        @SuppressLint("SetTextI18n")
        @Override
        protected void onPostExecute(String s) {
            // Runs on the main thread, so it is where the views and the login state are updated.
            super.onPostExecute(s);
            // 返回执行结果
            if (soklx.equals("login")){//登陆反回结果
                if (s.equals("T")) {
                    // Only a login from the dialog changes the saved credentials. With "remember"
                    // ticked the id and password are stored and auto-logon follows its box; with
                    // "remember" unticked all four settings are cleared, so auto-logon can never
                    // be kept on its own.
                    if (loginClicked){
                        //登陆成功界面记录数据
                        CheckBox[] remPassCheckBoxes = {(CheckBox) login_dialog.findViewById(R.id.rem_pass_CheckBox), (CheckBox) login_dialog.findViewById(R.id.auto_logon_CheckBox)};
                        //记录数据
                        String mEmpnum=login_Emp_num_EditText.getText().toString().trim();
                        String mEmppass=login_Emp_pass_EditText.getText().toString().trim();
                        SharedPreferences pref = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        if (remPassCheckBoxes[0].isChecked()){
                            editor.putString("czyId",mEmpnum);
                            editor.putString("czyPass",mEmppass);
                            editor.putString("remPass","T");
                            if (remPassCheckBoxes[1].isChecked()){
                                editor.putString("autoLogon","T");
                            }else{
                                editor.putString("autoLogon","");
                            }
                        }else{
                            editor.putString("czyId","");
                            editor.putString("czyPass","");
                            editor.putString("remPass","");
                            editor.putString("autoLogon","");
                        }
                        editor.commit();
                    }

                    SharedPreferences pref = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
                    // A dialog login takes the id from the text field, and an automatic login
                    // takes the id saved in preferences.
                    String mEmpnum = loginClicked ? login_Emp_num_EditText.getText().toString().trim() : pref.getString("czyId","");
                    conSystem.setmLoginCzyid(mEmpnum);
                    // This flag is what every go… method checks before starting an action.
                    conSystem.setmLoginStatus(true);
                    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                    View headerView = navigationView.getHeaderView(0);
                    TextView textView = headerView.findViewById(R.id.header_name_text);
                    textView.setText("工号:"+mEmpnum);
                    Toast.makeText(MainActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                    login_dialog.dismiss();
                } else {
                    String errorMsg = "登录失败！";
                    // Error codes come from the third field of a refused login reply; any other
                    // value, including the "" left by a network error, shows the general failure
                    // message.
                    if (s.equals("1")){
                        errorMsg = "设备未登记！";
                    }else if (s.equals("2")){
                        errorMsg ="设备未授权！";
                    }else if (s.equals("3")){
                        errorMsg ="操作员密码为空！";
                    }else if (s.equals("4")) {
                        errorMsg = "工号或密码不正确！";
                    }else{
                        errorMsg = "登录失败！";
                    }
                    Toast.makeText(MainActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
                }
            }else if(soklx.equals("getctb")){//取回台位信息
                if (s.equals("T")) {
                    // The download has already replaced the local rows, so the grid is rebuilt
                    // from the database for the area tab that is currently selected.
                    getctbdata(mCtqymc);
                    Toast.makeText(MainActivity.this, "台位已经刷新！",Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(MainActivity.this, "台位刷新失败！",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private void DeleteTateData(String ctb){
        // Called from the background task; a null where clause deletes every row of the named
        // table.
        db = myDBHelper.getWritableDatabase();
        db.delete(ctb,null,null);
        db.close();
    }
    //插入ctb数据
    private void addTateData(String mTableName,String mdataStr) {
        // Opens and closes the database for each record. The record must have at least ten
        // "|"-separated fields in the column order listed below; fields 5 and 6 must be integers
        // or the parse throws NumberFormatException.
        db = myDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        //sql server表栏目：ct_bh;ct_mc;ct_qy;ct_zt;yj_sd;ct_zw;bk_rs;hb_zt;sf_zt;zt_bh
        String[] split = mdataStr.split("\\|");
        switch (mTableName){
            case "ctb" :
                values.put("ct_bh", split[0]);
                values.put("ct_mc", split[1]);
                values.put("ct_qy", split[2]);
                values.put("ct_zt", split[3]);
                values.put("yj_sd", split[4]);
                values.put("ct_zw", Integer.parseInt(split[5]));
                values.put("bk_rs", Integer.parseInt(split[6]));
                values.put("hb_zt", split[7]);
                values.put("sf_zt", split[8]);
                // The last field is trimmed so a trailing newline left by readFile's line joining
                // is not stored as part of zt_bh.
                values.put("zt_bh", split[9].trim());
                db.insert("ctb", null, values);
                values.clear();
                break;
            default:break;
        }
        db.close();
    }



    /**
     * Any interruption is swallowed, so the caller just carries on after a shorter pause.
     */
    private void TimeSleep(int stime){
        try {
            Thread.sleep(stime);
        }catch (Exception e) {
        }
    }

    /**
     * Reads the whole file from app storage and appends '\n' after each line. On an IOException it
     * returns whatever had been read so far, which may be "".
     */
    public String readFile(String fileName) {
        StringBuilder text = new StringBuilder();
        try {
            FileInputStream fis = new FileInputStream(new File(getFilesDir(),fileName));
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * The refresh payload has four fields (device number, device id, device password, operator
     * id), with no operator password. The operator id is whatever conSystem holds from the last
     * successful login.
     */
    public void getupctb(){
        SharedPreferences pref = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        port_num=pref.getString("portNum","6688");
        ip_num=pref.getString("ipNum","192.168.0.99");
        String mDevno=pref.getString("devNum","");
        String mDevpass=pref.getString("passNum","");
        String Mandroidid=conSystem.getmAndroidId();
        String mEmpnum=conSystem.getmLoginCzyid();
        String mSendData=""+mDevno+"|"+Mandroidid+"|"+mDevpass+"|"+mEmpnum;
        SocketClientTask  socketClientTask= new SocketClientTask();
        socketClientTask.execute(mSendData,"getctb");
    }

    /**
     * Updates only status and guest count for the rows whose ct_bh equals ctbh, passing the number
     * as a bound argument.
     */
    private void UPTateData(String mTableName,String ctbh,String ctzt,int bkrs){
        db= myDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("ct_zt", ctzt);
        values.put("bk_rs", bkrs);
        db.update(mTableName,values,"ct_bh = ?",new String[]{ctbh});
        db.close();
    }

    /**
     * Results from child activities are sorted by resultCode: 101 rebuilds the area tabs, 102 and
     * 103 change the tapped table's state, and 107 reloads the grid from the local table.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 101 clears all tabs and adds "全部区域" again; selecting that first tab reloads the
        // grid, and the area names are then read again from qyb.
        if (REQUEST_CODE==requestCode){
            String mvalue ="";
            String mTwbh ="";
            int mRzrs = 0;
            switch (resultCode) {
                case 101:
                    mvalue = data.getStringExtra("value");
                    if (mvalue.equals("T")){
                        //重新读取台位区域
                        tabLayout.removeAllTabs();
                        //全部区域默认添加第一个区域全部
                        tabLayout.addTab(tabLayout.newTab().setText("全部区域"));
                        mCtqymc="全部区域";
                        getctqydata();
                    }
                    break;
                case 102://开台
                    mvalue = data.getStringExtra("value");
                    mTwbh = data.getStringExtra("mtwbh");
                    if (mvalue.equals("T")){
                        // "mrzsl" arrives as text and is parsed into the guest count. The
                        // in-memory row at mposition is updated for display, and the database row
                        // is updated through the table number "mtwbh" that the child returned.
                        mRzrs =  Integer.parseInt(data.getStringExtra("mrzsl"));
                        datas.get(mposition).setmCtzt("占用");
                        datas.get(mposition).setmBkrs(mRzrs);
                        datas.get(mposition).setResId(res[1]);
                        datas.get(mposition).setmCtztbs("占");
                        gridViewAdapter.notifyDataSetChanged();
                        UPTateData("ctb",mTwbh,"占用",mRzrs);
                        Toast.makeText(MainActivity.this, "台位：" + mTwbh + " 开台成功", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 103://撤台
                    mvalue = data.getStringExtra("value");
                    mTwbh = data.getStringExtra("mtwbh");
                    if (mvalue.equals("T")){
                        // Clearing resets the tapped row to "可用" with zero guests and the "空"
                        // badge, both on screen and in the local table.
                        datas.get(mposition).setmCtzt("可用");
                        datas.get(mposition).setmBkrs(0);
                        datas.get(mposition).setResId(res[0]);
                        datas.get(mposition).setmCtztbs("空");
                        gridViewAdapter.notifyDataSetChanged();
                        UPTateData("ctb",mTwbh,"可用",0);
                        Toast.makeText(MainActivity.this, "台位：" + mTwbh + " 撤台成功", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 107://刷新台位数据
                    mvalue = data.getStringExtra("value");
                    mTwbh = data.getStringExtra("mtwbh");
                    if (mvalue.equals("T")){
                        // Reloads from the local database only; nothing is fetched from the server
                        // here.
                        getctbdata(mCtqymc);
                    }
                    break;
                default:break;
            }
        }

    }

}
