/*
 * Lets the user move a seated party from the table in ctbh to another table picked from a
 * three-column grid, then mirrors the move in the local SQLite tables. onCreate reads the old
 * table's details from the intent extras and fills the grid from ctb rows whose ct_zt is '可用' or
 * '预订'. Tapping a cell puts its ct_bh into bkht_xtw_txt and remembers its ct_mc. Confirming the
 * dialog calls bkht, which builds one pipe-delimited HT request and sends it on SocketClientTask.
 * Only when the reply starts with 'T' does onPostExecute run UPTateData and close with result 'T';
 * otherwise it shows the mapped error text and stays open.
 */
package com.norsaria.sjdc;

import adapter.Dataconn;
import adapter.GridBean;
import adapter.RecyclerviewCtbAdapter;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AlertDialog;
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

public class BkhtActivity extends AppCompatActivity implements View.OnClickListener {

    private int REQUEST_CODE = 1;
    /**
     * Result code CloseMy passes to setResult; the caller learns whether the move happened from
     * the 'value' extra ('T' or 'F'), not from this code.
     */
    private int UPDATE_CODE = 107;

    private Dataconn dataconn = new Dataconn();
    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;
    private Button bkht_add_button;

    private TextView bkht_close_menu;
    private TextView bkht_xtw_txt;
    private Context mContext;

    private RecyclerView gridView;
    private RecyclerviewCtbAdapter gridViewAdapter;

    /**
     * getctbdata clears and refills this same list before notifying the adapter, and the
     * item-click handler indexes into it by adapter position.
     */
    private List<GridBean> datas = new ArrayList<>();
    private int mposition = -1;
    /**
     * Cell colour strings; getctbdata uses index 0 for '可用' rows and index 2 for '预订' rows.
     */
    private String[] res = {"#2d653e", "#cd3232", "#2f99ca","#fd9b01","#969797","#9a00fe"};

    /**
     * Last reply split on '|', written on the background thread inside doInBackground.
     */
    private String[] replyFields;
    private String czy_Id = "";
    private String madid = "";
    private String port_num;
    private String ip_num;
    private String ctbh = "";
    private String ctmc = "";
    /**
     * Guest count of the old table from the 'bkrs' extra; it is sent in the request and copied
     * onto the new ctb row and the re-keyed xfzd rows.
     */
    private int bkrs =0 ;
    /**
     * ct_mc of the grid cell last tapped, written into xfzd when the move succeeds.
     */
    private String mctmc="";
    private int mbkrs = 0;

    /**
     * True while a request is in flight so bkht refuses a second send; onPostExecute clears it
     * whatever the result.
     */
    private Boolean soketzt = false;

    /**
     * Status given to the old table after a move; it starts as '占用' and is replaced by field 3 of
     * a successful reply before UPTateData reads it.
     */
    private String Tem_ctzt="占用";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkht);

        Bundle bundle = this.getIntent().getExtras();


        // Without extras every field keeps its default (empty strings, bkrs 0); a missing key
        // makes getString return null over the default.
        if (bundle != null) {
            czy_Id = bundle.getString("czyId");
            madid = bundle.getString("madid");
            ctbh = bundle.getString("ctbh");
            ctmc = bundle.getString("ctmc");
            bkrs = bundle.getInt("bkrs");
        }
        myDBHelper = dataconn.getMyDBHelper(this);
        bkht_add_button = findViewById(R.id.bkht_add_button);
        bkht_close_menu = findViewById(R.id.bkht_close_menu);

        bkht_close_menu.setOnClickListener(this);
        bkht_add_button.setOnClickListener(this);

        TextView bkht_twbh_txt=findViewById(R.id.bkht_twbh_txt);
        TextView bkht_twmc_txt=findViewById(R.id.bkht_twmc_txt);
        bkht_xtw_txt=findViewById(R.id.bkht_xtw_txt);
        bkht_twbh_txt.setText(ctbh);
        bkht_twmc_txt.setText(ctmc);
        // Empty means no new table chosen yet; bkht checks for that before sending.
        bkht_xtw_txt.setText("");

        gridView=findViewById(R.id.gridview);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this,3,GridLayoutManager.VERTICAL,false);
        gridView.setLayoutManager(gridLayoutManager);
        gridViewAdapter=new RecyclerviewCtbAdapter(BkhtActivity.this,datas);
        gridView.setAdapter(gridViewAdapter);
        // Called after the adapter is attached so the notifyDataSetChanged inside reaches it.
        getctbdata();

        gridViewAdapter.setOnItemClickLitener(new RecyclerviewCtbAdapter.OnItemClickLitener() {
            @Override
            public Void onItemClick(View view, int position) {
                // Selecting a cell only records its number and name; nothing is sent until the add
                // button's dialog is confirmed.
                String mval=datas.get(position).getmCtbh();
                bkht_xtw_txt.setText(mval);
                mctmc=datas.get(position).getmCtmc();
                return null;
            }

        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bkht_close_menu:
                CloseMy("F");
                break;

            case R.id.bkht_add_button:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Only the positive button calls bkht, which still validates, so confirming with
                // no cell selected just shows a toast.
                builder.setMessage("确定 " + ctbh + "号台换到" + bkht_xtw_txt.getText().toString().trim() + "号台吗？").setTitle("提示").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        bkht();
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                break;

        }
    }

    /**
     * Returns 'value' (the flag passed in) and 'mtwbh' set to the old table number ctbh, then
     * finishes the activity.
     */
    public void CloseMy(String mAcValue) {
        Intent intent = new Intent();
        intent.putExtra("value", mAcValue);
        intent.putExtra("mtwbh", ctbh);
        setResult(UPDATE_CODE, intent);
        finish();
    }

    /**
     * Checks in order: a target must be chosen, then no request may already be running.
     */
    public void bkht() {
        String str_ctbh = bkht_xtw_txt.getText().toString().trim();
        if (str_ctbh.equals("")) {
            Toast.makeText(this, "选择新台位!", Toast.LENGTH_SHORT).show();
        } else if (soketzt) {
            Toast.makeText(this, "请不要重复点击!", Toast.LENGTH_SHORT).show();
        } else {
            // Host, port, device number and password come from shared preferences; device and
            // password default to empty strings.
            SharedPreferences setPreferences = getSharedPreferences("norsaria", MODE_PRIVATE);
            port_num = setPreferences.getString("portNum", "6688");
            ip_num = setPreferences.getString("ipNum", "192.168.0.99");
            String dev_num = setPreferences.getString("devNum", "");
            String passnum = setPreferences.getString("passNum", "");

            // Fields in order: 0, HT, device, madid, password, operator, old number, old name,
            // guest count, new number, each followed by '|'; doInBackground appends 'end|0'. For
            // old table A1 with 4 guests moved to B2 the message ends '|A1|<ctmc>|4|B2|end|0'.
            String sendstr = "0|HT|" + dev_num + "|" + madid + "|" + passnum + "|" + czy_Id + "|" + ctbh + "|" + ctmc + "|" + bkrs +"|" + str_ctbh + "|";
            // Set before execute so a tap arriving while the task runs is rejected.
            soketzt = true;
            SocketClientTask sockettask = new SocketClientTask();
            sockettask.execute(sendstr);
        }
    }

    /**
     * Rebuilds datas from every ctb row whose ct_zt is '可用' or '预订', one GridBean per row, copying
     * the display and status columns.
     */
    private void getctbdata(){
        datas.clear();
        Cursor cursor = dataconn.getMyQuery("ctb", null, "ct_zt='可用' or ct_zt='预订'", null, null, null, null);
        // With no matching rows the list stays empty and notifyDataSetChanged is not called.
        if (cursor.moveToFirst()) {
            do {
                GridBean gridBean = new GridBean();
                String mct_bh = cursor.getString( cursor.getColumnIndex("ct_bh"));
                String mct_mc = cursor.getString( cursor.getColumnIndex("ct_mc"));
                String mct_qy = cursor.getString( cursor.getColumnIndex("ct_qy"));
                String mct_zt = cursor.getString(cursor.getColumnIndex("ct_zt"));
                String myj_sd = cursor.getString(cursor.getColumnIndex("yj_sd"));
                int mct_zw = cursor.getInt(cursor.getColumnIndex("ct_zw"));
                int mbk_rs = cursor.getInt(cursor.getColumnIndex("bk_rs"));
                String mhb_zt = cursor.getString(cursor.getColumnIndex("hb_zt"));
                String msf_zt = cursor.getString(cursor.getColumnIndex("sf_zt"));
                String mzt_bh = cursor.getString(cursor.getColumnIndex("zt_bh"));
                gridBean.setmCtbh(mct_bh);
                gridBean.setmCtmc(mct_mc);
                gridBean.setmCtqy(mct_qy);
                gridBean.setmCtzt(mct_zt);
                gridBean.setmCtzw(mct_zw);
                gridBean.setmBkrs(mbk_rs);
                // The query returns only these two statuses, so one branch always sets the colour
                // and badge text.
                if(mct_zt.equals("可用")){
                    gridBean.setResId(res[0]);
                    gridBean.setmCtztbs("空");
                }else if(mct_zt.equals("预订")){
                    gridBean.setResId(res[2]);
                    gridBean.setmCtztbs("订");
                }
                gridBean.setmYjsd(myj_sd);
                gridBean.setmHbzt(mhb_zt);
                gridBean.setmSfzt(msf_zt);
                gridBean.setmZtbh(mzt_bh);
                datas.add(gridBean);
            } while (cursor.moveToNext());
            gridViewAdapter.notifyDataSetChanged();
        }
        cursor.close();
    }

    // 数据库操作
    private void UPTateData() {

        // Reads the new table number again from the text view, the same value bkht sent.
        String mbc_ctbh=bkht_xtw_txt.getText().toString().trim();

        // All four updates run on one writable connection in this order: old ctb row, new ctb row,
        // then xfzd and xfsp rows keyed by the old number.
        db = myDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // 旧台
        values.clear();
        // Old table takes the status the server returned, guest count 0 and cleared hb_zt, sf_zt
        // and zt_bh.
        values.put("ct_zt", Tem_ctzt);
        values.put("bk_rs", 0);
        values.put("hb_zt", "F");
        values.put("sf_zt", "F");
        values.put("zt_bh", "");
        db.update("ctb", values, "ct_bh = ?", new String[]{ctbh});
        // 新台
        values.clear();
        // New table becomes '占用' with the carried guest count.
        values.put("ct_zt", "占用");
        values.put("bk_rs", bkrs);
        values.put("hb_zt", "F");
        values.put("sf_zt", "F");
        values.put("zt_bh", "");
        db.update("ctb", values, "ct_bh = ?", new String[]{mbc_ctbh});

        values.clear();
        // Re-keys xfzd rows from the old ct_bh to the new one with the new name and guest count;
        // xfsp rows below only get the new ct_bh.
        values.put("ct_bh", mbc_ctbh);
        values.put("ct_mc", mctmc);
        values.put("bk_rs", bkrs);
        db.update("xfzd", values, "ct_bh = ?", new String[]{ctbh});

        values.clear();
        values.put("ct_bh", mbc_ctbh);
        db.update("xfsp", values, "ct_bh = ?", new String[]{ctbh});


        db.close();
    }

    // 服务器连接线程
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String message = strings[0];
            String result = "";
            // try-with-resources closes the socket even when connect or read throws; connect waits
            // up to 5 s and each read up to 30 s.
            try (Socket socket = new Socket()) {
                int port = Integer.parseInt(port_num);
                socket.connect(new InetSocketAddress(ip_num, port), 5000); // 设置超时时间为5秒
                socket.setSoTimeout(30000);

                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                out.println(message + "end|0");
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));
                // Only the first reply line is read.
                String response = in.readLine();
                // A null or empty reply leaves result empty, which onPostExecute treats as failure
                // and maps to '未知错误'.
                if(response!=null && !response.isEmpty()){
                    replyFields = response.split("\\|");
                    // On success field 0 is 'T' and field 3 carries the old table's new status; on
                    // failure field 2 carries the error code, or result stays empty when there are
                    // fewer than three fields.
                    if (replyFields[0].equals("T")){
                        Tem_ctzt=replyFields[3];
                        result = "T";
                    }else{
                        result = replyFields.length > 2 ? replyFields[2] : "";
                    }
                }

                out.close();
                in.close();
                socket.close();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Cleared before branching so the user can retry after a failure.
            soketzt = false;
            if (result.equals("T")) {
                // Local tables change only after the server confirmed the move.
                UPTateData();
                Toast.makeText(BkhtActivity.this, "换台已成功发送!", Toast.LENGTH_SHORT).show();
                CloseMy("T");
            } else {
                String errdz = getsockErr(result);
                // The raw code is shown before the text, e.g. '8换台失败！原因:新台位占用或停用'.
                Toast.makeText(BkhtActivity.this, result + "换台失败！原因:" + errdz, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Maps HT reply codes to messages; an empty or unlisted code gives '未知错误'.
     */
    private String getsockErr(String str) {
        String sockErr;
        switch (str) {
            case "1":
                sockErr = "设备未登记";
                break;
            case "2":
                sockErr = "设备未授权";
                break;
            case "3":
                sockErr = "操作员未登记";
                break;
            case "4":
                sockErr = "禁止无线终端换台";
                break;
            case "5":
                sockErr = "新位和旧台位相同";
                break;
            case "6":
                sockErr = "新台位不存在";
                break;
            case "7":
                sockErr = "新台位为锁定状态";
                break;
            case "8":
                sockErr = "新台位占用或停用";
                break;
            case "9":
                sockErr = "旧台位不存在";
                break;
            case "10":
                sockErr = "旧台位为锁定状态";
                break;
            case "11":
                sockErr = "旧台位为合并状态";
                break;
            case "12":
                sockErr = "旧台位尚未开台";
                break;
            default:
                sockErr = "未知错误";
        }
        return sockErr;
    }

}
