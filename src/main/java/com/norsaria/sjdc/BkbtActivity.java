/*
 * Lets the user pick occupied tables to merge into a main table, sends that merge request over a
 * TCP socket, and on success records the merge in the local SQLite table "ctb". onCreate reads the
 * main table from the intent extras and fills a three-column grid with candidate tables. Grid taps
 * toggle table numbers in a comma-separated text view, which acts as the selection. The add button
 * turns that text into a pipe-delimited message for SocketClientTask. Only a reply whose first
 * field is "T" runs UPTateData and closes with result "T"; the soketzt flag blocks a second send
 * while one is in flight.
 */
package com.norsaria.sjdc;

import adapter.Dataconn;
import adapter.GridBean;
import adapter.RecyclerviewCtbAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import sqlite.MyDBOpenHelper;

/**
 * 功能：并台界面
 */
public class BkbtActivity extends AppCompatActivity implements View.OnClickListener{
    private Context mContext;
    private MyDBOpenHelper myDBHelper;
    private Dataconn dataconn = new Dataconn();
    private SQLiteDatabase db;

    /**
     * UPDATE_CODE is the result code CloseMy hands back to the calling activity.
     */
    private int REQUEST_CODE = 1, UPDATE_CODE = 107;
    private Button bkbt_add_button;
    private TextView bkbd_close_menu,bkbt_xbrtw_txt;//关闭按钮
    private RecyclerView gridView;
    private RecyclerviewCtbAdapter gridViewAdapter;
    private List<GridBean> datas = new ArrayList<>();
    private int mposition=-1;
    /**
     * Colour palette indexed by getctbdata: entry 1 for an occupied table, entry 5 when its yj_sd
     * column is "T".
     */
    private String[] res={"#2d653e","#cd3232","#2f99ca","#fd9b01","#969797","#9a00fe"};
    /**
     * Filled from the intent extras in onCreate. They stay "" when there are no extras, and
     * Bundle.getString gives null for a key that is absent.
     */
    private String czy_Id = "",madid="",ctbh="",ctmc="";
    private int bkrs=0;
    /**
     * True from the moment bkbd starts a request until onPostExecute runs, so repeated taps on the
     * add button are refused.
     */
    private Boolean soketzt = false;
    /**
     * Written on the background thread by SocketClientTask with the '|'-split reply.
     */
    private String[] replyFields;
    private String port_num,ip_num;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkbt);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            czy_Id = extras.getString("czyId");
            madid =extras.getString("madid");
            ctbh=extras.getString("ctbh");
            ctmc=extras.getString("ctmc");
            bkrs=extras.getInt("bkrs");
        }
        myDBHelper = dataconn.getMyDBHelper(this);
        bkbt_add_button= (Button)findViewById(R.id.bkbt_add_button);
        bkbd_close_menu=(TextView)findViewById(R.id.bkbd_close_menu);
        bkbd_close_menu.setOnClickListener(this);
        bkbt_add_button.setOnClickListener(this);
        TextView bkbt_twbh_txt=(TextView)findViewById(R.id.bkbt_twbh_txt);
        TextView bkbt_twmc_txt=(TextView)findViewById(R.id.bkbt_twmc_txt);
        TextView bkbt_ybrtw_txt=(TextView)findViewById(R.id.bkbt_ybrtw_txt);
        bkbt_xbrtw_txt=(TextView)findViewById(R.id.bkbt_xbrtw_txt);
        // Lists the tables already merged into this one, read from local rows whose zt_bh points
        // at ctbh.
        String ybrctbh=getybct(ctbh);
        bkbt_twbh_txt.setText(ctbh);
        bkbt_twmc_txt.setText(ctmc);
        bkbt_ybrtw_txt.setText(ybrctbh);
        // The new-merge selection starts empty; item taps and bkbd both read it back from this
        // view.
        bkbt_xbrtw_txt.setText("");
        gridView = (RecyclerView) findViewById(R.id.gridview);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3,RecyclerView.VERTICAL,false);
        //管理器
        gridView.setLayoutManager(gridLayoutManager);
        gridViewAdapter = new RecyclerviewCtbAdapter(this, datas);
        gridView.setAdapter(gridViewAdapter);
        // Runs after the adapter is attached because it calls notifyDataSetChanged on
        // gridViewAdapter.
        getctbdata();
        //设置item监听
        gridViewAdapter.setOnItemClickLitener(new RecyclerviewCtbAdapter.OnItemClickLitener() {
            @Override
            public Void onItemClick(View view, int position) {
                String xbrtw=bkbt_xbrtw_txt.getText().toString().trim();
                String mxbbh=datas.get(position).getmCtbh();
                countOccurrences(xbrtw,",");
                // Wrapping both sides in commas matches whole numbers only. For selection "12,3",
                // tapping 1 tests ",12,3," for ",1," and finds no match, so 1 is appended.
                if ((","+xbrtw+",").contains(","+mxbbh+",")){
                    //取消移入
                    if (xbrtw.equals(mxbbh)){
                        bkbt_xbrtw_txt.setText("");
                    }else {
                        // Whole items only: removing 2 from "2,12,1" leaves "12,1".
                        String xgwc = (","+xbrtw+",").replace("," + mxbbh + ",", ",");
                        bkbt_xbrtw_txt.setText(xgwc.substring(1, xgwc.length()-1));
                    }
                }else{
                    if (xbrtw.equals("")){
                        bkbt_xbrtw_txt.setText(mxbbh);
                    }else {
                        xbrtw = xbrtw + "," + mxbbh;
                        bkbt_xbrtw_txt.setText(xbrtw);
                    }
                }
                // The listener type returns Void, so null is the only possible value.
                return null;
            }
        });
    }

    @Override
    public void onClick(View view){
        switch (view.getId()){
            case R.id.bkbd_close_menu:
                CloseMy("F");
                break;
            case R.id.bkbt_add_button:
                bkbd();
                break;
        }
    }

    /**
     * 功能：关闭本界面
     * @param mAcValue
     */
    public void CloseMy(String mAcValue){//activity1结束后的操作
        // Returns "value" ("T" after a successful merge, "F" when closed by hand) and the main
        // table number, then ends the activity.
        Intent intent = new Intent();
        intent.putExtra("value", mAcValue);// 放置所需传递的参数
        intent.putExtra("mtwbh", ctbh);
        setResult(UPDATE_CODE, intent);
        finish();
    }

    /**
     * 功能：并入提交数据
     */
    public void bkbd(){
        String xbrtw=bkbt_xbrtw_txt.getText().toString().trim();
        if (xbrtw.equals("")){
            Toast.makeText(this,"选择要并入的台位!", Toast.LENGTH_SHORT).show();
        }else if(soketzt){
            Toast.makeText(this,"请不要重复点击!", Toast.LENGTH_SHORT).show();
        }else{
            SharedPreferences spFlag = this.getSharedPreferences("norsaria",
                    Context.MODE_PRIVATE);
            // Connection settings and device credentials come from shared preferences, with
            // defaults used for a first run.
            port_num = spFlag.getString("portNum", "6688");
            ip_num = spFlag.getString("ipNum", "192.168.0.99");
            String devnum=spFlag.getString("devNum", "");
            String passnum=spFlag.getString("passNum", "");
            // The server receives the selection in braces, e.g. "2,3" becomes "{2,3}".
            xbrtw="{" + xbrtw + "}";
            //发送socket
            String soketmsg="0|BT|" + devnum + "|" + madid + "|" + passnum + "|"
                    + czy_Id + "|" + ctbh + "|" + ctmc + "|" + bkrs + "|" + xbrtw + "|";
            soketzt = true;
            new SocketClientTask().execute(soketmsg);
        }
    }

    /**
     * 功能：获取台位被移动过来的台位
     * @param mctbh
     * @return
     */
    private String getybct(String mctbh){
        // Joins ct_bh of every row whose zt_bh equals mctbh but whose ct_bh differs, in cursor
        // order. Two such rows give "2,3"; none give "".
        String stbh="";
        String selection="zt_bh = ? and ct_bh <> ?";
        String bh=String.valueOf(mctbh);
        // The same number fills both placeholders: zt_bh must equal it and ct_bh must not.
        Cursor cursor = dataconn.getMyQuery("ctb",  null, selection, new String[]{bh, bh}, null,null,null);
        if (cursor.moveToFirst()) {//有查询结果
            int rowIndex=0;
            do {
                if (rowIndex==0){
                    stbh=cursor.getString(cursor.getColumnIndex("ct_bh"));
                }else {
                    stbh=stbh+","+cursor.getString(cursor.getColumnIndex("ct_bh"));
                }
                rowIndex++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        return stbh;
    }

    /**
     * 功能：查询当前可入台位
     */
    private void getctbdata() {
        // Clears the list first so a reload does not duplicate entries.
        datas.clear();
        // Candidates are occupied tables not yet merged, excluding the main table itself.
        String query="ct_zt='占用' and hb_zt='F' and ct_bh <> ?";
        Cursor cursor = dataconn.getMyQuery("ctb",  null,query,
                new String[]{String.valueOf(ctbh)}, null,null,null);
        if (cursor.moveToFirst()) {
            do {
                GridBean bean;
                bean = new GridBean();
                String ct_bh=cursor.getString(cursor.getColumnIndex("ct_bh"));
                String ct_mc=cursor.getString(cursor.getColumnIndex("ct_mc"));
                String ct_qy=cursor.getString(cursor.getColumnIndex("ct_qy"));
                String ct_zt=cursor.getString(cursor.getColumnIndex("ct_zt"));
                String yj_sd=cursor.getString(cursor.getColumnIndex("yj_sd"));
                int ct_zw=cursor.getInt(cursor.getColumnIndex("ct_zw"));
                int bk_rs=cursor.getInt(cursor.getColumnIndex("bk_rs"));
                String hb_zt=cursor.getString(cursor.getColumnIndex("hb_zt"));
                String sf_zt=cursor.getString(cursor.getColumnIndex("sf_zt"));
                String zt_bh=cursor.getString(cursor.getColumnIndex("zt_bh"));
                bean.setmCtbh(ct_bh);
                bean.setmCtmc(ct_mc);
                bean.setmCtqy(ct_qy);
                bean.setmCtzt(ct_zt);
                bean.setmCtzw(ct_zw);
                bean.setmBkrs(bk_rs);
                // Every candidate starts with the occupied colour and label; yj_sd "T" overrides
                // both below.
                bean.setResId(res[1]);
                bean.setmCtztbs("占");
                if (yj_sd.equals("T")){
                    bean.setResId(res[5]);
                    bean.setmCtztbs("结");
                }
                bean.setmYjsd(yj_sd);
                bean.setmHbzt(hb_zt);
                bean.setmSfzt(sf_zt);
                bean.setmZtbh(zt_bh);
                datas.add(bean);
            } while (cursor.moveToNext());
            gridViewAdapter.notifyDataSetChanged();
        }
        cursor.close();
    }

    /**
     * Each search restarts one character past the last match, so overlapping matches count.
     * "2,12,1" with "," gives 2, and "aaa" with "aa" gives 2.
     */
    public static int countOccurrences(String str, String subStr) {
        int count = 0, p = str.indexOf(subStr);
        while (p != -1) {
            count++;
            p = str.indexOf(subStr, p + 1);
        }
        return count;
    }

    /**
     * 功能：更新主台位及被合并台位的状态
     */
    private void UPTateData() {
        //修改被合并台位
        String[] hbtw= bkbt_xbrtw_txt.getText().toString().trim().split(",");
        db = myDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The main table is marked merged with sf_zt "T" and points at itself. Each merged table
        // below gets sf_zt "F" and points at the main table. This is the zt_bh link that getybct
        // reads, and hb_zt "T" keeps both out of getctbdata's candidates.
        values.put("hb_zt","T");
        values.put("sf_zt","T");
        values.put("zt_bh",ctbh);
        db.update("ctb", values, "ct_bh = ?",new String[]{ctbh});
        for (int i = 0; i < hbtw.length; i++) {
            // values is reused, so it is cleared before each row's fields are put.
            values.clear();
            values.put("hb_zt","T");
            values.put("sf_zt","F");
            values.put("zt_bh",ctbh);
            db.update("ctb", values, "ct_bh = ?",new String[]{hbtw[i]});
        }
        db.close();
    }

    /**
     * 功能：socket操作错误显示
     */
    private String getsockErr(String mid){
        // Maps the server's numeric error code, as a string, to a message. Any other value,
        // including "" from a failed connection, gives the unknown-error text.
        String reStr="";
        switch (mid){
            case "1":
                reStr="设备未登记";
                break;
            case "2":
                reStr="设备未授权";
                break;
            case "3":
                reStr="操作员未登记";
                break;
            case "4":
                reStr="禁止无线终端并台";
                break;
            case "5":
                reStr="主台位不能为空";
                break;
            case "6":
                reStr="并入台位不能为空";
                break;
            case "7":
                reStr="有并入台位不存在";
                break;
            case "8":
                reStr="有并入台位正在锁定状态";
                break;
            case "9":
                reStr="有并入台位已经并入到其它主台";
                break;
            case "10":
                reStr="有并入台位尚未开台";
                break;
            case "11":
                reStr="主台不存在";
                break;
            case "12":
                reStr="主台正在被操作";
                break;
            case "13":
                reStr="主台已经合并到其它台位";
                break;
            case "14":
                reStr="主台位尚未开台";
                break;
            default:
                reStr="未知错误";
                break;
        }
        return reStr;
    }

    /**
     * socket处理
     */
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... args) {
            // The full message built by bkbd is the only argument.
            String message = args[0];
            String errm = "";
            try (Socket socket = new Socket()) {
                // A port setting that is not a number throws NumberFormatException, caught below,
                // so the task returns "".
                int  port = Integer.parseInt(port_num);
                // The connect attempt gives up after 5000 ms and a reply after 30000 ms, and both
                // drop into the IOException branch, which returns "".
                socket.connect(new InetSocketAddress(ip_num, port), 5000);
                socket.setSoTimeout(30000);
                // Both directions use gb2312 so the Chinese table names survive. Autoflush makes
                // println send at once.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                // "end|0" is appended to every message sent, after bkbd's trailing '|'.
                out.println(message+"end|0");
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));
                // Only the first reply line is read.
                String response = in.readLine();
                if (response == null || response.isEmpty()){
                    errm = "";
                }else{
                    replyFields = response.split("\\|");
                    // A first field of exactly "T" is the only success case.
                    if(replyFields[0].equals("T")) {
                        errm="T";
                    }else {
                        // A failure reply is split on '|'. Field 0 is anything but "T", and field
                        // 2 holds the numeric error code shown by getsockErr ("" if it is missing).
                        errm=replyFields.length > 2 ? replyFields[2] : "";
                    }
                }
                // The try-with-resources block closes the socket again on exit, including on the
                // exception paths.
                out.close();
                in.close();
                socket.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            // Stays "" if any exception was caught, which onPostExecute treats as a failure.
            return errm;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared on the UI thread whatever the result, so the user can retry after a failure.
            soketzt = false;
            String rmsg="";
            if (result.equals("T")){
                // The local rows are updated only after the server confirms the merge, then
                // CloseMy reports "T".
                UPTateData();
                //显示客户端发送的信息
                Toast.makeText(BkbtActivity.this,"并台已成功发送!", Toast.LENGTH_SHORT).show();
                CloseMy("T");
            }else{
                // Failure toasts show the raw code, then the text getsockErr gives for it.
                rmsg=getsockErr(result);
                Toast.makeText(BkbtActivity.this,result+"并台失败！原因:"+rmsg, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
