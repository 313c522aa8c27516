/*
 * Loads the current order of one table from a server over a raw socket, shows its items and
 * totals, lets the operator attach a member and choose a payment method, then sends a checkout
 * request. onCreate reads the table and operator data from the launching Intent and calls
 * getcxfsp. getchy, getcxfsp and getbkmd each build a pipe-separated request from saved
 * preferences and current fields, and hand it to a new SocketClientTask. That task does the
 * network work off the UI thread and routes the reply by request type in onPostExecute. A
 * successful member lookup reloads the items under that member's number. A successful checkout
 * resets the table's rows in the local SQLite database and finishes with a result for the caller.
 */
package com.norsaria.sjdc;

import adapter.CxfListviewAdapter;
import adapter.CxfListviewBean;
import adapter.Dataconn;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import sqlite.MyDBOpenHelper;

public class BkmdActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView bkmd_ct_text, bkmd_bk_text, bkmd_rs_text, bkmd_jf_text, bkmd_ye_text, bkmd_skje_text,
            bkmd_xfsl, bkmd_xfje, bkmd_zqje_text, bkmd_yhje_text, bkmd_ysje_text, bkmd_ssje_text,
            bkmd_ysyj_text, bkmd_yfje_text, bkmd_skje_text_dialog,skfs_closeButton,bkmd_close_menu;
    private Button bkmd_xhy_button, bkmd_add_button, gethycx_button,bkmd_qd_button;
    private ImageView hycx_closeButton;
    private int REQUEST_CODE = 1;
    private int UPDATE_CODE = 107;
    private Dialog hycx_dialog,skfs_dialog;
    private String ip_num;
    private String port_num;
    private EditText Emp_bh_EditText;
    private Dataconn dataconn = new Dataconn();
    private String[] replyFields;
    private ListView gridView;
    private List<CxfListviewBean> datas = new ArrayList<>();
    private CxfListviewAdapter cxfListviewAdapter;
    /**
     * Filled from the launching Intent's extras; ctbh, ctmc and bkrs are sent in the item request,
     * and ctbh together with brct names the table rows reset after checkout.
     */
    private String czy_Id = "", madid = "", ctbh = "", ctmc = "", brct = "";
    private int  bkrs = 0, poid = 0;
    /**
     * hybh starts as a fixed default member number and is sent in item and checkout requests until
     * sethyxx replaces it with a number returned by the server.
     */
    private String hybh = "普通宾客", hyxm = "普通宾客", lxdh = "", klx = "", hylx = "";
    /**
     * knye stays 0.0 until a member lookup succeeds, so before that the card-balance check in
     * getbkmd refuses any positive amount; skje is the amount due taken from the item summary.
     */
    private Double dqjf = 0.0, ljxf = 0.0, knye = 0.0, xfje = 0.0, xfsl = 0.0, skje = 0.0;
    //数据库相关
    private SQLiteDatabase db;
    private MyDBOpenHelper myDBHelper;
    /**
     * Payment method text and scanned payment code; SMid "0" means no code has been scanned yet,
     * which getbkmd treats as missing when the scan method is chosen.
     */
    private String skfs = "现金",SMid="0";
    private RadioGroup radioGroup;
    /**
     * Prints at most six decimals and drops trailing zeros, e.g. 12.50 shows as "12.5" and 3.0 as
     * "3".
     */
    DecimalFormat df = new DecimalFormat("#.######");
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkmd);
        // With no extras every table field keeps its empty or zero default, and those values are
        // still sent in the first item request.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            czy_Id = bundle.getString("czyId");
            madid = bundle.getString("madid");
            ctbh = bundle.getString("ctbh");
            ctmc = bundle.getString("ctmc");
            bkrs = bundle.getInt("bkrs");
            brct = bundle.getString("brct");
        }
        //开始创建数据库
        myDBHelper = dataconn.getMyDBHelper(this);

        bkmd_ct_text = (TextView) findViewById(R.id.bkmd_ct_text);
        bkmd_bk_text = (TextView) findViewById(R.id.bkmd_bk_text);
        bkmd_rs_text = (TextView) findViewById(R.id.bkmd_rs_text);
        bkmd_jf_text = (TextView) findViewById(R.id.bkmd_jf_text);
        bkmd_ye_text = (TextView) findViewById(R.id.bkmd_ye_text);
        bkmd_xfsl = (TextView) findViewById(R.id.bkmd_xfsl);
        bkmd_xfje = (TextView) findViewById(R.id.bkmd_xfje);
        //消费汇总
        bkmd_zqje_text = (TextView) findViewById(R.id.bkmd_zqje_text);
        bkmd_yhje_text = (TextView) findViewById(R.id.bkmd_yhje_text);
        bkmd_ysje_text = (TextView) findViewById(R.id.bkmd_ysje_text);
        bkmd_ssje_text = (TextView) findViewById(R.id.bkmd_ssje_text);
        bkmd_ysyj_text = (TextView) findViewById(R.id.bkmd_ysyj_text);
        bkmd_yfje_text = (TextView) findViewById(R.id.bkmd_yfje_text);
        bkmd_skje_text = (TextView) findViewById(R.id.bkmd_skje_text);

        bkmd_xhy_button = (Button) findViewById(R.id.bkmd_xhy_button);
        bkmd_xhy_button.setOnClickListener(this);
        bkmd_add_button = (Button) findViewById(R.id.bkmd_add_button);
        bkmd_add_button.setOnClickListener(this);
        bkmd_close_menu=(TextView)findViewById(R.id.bkmd_close_menu);
        bkmd_close_menu.setOnClickListener(this);
        //绑定数据
        bkmd_ct_text.setText(ctbh + brct);
        bkmd_bk_text.setText(hyxm);
        bkmd_rs_text.setText(bkrs + "");
        bkmd_jf_text.setText(df.format(dqjf));
        bkmd_ye_text.setText(df.format(knye));
        bkmd_xfsl.setText("共" + df.format(xfsl) + "件商品，合计:");
        bkmd_xfje.setText("￥" + df.format(xfje));

        //查询会员相关
        hycx_dialog = new Dialog(this);
        hycx_dialog.setContentView(R.layout.hycx_dialog);
        //Dialog中的控件
        hycx_closeButton = (ImageView) hycx_dialog.findViewById(R.id.login_closeButton);
        hycx_closeButton.setOnClickListener(this);
        gethycx_button = (Button) hycx_dialog.findViewById(R.id.gethycx_button);
        gethycx_button.setOnClickListener(this);
        Emp_bh_EditText = (EditText) hycx_dialog.findViewById(R.id.Emp_bh_EditText);

        //收款方式
        skfs_dialog = new Dialog(this);
        skfs_dialog.setContentView(R.layout.bkmd_skfs_dialog);
        skfs_closeButton = (TextView) skfs_dialog.findViewById(R.id.skfs_closeButton);
        skfs_closeButton.setOnClickListener(this);
        radioGroup = (RadioGroup) skfs_dialog.findViewById(R.id.RadioGroupSKFS);
        bkmd_skje_text_dialog = (TextView) skfs_dialog.findViewById(R.id.bkmd_skje_text_dialog);
        bkmd_qd_button = (Button) skfs_dialog.findViewById(R.id.bkmd_qd_button);
        bkmd_qd_button.setOnClickListener(this);

        gridView = (ListView) this.findViewById(R.id.bkmd_listview);
        cxfListviewAdapter = new CxfListviewAdapter(this, datas);
        gridView.setAdapter(cxfListviewAdapter);
        // First item load; its reply fills the list and sets skje, which the payment dialog later
        // displays.
        getcxfsp();
        //选择收款方式
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Every case resets SMid to "0", so a code scanned for an earlier choice is not
                // reused after switching; only the case that calls scan() can set a new code, via
                // onActivityResult.
                switch(checkedId){
                    case R.id.radioButton_xj:
                        skfs="现金";
                        SMid="0";
                        break;
                    case R.id.radioButton_cck:
                        skfs="存储卡";
                        SMid="0";
                        break;
                    case R.id.radioButton_sm:
                        skfs="扫码";
                        SMid="0";
                        scan();
                        break;
                }
            }
        });

    }
    //单击事件监听
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bkmd_close_menu:
                CloseMy("F");
                break;
                //打开查询会员界面
            case R.id.bkmd_xhy_button:
                opnhycxdialog();
                break;
            case R.id.gethycx_button:
                getchy();
                break;
            case R.id.login_closeButton:
                hycx_dialog.dismiss();
                break;
            case R.id.skfs_closeButton:
                skfs_dialog.dismiss();
                break;
            case R.id.bkmd_add_button:
                // Shows skje through Double's default text, so 35 appears as "￥35.0" rather than
                // in the df format used elsewhere.
                bkmd_skje_text_dialog.setText("￥" + skje);
                opnskfsdialog();
                break;
            case R.id.bkmd_qd_button:
                // Checkout runs only from the payment dialog's confirm button, after the payment
                // method has been set through the radio group.
                getbkmd();
                break;
            default:
                break;
        }
    }
    //返回
    public void CloseMy(String mAcValue) {
        // Returns result code UPDATE_CODE with "value" set to "T" after a successful checkout or
        // "F" when closed from the menu, plus the table number under "mtwbh".
        Intent it = new Intent();
        it.putExtra("value", mAcValue            );
        it.putExtra("mtwbh", ctbh);
        this.setResult(UPDATE_CODE, it);
        this.finish();
    }


    //获取会员信息
    public void getchy() {
        String hy_bh;
        hy_bh = Emp_bh_EditText.getText().toString().trim();
        // A blank or all-space entry sends nothing; trim also strips spaces the server would
        // otherwise receive.
        if (!hy_bh.equals("")) {
            SharedPreferences settings = getSharedPreferences("norsaria", MODE_PRIVATE);
            port_num = settings.getString("portNum", "6688");
            ip_num = settings.getString("ipNum", "192.168.0.99");
            String xdevNum = settings.getString("devNum", "");
            String passNum = settings.getString("passNum", "");
            // Requests are pipe-joined fields ending in a trailing pipe, e.g.
            // "0|CHY|dev|mad|pass|op|1380|"; the task then appends "end|0" before sending.
            String info = "0|CHY|" + xdevNum + "|" + madid + "|" + passNum + "|" + czy_Id + "|" + hy_bh + "|";
            new SocketClientTask().execute(info, "CHY");
        } else {
            Toast.makeText(this, "请输入会员卡号或手机号码！", Toast.LENGTH_SHORT).show();
        }
    }

    //打开查询会员弹窗
    private void opnhycxdialog() {
        // Clears the last searched number each time so the dialog always opens empty.
        Emp_bh_EditText.setText("");
        // Widens the dialog to the full screen width; the height follows its content.
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = LinearLayout.LayoutParams.WRAP_CONTENT;
        hycx_dialog.getWindow().setLayout(w, h);
        hycx_dialog.show();
    }

    //打开收款方式弹窗
    private void opnskfsdialog() {
        int w = getResources().getDisplayMetrics().widthPixels;
        int h = LinearLayout.LayoutParams.WRAP_CONTENT;
        skfs_dialog.getWindow().setLayout(w, h);
        skfs_dialog.show();
    }

    //获得车消费商品
    public void getcxfsp() {
        SharedPreferences settings = getSharedPreferences("norsaria", MODE_PRIVATE);
        port_num = settings.getString("portNum", "6688");
        ip_num = settings.getString("ipNum", "192.168.0.99");
        String xdevNum = settings.getString("devNum", "");
        String passNum = settings.getString("passNum", "");
        // Sends hybh, so after a member lookup the server returns the items priced for that
        // member.
        String info = "0|MDCXF|" + xdevNum + "|" + madid + "|" + passNum + "|" + czy_Id +
                "|" + ctbh + "|" + ctmc + "|" + bkrs + "|" + hybh + "|";
        new SocketClientTask().execute(info, "MDCXF");
    }

    //结账
    public void getbkmd(){
        // The scan method needs a code stored by onActivityResult; a cancelled scan leaves SMid at
        // "0" and blocks checkout here.
        if (skfs.equals("扫码") && SMid.equals("0")) {
            Toast.makeText(this, "请扫客户付款码！", Toast.LENGTH_SHORT).show();
            return;
        } else if(skfs.equals("存储卡") && knye < skje){
            Toast.makeText(this, "卡内余额不足！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            //开始请求数据
            SharedPreferences settings = getSharedPreferences("norsaria", MODE_PRIVATE);
            port_num = settings.getString("portNum", "6688");
            ip_num = settings.getString("ipNum", "192.168.0.99");
            String xdevNum = settings.getString("devNum", "");
            String passNum = settings.getString("passNum", "");
            // Carries the chosen method and scanned code; for methods other than scan SMid is sent
            // as "0".
            String info = "0|MD|" + xdevNum + "|" + madid + "|" + passNum + "|" + czy_Id + "|" + ctbh +
                    "|" + ctmc + "|" + hybh + "|" + skfs + "|"+SMid+"|";
            new SocketClientTask().execute(info, "MD");
        }
    }

    private String getsoketsp(String msocketstring) {
        // Takes the text between the first "{" and the next "}", e.g. "T|a|{x^1|y^2}|9" gives
        // "x^1|y^2"; the -1 limit keeps an empty element so "{}" yields "" instead of an empty
        // array.
        String mstlxd = msocketstring.split("\\{")[1].split("\\}", -1)[0];
        return mstlxd;
    }

    //显示车消费商品
    private void setcxfsp(String msocketsp) {
        // Each item is one pipe-separated record of fifteen "^"-separated fields, read by position
        // in the bean setters below.
        String mCxfspstrs[] = msocketsp.split("\\|");
        CxfListviewBean mCxfspbean;
        // The list and both totals are reset first, so a reply with no items leaves an empty list
        // and zero totals instead of stale rows.
        datas.clear();
        xfsl = 0.0;
        xfje = 0.0;
        if (!msocketsp.equals("")) {
            for (int i = 0; i < mCxfspstrs.length; i++) {
                mCxfspbean = new CxfListviewBean();
                String mCxfspstrs1[] = mCxfspstrs[i].split("\\^");
                //绑定数据
                mCxfspbean.setmCtbh(mCxfspstrs1[0]);
                mCxfspbean.setmSpbh(mCxfspstrs1[1]);
                mCxfspbean.setmSpmc(mCxfspstrs1[2]);
                mCxfspbean.setmSpdw(mCxfspstrs1[3]);
                mCxfspbean.setmSpdj(Double.parseDouble(mCxfspstrs1[4]));
                mCxfspbean.setmXfsl(Double.parseDouble(mCxfspstrs1[5]));
                mCxfspbean.setmDzbl(Double.parseDouble(mCxfspstrs1[6]));
                mCxfspbean.setmXfje(Double.parseDouble(mCxfspstrs1[7]));
                mCxfspbean.setmYhje(Double.parseDouble(mCxfspstrs1[8]));
                mCxfspbean.setmZhsp(mCxfspstrs1[9]);
                mCxfspbean.setmTcnr(mCxfspstrs1[10]);
                mCxfspbean.setmTcbh(mCxfspstrs1[11]);
                mCxfspbean.setmTcmc(mCxfspstrs1[12]);
                mCxfspbean.setmDcid(mCxfspstrs1[13]);
                mCxfspbean.setmTcdcid(mCxfspstrs1[14]);
                //计算消费数量和消费金额
                if (mCxfspstrs1[10].equals("F")) {
                    xfsl += Double.parseDouble(mCxfspstrs1[5]);
                }
                xfje += Double.parseDouble(mCxfspstrs1[7]);
                //添加到列表中
                datas.add(mCxfspbean);
            }
        }
    }

    private void setxfhz(String msocketxfhz) {
        // The summary is six "^"-separated values shown as received; the sixth fills two views and
        // becomes skje, the amount checked and charged at checkout.
        String mCxfhzstrs[] = msocketxfhz.split("\\^");
        bkmd_zqje_text.setText("￥" + mCxfhzstrs[0]);
        bkmd_yhje_text.setText("￥" + mCxfhzstrs[1]);
        bkmd_ysje_text.setText("￥" + mCxfhzstrs[2]);
        bkmd_ssje_text.setText("￥" + mCxfhzstrs[3]);
        bkmd_ysyj_text.setText("￥" + mCxfhzstrs[4]);
        bkmd_yfje_text.setText("￥" + mCxfhzstrs[5]);
        bkmd_skje_text.setText("收款:￥" + mCxfhzstrs[5]);
        skje = Double.parseDouble(mCxfhzstrs[5]);
    }
    private void sethyxx(String msockethyxx) {
        // Eight "^"-separated member fields; the three numeric ones are parsed, and a bad number
        // throws NumberFormatException, which doInBackground catches, leaving its result empty.
        String hyxxFields[] = msockethyxx.split("\\^");
        hybh = hyxxFields[0];
        hyxm = hyxxFields[1];
        lxdh = hyxxFields[2];
        klx = hyxxFields[3];
        hylx = hyxxFields[4];
        dqjf = Double.parseDouble(hyxxFields[5]);
        ljxf = Double.parseDouble(hyxxFields[6]);
        knye = Double.parseDouble(hyxxFields[7]);
    }

    //更新退卡数据
    private void UPTateData(){
        // Every comma-separated table number gets the same reset values; a number with no matching
        // "ctb" row updates nothing and raises no error.
        String[] dcs = (ctbh + brct).split(",");
        db = myDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        //更新退卡状态
        for (int i = 0; i < dcs.length; i++) {
            // The same ContentValues object is reused, so it is cleared before each row's values
            // are written.
            values.clear();
            values.put("ct_zt", "可用");
            values.put("bk_rs", "0");
            values.put("yj_sd", "F");
            values.put("hb_zt", "F");
            values.put("sf_zt", "F");
            values.put("zt_bh", "");
            db.update("ctb", values, "ct_bh = ?", new String[]{dcs[i]});
        }
        db.close();
    }


    //建立SOCKET连接响应接受数据线程
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        /**
         * postLX holds the request type; xfsp and xfhz carry the item text and summary from the
         * background thread to onPostExecute.
         */
        private String postLX, xfsp, xfhz;

        @Override
        protected String doInBackground(String... vr) {
            String vstr = vr[0];
            // The request type lives in the task, and onPostExecute reads it back, so a reply is
            // handled as the request that asked for it even when another task has run meanwhile.
            postLX = vr[1];
            int port = 6688;
            String xmsgstr = "";
            // 创建Socket对象
            try (Socket socket = new Socket()) {
                // A non-numeric saved port throws NumberFormatException here, which the last catch
                // handles, so the task returns "" and the failure path runs.
                port = Integer.parseInt(port_num);
                // 指定IP和端口号
                SocketAddress socAddress = new InetSocketAddress(ip_num, port);
                // 连接服务器
                socket.connect(socAddress, 5000);
                // The 30000 ms read limit applies to readLine below; when it passes, the
                // IOException catch leaves the result empty.
                socket.setSoTimeout(30000);
                // 创建PrintWriter对象
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                        socket.getOutputStream(), "gb2312"), true);
                // 发送内容
                pw.println(vstr + "end|0");
                // 创建BufferedReader对象
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        socket.getInputStream(), "gb2312"));
                // The connect wait is capped at 5000 ms and the read wait at 30000 ms, so readLine
                // waits until a line arrives, the stream ends or the time is up.
                String str = br.readLine();
                if (str != null && !str.isEmpty()) {
                    // Only the first reply line is read; field 0 is "T" on success, and otherwise
                    // field 2 carries the numeric error code.
                    replyFields = str.split("\\|");

                    if (replyFields[0].equals("T")) {
                        if (postLX.equals("MDCXF")) {
                            // The item list and the views are changed in onPostExecute, on the UI
                            // thread.
                            xfsp = getsoketsp(str);
                            // The summary is taken as field 4 of the whole pipe-split reply,
                            // separate from the braced item text.
                            xfhz = replyFields[4];
                        } else if (postLX.equals("CHY")) {
                            // Member fields are parsed and stored here on the background thread;
                            // onPostExecute only copies them into views.
                            str = getsoketsp(str);
                            sethyxx(str);
                        }
                        xmsgstr = "T";
                    } else {
                        // A failure reply with fewer than three fields yields "", which each error
                        // method maps to its default message.
                        xmsgstr = replyFields.length > 2 ? replyFields[2] : "";
                    }
                }

                // 关闭相应的流
                pw.close();
                br.close();
                // 关闭Socket连接
                socket.close();

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            // "T" means success; any other text is an error code, and "" covers no reply, an empty
            // line or a caught exception.
            return xmsgstr;
        }

        @Override
        protected void onPostExecute(String msgstr) {
            super.onPostExecute(msgstr);
            // Failure handling depends on postLX, so each request type reports through its own
            // error table.
            if (msgstr.equals("T")) {
                if (postLX.equals("MDCXF")) {
                    setcxfsp(xfsp);
                    setxfhz(xfhz);
                    String xl, xj;
                    //设置数据
                    xl = df.format(xfsl);
                    bkmd_xfsl.setText("共" + xl + "件商品,合计:");
                    xj = df.format(xfje);
                    bkmd_xfje.setText("￥" + xj);
                    // Resizes the list to fit every row so it shows in full inside its parent; it
                    // measures the rows from the adapter, which already holds the new data.
                    setListviewHeightBasedOnChildren(gridView);
                    cxfListviewAdapter.notifyDataSetChanged();
                    if (poid > 0) {
                        Toast.makeText(BkmdActivity.this, "消费商品更新成功！", Toast.LENGTH_SHORT).show();
                    }
                }else if(postLX.equals("CHY")){
                    bkmd_bk_text.setText(hyxm);
                    // Unlike the header set in onCreate, these use String.valueOf, so a balance of
                    // 20 shows as "20.0".
                    bkmd_jf_text.setText(String.valueOf(dqjf));
                    bkmd_ye_text.setText("￥" + String.valueOf(knye));
                    // Reloading with the new hybh refreshes the items and skje, so the
                    // card-balance check compares against the member's amount.
                    getcxfsp();
                    hycx_dialog.dismiss();

                }else if(postLX.equals("MD")){
                    // Local table rows are reset only after the server accepts checkout; a failed
                    // checkout leaves them unchanged.
                    UPTateData();
                    Toast.makeText(BkmdActivity.this, "结账发送成功！", Toast.LENGTH_SHORT).show();
                    CloseMy("T");
                }
            } else {
                if (postLX.equals("MDCXF")) {
                    String mxd = getCXFErr(msgstr);
                    Toast.makeText(BkmdActivity.this, "更新消费商品失败，原因：" + mxd, Toast.LENGTH_SHORT).show();
                } else if (postLX.equals("CHY")) {
                    String mxd = getChyErr(msgstr);
                    Toast.makeText(BkmdActivity.this, "会员查询失败，原因：" + mxd, Toast.LENGTH_SHORT).show();
                }else if (postLX.equals("MD")) {
                    String mxd = getMDErr(msgstr);
                    Toast.makeText(BkmdActivity.this, "结账发送失败，原因：" + mxd, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    private String getChyErr(String mxd) {
        String mget = "";
        // Codes "1" to "3" give the same three messages in all three error methods; "4" here is
        // the member-lookup failure.
        switch (mxd) {
            case "1":
                mget = "设备未登记";
                break;
            case "2":
                mget = "设备未授权";
                break;
            case "3":
                mget = "操作员未登记";
                break;
            case "4":
                mget = "会员不存在或已停用";
                break;
            default:
                mget = "未知错误";
                break;
        }
        return mget;
    }

    private String getCXFErr(String mxd) {
        String mget = "";
        // Codes "4" to "7" cover a busy server and table states that stop the item list from
        // loading.
        switch (mxd) {
            case "1":
                mget = "设备未登记";
                break;
            case "2":
                mget = "设备未授权";
                break;
            case "3":
                mget = "操作员未登记";
                break;
            case "4":
                mget = "服务器忙请稍后重试";
                break;
            case "5":
                mget = "台位不存在";
                break;
            case "6":
                mget = "台位正在锁定状态";
                break;
            case "7":
                mget = "台位尚未开台";
                break;
            default:
                mget = "未知错误";
                break;
        }

        return mget;
    }


    private String getMDErr(String mxd) {
        String mget = "";
        // Checkout has the longest table, including scan-payment and member codes; unlisted codes
        // such as "12" fall to the default message.
        switch (mxd) {
            case "1":
                mget = "设备未登记";
                break;
            case "2":
                mget = "设备未授权";
                break;
            case "3":
                mget = "操作员未登记";
                break;
            case "4":
                mget = "服务器忙请稍后重试";
                break;
            case "5":
                mget = "禁止无线终端结账";
                break;
            case "6":
                mget = "未绑定结账操作员";
                break;
            case "7":
                mget = "结账台位不存在";
                break;
            case "8":
                mget = "结账台位正在锁定状态";
                break;
            case "9":
                mget = "结账台位尚未开台";
                break;
            case "10":
                mget = "扫码功能未开启";
                break;
            case "11":
                mget = "扫码收款失败";
                break;
            case "21":
                mget = "会员不存在";
                break;
            case "22":
                mget = "会员启用密码";
                break;
            default:
                mget = "未知错误";
                break;
        }

        return mget;
    }

    //动态设置listview高度
    public void setListviewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }
        int totalHeight = 0;
        // Builds each row view with no recycled view and measures it unconstrained; e.g. three 40
        // px rows give 120 px.
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) {
            View listItem = listAdapter.getView(i, null, listView);
            //计算子项View 的宽高
            listItem.measure(0, 0);
            //计算所有子项的高度
            totalHeight += listItem.getMeasuredHeight();
        }
        // Adds one divider between each pair of rows, so three rows with 1 px dividers become 122
        // px.
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        //listView.getDividerHeight()获取子项间分隔符占用的高度
        //params.height最后得到整个ListView完整显示需要的高度
        params.height = totalHeight
                + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
    private void scan() {
        // Opens the scanner for any barcode type with the back camera, no beep and no forced
        // orientation; the result comes back through onActivityResult.
        IntentIntegrator intentIntegrator = new IntentIntegrator(this);
        intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        intentIntegrator.setCaptureActivity(CaptureAct.class);
        intentIntegrator.setPrompt("扫付款码");
        intentIntegrator.setOrientationLocked(false);
        intentIntegrator.setCameraId(0);
        intentIntegrator.setBeepEnabled(false);
        intentIntegrator.setBarcodeImageEnabled(true);
        intentIntegrator.initiateScan();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns null for results that did not come from the scanner, which then go to the
        // default handling; a cancelled scan has null contents and resets SMid to "0".
        IntentResult intentResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (intentResult != null) {
            if (intentResult.getContents() == null) {
                SMid="0";
            } else {
                SMid=intentResult.getContents();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
