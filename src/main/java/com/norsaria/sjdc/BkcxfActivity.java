/*
 * Shows the items already consumed at one dining table, fetched from a server over a plain TCP
 * socket. onCreate reads the table and operator values from the launching Intent's extras, binds
 * the list adapter to datas and then calls getcxfsp once. getcxfsp builds a pipe-separated request
 * and hands it to SocketClientTask, whose doInBackground sends it, reads one reply line and keeps
 * the payload in msptstr. onPostExecute then parses that payload into datas through setcxfsp,
 * writes the totals and refreshes the list, or shows an error toast. The close button ends the
 * activity with result code 107.
 */
package com.norsaria.sjdc;

import adapter.CxfListviewAdapter;
import adapter.CxfListviewBean;
import adapter.Dataconn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import sqlite.MyDBOpenHelper;

public class BkcxfActivity extends AppCompatActivity implements View.OnClickListener{

    private ListView gridView;
    private CxfListviewAdapter cxfListviewAdapter;
    private int REQUEST_CODE = 1;
    private int UPDATE_CODE = 107;
    // 数据库工具对象
    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;
    private Dataconn dataconn = new Dataconn();
    private List<CxfListviewBean> datas = new ArrayList<CxfListviewBean>();
    // 初始值
    private Double xfje = 0.00, xfsl = 0.00;

    private String czy_Id = "";
    private String madid = "";
    private String ctbh = "";
    private String ctmc = "";
    private int bkrs = 0;

    private String brct = "";

    //连接配置==================================================
    private String port_num ;
    private String ip_num ;
    private String[] replyFields;

    // 消费数量，消费金额
    private TextView cxf_xfsl, cxf_xfje;
    // 退出菜单
    private TextView cxf_close_menu;
    // 加载上下文件
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkcxf);

        Bundle bundle = this.getIntent().getExtras();
        if(bundle != null){
            czy_Id = bundle.getString("czyId");
            madid = bundle.getString("madid");

            ctbh = bundle.getString("ctbh");
            ctmc = bundle.getString("ctmc");
            bkrs = bundle.getInt("bkrs");
            brct = bundle.getString("brct");
        }


        myDBHelper = dataconn.getMyDBHelper(this);
        cxf_xfsl = findViewById(R.id.cxf_xfsl);
        cxf_xfje = findViewById(R.id.cxf_xfje);

        TextView cxf_ctbh = findViewById(R.id.cxf_ctbh);
        TextView cxf_ctmc = findViewById(R.id.cxf_ctmc);
        TextView cxf_bkrs = findViewById(R.id.cxf_bkrs);

        cxf_close_menu =  findViewById(R.id.cxf_close_menu);
        cxf_close_menu.setOnClickListener(this);

        // The header shows ctbh and brct joined with no separator, e.g. "A01" and "-2" give
        // "A01-2".
        cxf_ctbh.setText(ctbh + brct);
        cxf_ctmc.setText(ctmc);
        // bkrs is an int, so it is joined with "" to get a String; passing the int alone would
        // make setText treat it as a resource id.
        cxf_bkrs.setText(bkrs+"");

        gridView = (ListView)findViewById(R.id.cxf_listview);
        cxfListviewAdapter = new CxfListviewAdapter(this,datas);
        gridView.setAdapter(cxfListviewAdapter);

        getcxfsp();
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cxf_close_menu:
                // "F" goes back in the "value" extra; this screen sends no other value.
                CloseMy("F");
                break;

        }

    }

    //返回=====================================================================
    public void CloseMy(String mAcValue) {
        // Returns result code 107 (UPDATE_CODE) with the close value and the table number under
        // "mtwbh", then finishes.
        Intent intent = new Intent();
        intent.putExtra("value", mAcValue);
        intent.putExtra("mtwbh", ctbh);
        setResult(UPDATE_CODE, intent);
        finish();
    }

    //查看台单消费商品==========================================================
    public void getcxfsp(){
        // Server port, server address and device credentials come from the "norsaria" preferences;
        // port and address have built-in defaults, while device number and password fall back to
        // "".
        SharedPreferences sharedPreferences = getSharedPreferences("norsaria",  Context.MODE_PRIVATE);
        port_num = sharedPreferences.getString("portNum","6688");
        ip_num = sharedPreferences.getString("ipNum","192.168.0.99");
        String devNum = sharedPreferences.getString("devNum","");
        String passNum = sharedPreferences.getString("passNum","");
        // Request fields in order: a leading "0", the command "CXF", device number, madid,
        // password, operator id, table number, table name, guest count, brct and a fixed guest
        // type, each followed by "|"; SocketClientTask appends the terminator.
        String mtdspStr = "0|CXF|"+devNum+"|"+madid+"|"+passNum
                +"|"+czy_Id+"|"+ctbh+"|"+ctmc+"|"+bkrs+"|"+brct
                +"|"+"普通宾客"+"|";
        new SocketClientTask().execute(mtdspStr);
    }


    //解析返回值====================================================================
    private String getsoketsp(String mCpxxStr) {
        // Keeps the text between the first "{" and the next "}", e.g. "T|0|{a^b|c^d}" gives
        // "a^b|c^d", which is the record list setcxfsp parses.
        return mCpxxStr.split("\\{")[1].split("\\}", -1)[0];
    }

    /**
     * Records are separated by "|" and fields by "^". Each record needs at least 15 fields, and
     * fields 4 to 8 must parse as doubles. This runs in onPostExecute, on the UI thread, where the
     * adapter is told about the change. The totals are added to, not reset, and only the single
     * request from onCreate fills them.
     */
    private void setcxfsp(String mCpxxStr){
        String[] mSssp = mCpxxStr.split("\\|");
        // The list is emptied even when the payload is empty, so an empty reply shows no rows.
        datas.clear();
        // "".split gives one empty element, so without this check an empty payload would be parsed
        // as one record.
        if(!mCpxxStr.equals("")){
            for (int i = 0; i < mSssp.length; i++) {
                CxfListviewBean cxfListviewBean = new CxfListviewBean();
                String[] mspx = mSssp[i].split("\\^");
                cxfListviewBean.setmCtbh(mspx[0]);
                cxfListviewBean.setmSpbh(mspx[1]);
                cxfListviewBean.setmSpmc(mspx[2]);
                cxfListviewBean.setmSpdw(mspx[3]);
                cxfListviewBean.setmSpdj(Double.parseDouble(mspx[4]));
                cxfListviewBean.setmXfsl(Double.parseDouble(mspx[5]));
                cxfListviewBean.setmDzbl(Double.parseDouble(mspx[6]));
                cxfListviewBean.setmXfje(Double.parseDouble(mspx[7]));
                cxfListviewBean.setmYhje(Double.parseDouble(mspx[8]));
                cxfListviewBean.setmZhsp(mspx[9]);
                cxfListviewBean.setmTcnr(mspx[10]);
                cxfListviewBean.setmTcbh(mspx[11]);
                cxfListviewBean.setmTcmc(mspx[12]);
                cxfListviewBean.setmDcid(mspx[13]);
                cxfListviewBean.setmTcdcid(mspx[14]);

                // Only rows whose field 10 (stored as mTcnr) is "F" add to the item quantity,
                // while every row adds to the amount; BkddActivity's local totals use the same
                // tc_nr='F' filter.
                if (mspx[10].equals("F")) {
                    xfsl += Double.parseDouble(mspx[5]);
                }
                xfje += Double.parseDouble(mspx[7]);

                datas.add(cxfListviewBean);
            }
        }
    }
    //异常提示=================================================================
    private String getsockErr(String mErrId){
        // Codes "1" to "3" have their own messages; any other value, including the "" returned
        // when the connection fails, gives the generic message.
        String mErrStr = "未知错误";
        switch (mErrId) {
            case "1": mErrStr = "设备未登记";break;
            case "2": mErrStr = "设备未授权";break;
            case "3": mErrStr = "操作员未登记";break;
        }
        return mErrStr;
    }
    //后台异步线程调用===========================================================
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        /**
         * Record payload of a successful reply; set only on the "T" path and read in
         * onPostExecute, which runs after doInBackground returns.
         */
        private String msptstr;

        @Override
        protected String doInBackground(String... params) {
            String mRusult = "";
            String request = params[0];
            // Parsing port_num throws NumberFormatException for a non-numeric port, which the last
            // catch handles; try-with-resources closes the socket on every path.
            try (Socket socket = new Socket()) {
                //打开通信   服务器IP   服务器端口
                int port = Integer.parseInt(port_num);
                // The connect timeout is 5000 ms and the read timeout 30000 ms, so readLine waits
                // until the server answers or closes, or the time is up.
                socket.connect(new InetSocketAddress(ip_num, port), 5000);
                socket.setSoTimeout(30000);
                //发送数据
                //得到输出流，向服务器写内容
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                // The request ends with "end|0" plus the newline from println.
                out.println(request+"end|0");
                //接收返回值
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),"gb2312"));
                //读取
                String fanhui = in.readLine();
                // Only the first reply line is read; a null line (server closed) or an empty one
                // leaves the result as "".
                if (fanhui != null && !fanhui.isEmpty()) {
                    replyFields = fanhui.split("\\|");
                    // "T" in the first field means success. Otherwise field 2 is returned, or ""
                    // when the reply has fewer than three fields.
                    if (replyFields[0].equals("T")) {
                        msptstr = getsoketsp(fanhui);
                        mRusult = "T";
                    } else {
                        mRusult = replyFields.length > 2 ? replyFields[2] : "";
                    }
                }
                //关流
                out.close();
                in.close();
                socket.close();
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }catch (UnknownHostException e) {
                e.printStackTrace();
            }catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            // Stays "" when the connection fails or the reply is empty.
            return mRusult;
        }

        //接收到返回值后在主线程重绘控件,在doBackground之后被调用
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result.equals("T")) {
                setcxfsp(msptstr);
                // "#.######" drops trailing zeros and keeps up to six decimals, e.g. 3.0 shows as
                // "3" and 12.5 as "12.5".
                DecimalFormat df = new DecimalFormat("#.######");
                String fxsl= df.format(xfsl);
                cxf_xfsl.setText("共"+fxsl+"件商品,合计:");
                String fxfje= df.format(xfje);
                cxf_xfje.setText("￥"+fxfje);
                // Needed because setcxfsp changes datas without telling the adapter.
                cxfListviewAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(BkcxfActivity.this, "查询消费失败，原因："+getsockErr(result), Toast.LENGTH_SHORT).show();
            }
        }
    }
    //================================================================================
}
