/*
 * Shows the items billed to one dining table, lets the operator attach a member card, and sends a
 * pre-settlement print request, all by talking to a socket server. getcxfsp, getchy and postdyj
 * each build a pipe-separated command from saved preferences and the extras read in onCreate, then
 * hand it to a new SocketClientTask. That task parses the reply on its worker thread and applies
 * it to the views in onPostExecute. A successful member lookup stores hy_bh and hy_mc and reloads
 * the item list, so the next MDCXF command carries the member code. A successful print marks the
 * table rows in the local SQLite table and finishes the activity with a result.
 */
package com.norsaria.sjdc;

import adapter.CxfListviewAdapter;
import adapter.CxfListviewBean;
import adapter.Dataconn;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

/**
 * The class handles all of its clicks itself; onClick dispatches on view id, and that includes the
 * two buttons inside the member dialog.
 */
public class BkyjActivity extends AppCompatActivity implements View.OnClickListener{

    private ListView gridView;
    /**
     * Split fields of the latest reply line, written on the worker thread of whichever task is
     * reading.
     */
    private String[] replyFields;
    private int REQUEST_CODE = 1;
    private int UPDATE_CODE = 107;
    /**
     * Server address and port are re-read from preferences before every request and used by
     * doInBackground when it connects.
     */
    private String ip_num;
    private String port_num;
    private Context mContext;
    private Dataconn dataconn = new Dataconn();     //数据连接
    private SQLiteDatabase db;                      //定义数据库连接对象
    private MyDBOpenHelper myDBHelper;

    /**
     * Backing list of the adapter; setcxfsp clears and refills it in place, so the adapter keeps
     * seeing the same list object.
     */
    private List<CxfListviewBean> datas = new ArrayList<CxfListviewBean>();  //消费列表资料
    private CxfListviewAdapter cxfListviewAdapter;  //消费列表适配器
    private TextView cxf_xfsl;         //消费数量
    private TextView cxf_xfje;         //消费金额
    private TextView yjdy_close_menu, yjdy_cxhy_button;   //按钮 关闭窗口/查询会员

    //传递工号和按的功能key值
    private String czy_Id="";    //工号
    private String madid="";     //设备号
    private String ctbh="";      //台号ctbh
    private String ctmc="";      //台名称ctmc
    private int bkrs=0;          //订台人数
    private String brct="";      //订台人
    /**
     * Totals are rebuilt from scratch by setcxfsp on every successful item reply.
     */
    private Double xfje=0.0;     //消费总金额
    private Double xfsl=0.0;     //消费商品数量
    /**
     * Counts pull-to-refresh gestures, capped at 10; only whether it is above zero matters, so a
     * success toast shows after refreshes but not after the first load.
     */
    private int poid = 0;        //下拉刷新次数

    private Dialog hycx_dialog;  //会员查询窗口
    private ImageView hycx_closeButton;  //会员查询窗口关闭按钮
    private Button gethycx_button; //执行会员卡查询操作
    private EditText Emp_bh_EditText;   // 会员卡查询文字内容
    /**
     * Member code sent in MDCXF and DYJ commands; it keeps this default text until a member lookup
     * succeeds.
     */
    private String hy_bh="普通宾客";
    private String hy_mc="普通宾客";

    private TextView yjdy_ctbh;         //台号
    private TextView yjdy_bkxm;         //宾客姓名
    private Button bkqd_add_button;     //打印



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkyj);


        // Without extras the fields keep their defaults: empty text and zero guests.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            czy_Id = bundle.getString("czyId");
            madid = bundle.getString("madid");
            ctbh = bundle.getString("ctbh");
            ctmc = bundle.getString("ctmc");
            bkrs = bundle.getInt("bkrs");
            brct = bundle.getString("brct");
        }
        myDBHelper = dataconn.getMyDBHelper(BkyjActivity.this);
        cxf_xfsl = (TextView) findViewById(R.id.cxf_xfsl);
        cxf_xfje = (TextView) findViewById(R.id.cxf_xfje);

        yjdy_bkxm = findViewById(R.id.yjdy_bkxm);
        yjdy_ctbh = findViewById(R.id.yjdy_ctbh);
        TextView yjdy_ctmc = findViewById(R.id.yjdy_ctmc);

        bkqd_add_button = (Button)findViewById(R.id.bkqd_add_button);
        bkqd_add_button.setOnClickListener(this);

        yjdy_close_menu = (TextView) findViewById(R.id.yjdy_close_menu);  //通过id获取到菜单
        yjdy_close_menu.setOnClickListener(this);       //点击关闭菜单执行方法，返回主界面

        yjdy_cxhy_button = (TextView) findViewById(R.id.yjdy_cxhy_button);  //通过id获取到菜单
        yjdy_cxhy_button.setOnClickListener(this);      //点击会员查询执行方法

        // UPTateData later splits this exact text on commas to choose the rows to mark, so its
        // format decides which table numbers get updated.
        yjdy_ctbh.setText(ctbh + brct);
        yjdy_ctmc.setText(ctmc);
        yjdy_bkxm.setText("普通宾客");

        //下拉刷新
        final SwipeRefreshLayout swipe = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        //先创建会员查询窗口
        hycx_dialog = new Dialog(BkyjActivity.this);
        // The dialog is built once here and reused; opnhycxdialog only clears its input and
        // resizes it before each show.
        hycx_dialog.setContentView(R.layout.hycx_dialog);
        hycx_closeButton = (ImageView)hycx_dialog.findViewById(R.id.login_closeButton);
        hycx_closeButton.setOnClickListener(this);
        gethycx_button = (Button)hycx_dialog.findViewById(R.id.gethycx_button);
        gethycx_button.setOnClickListener(this);
        Emp_bh_EditText = (EditText)hycx_dialog.findViewById(R.id.Emp_bh_EditText);

        gridView =(ListView) findViewById(R.id.yjdy_listview);
        // The adapter must exist before the first getcxfsp, because the reply handler calls
        // notifyDataSetChanged on it.
        cxfListviewAdapter = new CxfListviewAdapter(this,datas);
        gridView.setAdapter(cxfListviewAdapter);

        //加载时取商品列表
        getcxfsp();
        swipe.setOnRefreshListener(() -> {
        // The cap keeps the counter between 0 and 10 however many refreshes happen.
        if(poid < 10){
            poid ++;
        }
        getcxfsp();
        // The spinner stops at once while the request is still running; the list updates later,
        // when the reply arrives.
        swipe.setRefreshing(false);
        });

    }

    /**
    * 界面中点击事件的处理
    **/
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.yjdy_close_menu:      //关闭窗口
                /** 使用方法CloseMy("")，一个参数，分别为：关闭标记 **/
                /** 标记：T-结帐关闭  F-关闭（默认） **/
                CloseMy("F");
                break;
            case R.id.yjdy_cxhy_button:     //查询会员
                opnhycxdialog();
                break;
            case R.id.bkqd_add_button:      //打印预结单
                // Printing needs a confirmation; only the positive button sends DYJ, and the
                // negative one just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(BkyjActivity.this);
                builder.setMessage("确定 " + ctbh + " 号台预结吗？")
                        .setTitle("提示")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                postdyj();
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
                builder.create().show();
                break;
            //执行会员按卡号查询
            case R.id.gethycx_button:
                getchy();
                break;
            case R.id.login_closeButton:
                hycx_dialog.dismiss();
                break;
        }
    }

    /*发送关闭命令到前页面，传递参数为关闭标记和台号*/
    public void CloseMy(String my_ac_value)
    {
        // Extras returned to the caller: "value" holds T after a successful print or F on a plain
        // close, and "mtwbh" holds the table number.
        Intent forwardResult = new Intent();			//存放返回的传递参数
        forwardResult.putExtra("value",my_ac_value);	//传递结帐标记
        forwardResult.putExtra("mtwbh",ctbh);	        //传递关闭台号
        // The result code is UPDATE_CODE (107), not RESULT_OK, so the caller has to test for that
        // value.
        setResult(UPDATE_CODE,forwardResult);
        finish();
    }

    //打开会员查询窗口
    private void opnhycxdialog(){
        Emp_bh_EditText.setText("");                      //清空查询框
        //计算窗口大小，根据屏幕大小进行设定
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The dialog takes the full screen width, and its height follows its content.
        int dialogWidth = dm.widthPixels;
        //窗口的高度为自适应内容的
        hycx_dialog.getWindow().setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        hycx_dialog.show();

    }

    //执行功能(CXF，查询消费商品信息)操作
    public void getcxfsp() {
        // Uses the same four preference keys as getchy and postdyj; the defaults apply when the
        // settings were never saved.
        SharedPreferences preferences = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        port_num =  preferences.getString("portNum","6688");
        ip_num =  preferences.getString("ipNum","192.168.0.99");
        String devnum =  preferences.getString("devNum","");
        String passnum =  preferences.getString("passNum","");
        // Field order: a leading 0, the command name, device number, madid, password, operator id,
        // table number, table name, guest count and member code, each followed by a pipe; the task
        // then appends "end|0".
        final String soketcmd= "0|MDCXF|" + devnum + "|" + madid + "|" + passnum + "|" + czy_Id + "|" + ctbh + "|" + ctmc + "|" + bkrs + "|" + hy_bh  + "|";
        // Sokect通信
        SocketClientTask task = new SocketClientTask();
        // The second argument is the command name the task uses to choose how to parse and present
        // the reply.
        task.execute(soketcmd,"MDCXF");
    }

    //执行功能(CHY，会员信息查询)操作
    public void getchy() {
        String cx_str_emp = Emp_bh_EditText.getText().toString().trim();
        // Blank or whitespace-only input stops here with a toast, and no request is sent.
        if(cx_str_emp.equals("")){
            Toast.makeText(this,"请输入会员卡号或手机号码！",Toast.LENGTH_SHORT).show();
        }
        else {
            SharedPreferences preferences = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
            port_num = preferences.getString("portNum", "6688");
            ip_num = preferences.getString("ipNum", "192.168.0.99");
            String devnum = preferences.getString("devNum", "");
            String passnum = preferences.getString("passNum", "");
            // The member lookup sends the typed card or phone text in place of the table fields.
            final String soketcmd = "0|CHY|" + devnum + "|" + madid + "|" + passnum + "|" + czy_Id + "|" + cx_str_emp + "|";
            // Sokect通信
            SocketClientTask task = new SocketClientTask();
            task.execute(soketcmd, "CHY");
        }
    }

    //执行功能(DYJ，打印预结单)操作
    public void postdyj() {
        SharedPreferences preferences = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        port_num =  preferences.getString("portNum","6688");
        ip_num =  preferences.getString("ipNum","192.168.0.99");
        String devnum =  preferences.getString("devNum","");
        String passnum =  preferences.getString("passNum","");
        // Same layout as MDCXF, but without the guest count and with a fixed payment field after
        // the member code.
        final String soketcmd= "0|DYJ|" + devnum + "|" + madid + "|" + passnum + "|" + czy_Id + "|" + ctbh + "|" + ctmc + "|" + hy_bh  + "|现金|";
        // Sokect通信
        SocketClientTask task = new SocketClientTask();
        task.execute(soketcmd,"DYJ");
    }

    //打印预结单成功后，更新本地的台号的预结单打印状态
    private void UPTateData(){
        // Each comma-separated value of the displayed table text updates one row: for "A01,A02",
        // two rows of ctb get yj_sd set to T, and a number with no matching row changes nothing.
        String[] mtmpctbh = yjdy_ctbh.getText().toString().trim().split(",");
        //更新到本地数据库
        db = myDBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        for (int i= 0; i < mtmpctbh.length; i++)
        {
            // Cleared on each pass so every update writes only yj_sd.
            contentValues.clear();
            contentValues.put("yj_sd","T");
            db.update("ctb", contentValues ,"ct_bh = ?",new String[]{mtmpctbh[i]});
        }
        db.close();
    }

    //获取Socket下发商品信息，截取{}中的内容
    private String getsoketsp(String mtdspstr)
    {
        String[] mtxfsp=mtdspstr.split("\\{");
        // Takes the text between the first { and the next }. For "T|0|{a^b|c^d}", the split on {
        // gives "a^b|c^d}", and the split on } leaves "a^b|c^d".
        String mxfsp = mtxfsp[1].split("\\}", -1)[0];
        return mxfsp;
    }

    //设置消费商品明细内容
    private void setcxfsp(String mtdspstr){
        //下发的信息
        String[] mtdpsp = mtdspstr.split("\\|");
        CxfListviewBean addcxfsp;
        //明细状态，总消费数量，总消费金额，清空显示并重新计算数值
        datas.clear();
        xfsl = xfje = 0.0;
        // Splitting "" yields one empty record, so this guard skips parsing when the server sent
        // no items.
        if(!mtdspstr.equals("")){
            for (int i=0; i < mtdpsp.length; i++){
                addcxfsp = new CxfListviewBean();
                // Each record is "^"-separated with at least 15 fields, indexes 0 to 14, in the
                // order of the setters below.
                String[] mtpinfo = mtdpsp[i].split("\\^");
                addcxfsp.setmCtbh(mtpinfo[0]);
                addcxfsp.setmSpbh(mtpinfo[1]);
                addcxfsp.setmSpmc(mtpinfo[2]);
                addcxfsp.setmSpdw(mtpinfo[3]);
                addcxfsp.setmSpdj(Double.parseDouble(mtpinfo[4]));
                addcxfsp.setmXfsl(Double.parseDouble(mtpinfo[5]));
                addcxfsp.setmDzbl(Double.parseDouble(mtpinfo[6]));
                addcxfsp.setmXfje(Double.parseDouble(mtpinfo[7]));
                addcxfsp.setmYhje(Double.parseDouble(mtpinfo[8]));
                addcxfsp.setmZhsp(mtpinfo[9]);
                addcxfsp.setmTcnr(mtpinfo[10]);
                addcxfsp.setmTcbh(mtpinfo[11]);
                addcxfsp.setmTcmc(mtpinfo[12]);
                addcxfsp.setmDcid(mtpinfo[13]);
                addcxfsp.setmTcdcid(mtpinfo[14]);
                //套餐内容标记为F时计入消费数量
                if(mtpinfo[10].equals("F")){
                    // Quantity counts only rows whose field 10 is F, while the amount below sums
                    // every row; rows (F, qty 2, amount 30) and (T, qty 1, amount 0) give xfsl 2
                    // and xfje 30.
                    xfsl = xfsl + Double.parseDouble(mtpinfo[5]);
                }
                xfje = xfje + Double.parseDouble(mtpinfo[7]);       //累计消费总金额
                datas.add(addcxfsp);
            }
        }

    }

    //设置会员信息
    private void sethyxx(String mthyxxstr){
        //下发的信息
        String[] hyxxFields = mthyxxstr.split("\\^");

        // Runs on the worker thread inside doInBackground, so these fields change before
        // onPostExecute shows hy_mc and reloads the items with hy_bh.
        hy_bh = hyxxFields[0];
        hy_mc = hyxxFields[1];
    }

    //错误代码转换成文字显示
    private String getDYJErr(String mtryjid){
        // Maps a DYJ failure code to display text; any code not listed, including the empty string
        // returned after a connection error, becomes the unknown-error text.
        switch (mtryjid){
            case "1":
                mtryjid = "设备未登记";
                break;
            case "2":
                mtryjid = "设备未授权";
                break;
            case "3":
                mtryjid = "操作员未登记";
                break;
            case "4":
                mtryjid = "服务器忙请稍后重试";
                break;
            case "5":
                mtryjid = "禁止无线终端结账";
                break;
            case "6":
                mtryjid = "未绑定结账操作员";
                break;
            case "7":
                mtryjid = "预结台位不存在";
                break;
            case "8":
                mtryjid = "预结台位正在锁定状态";
                break;
            case "9":
                mtryjid = "预结台位尚未开台";
                break;
            case "21":
                mtryjid = "会员不存在";
                break;
            case "22":
                mtryjid = "会员启用密码";
                break;
            default:
                mtryjid = "未知错误";
                break;
        }
        return mtryjid;
    }

    //错误代码转换成文字显示
    private String getCXFErr(String mtrcxfid){
        // Code table for MDCXF failures, also used for CHY failures; unlisted codes become the
        // unknown-error text.
        switch (mtrcxfid){
            case "1":
                mtrcxfid = "设备未登记";
                break;
            case "2":
                mtrcxfid = "设备未授权";
                break;
            case "3":
                mtrcxfid = "操作员未登记";
                break;
            case "4":
                mtrcxfid = "会员不存在或已停用";
                break;
            default:
                mtrcxfid = "未知错误";
                break;
        }
        return mtrcxfid;
    }

    /**
     * An AsyncTask instance runs only once, so each request creates a new one. doInBackground
     * returns "T" on success, otherwise the server's error code or an empty string.
     */
    private class SocketClientTask extends AsyncTask<String,Void,String> {
        // Each task keeps its own command and item list, so a queued task cannot change how an
        // earlier reply is handled.
        private String postLX;
        private String xfspstr;

        // 后台处理部分
        @Override
        protected String doInBackground(String... params) {
            PrintWriter writer;
            BufferedReader reader;
            // params[0] is the command and params[1] its name: MDCXF, CHY or DYJ.
            String soketcmd = params[0];
            postLX = params[1];
            String mtrMsg = "";
            // Port text that is not a number raises NumberFormatException inside this block; it is
            // caught below and the result stays empty.
            try (Socket socket = new Socket()) {		//实体化一新的对象
                // 指定Server端的IP和端口号
                int SERVER_PORT = Integer.parseInt(port_num);
                //  连接到ip和端口
                SocketAddress socketAddress = new InetSocketAddress(ip_num, SERVER_PORT);
                //  指定IP端口及超时时间ms
                socket.connect(socketAddress, 5000);
                // Connecting waits up to 5 seconds and each read up to 30 seconds; a timeout ends
                // up in the IOException catch.
                socket.setSoTimeout(30000);
                // 写入流
                writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),"gb2312"), true);
                // 向Server端输出
                writer.println(soketcmd + "end|0");
                // 读入流
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream(),"gb2312"));
                // 读取Server端返回的信息
                String readerline = reader.readLine();
                // 如果不是空字符串
                if (readerline != null && ! readerline.isEmpty()) {
                    // Only the first reply line is read, and its field 0 is T on success.
                    replyFields = readerline.split("\\|");
                    //如结果为T的话
                    if(replyFields[0].equals("T")){
                        //如命令为查询消费的商品
                        if(postLX.equals("MDCXF")){
                            //获取消费商品返回的信息是正确，则在onPostExecute中进行文本显示
                            xfspstr = getsoketsp(readerline);
                        }else if(postLX.equals("CHY")){
                            // The braces of a member reply hold "code^name", which sethyxx stores.
                            String mthyxx = getsoketsp(readerline);
                            sethyxx(mthyxx);
                        }
                        // For a DYJ command a T reply counts as success with no payload parsed.
                        mtrMsg = "T";
                    }else{
                        // On failure field 2 carries the error code; a shorter reply gives an
                        // empty code.
                        mtrMsg = replyFields.length > 2 ? replyFields[2] : "";
                    }
                }

                // 关闭流和socket对象
                writer.close();
                reader.close();
                socket.close();

            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            // Stays empty after any caught exception or a missing or empty reply line, which
            // onPostExecute treats as failure.
            return mtrMsg;         // 返回给onPostExecute的结果
        }
        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread, so views and the list are updated only here.
            super.onPostExecute(result);
            //如果执行结果为成功
            if(result.equals("T")){
                //如命令为查询消费的商品
                if(postLX.equals("MDCXF")){
                    // This same task filled xfspstr on the worker thread; setcxfsp recomputes xfsl
                    // and xfje before they are formatted.
                    setcxfsp(xfspstr);
                    // Shows up to six decimals with no trailing zeros: 12.5 shows as 12.5 and 3.0
                    // as 3.
                    DecimalFormat mdf = new DecimalFormat("#.######");
                    //设置消费数量
                    String mtmpsl = mdf.format(xfsl);
                    cxf_xfsl.setText("共" + mtmpsl +"件商品,合计:");
                    //设置消费金额
                    String mtmpje = mdf.format(xfje);
                    cxf_xfje.setText("￥" + mtmpje);
                    //消费商品列表绑定数据更新
                    cxfListviewAdapter.notifyDataSetChanged();
                    //查询消费刷新时提示成功
                    if(poid > 0){
                        Toast.makeText(BkyjActivity.this,"消费商品更新成功！",Toast.LENGTH_SHORT).show();
                    }
                }else if(postLX.equals("CHY")){
                    yjdy_bkxm.setText(hy_mc);
                    // Reloads the items so the list reflects the member code just stored.
                    getcxfsp();
                    hycx_dialog.dismiss();
                }else if(postLX.equals("DYJ")){
                    // Local rows are marked only after the server reports success; the activity
                    // then closes with flag T.
                    UPTateData();
                    Toast.makeText(BkyjActivity.this,"打印预结单发送成功！",Toast.LENGTH_SHORT).show();
                    CloseMy("T");
                }
            }else {
                // Failures show a toast only; the list, totals and member fields keep their
                // previous values.
                if(postLX.equals("MDCXF")){
                    String mtrcxf = getCXFErr(result);
                    Toast.makeText(BkyjActivity.this,"更新消费商品失败，原因：" + mtrcxf,Toast.LENGTH_SHORT).show();
                }else if(postLX.equals("CHY")){
                    String mtrcxf = getCXFErr(result);
                    Toast.makeText(BkyjActivity.this,"会员查询失败，原因：" + mtrcxf,Toast.LENGTH_SHORT).show();
                }else if(postLX.equals("DYJ")){
                    String mtrdyj = getDYJErr(result);
                    Toast.makeText(BkyjActivity.this,"打印预结单失败，原因：" + mtrdyj,Toast.LENGTH_SHORT).show();
                }

            }
        }
    }
}
