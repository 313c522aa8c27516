/*
 * Cancels part or all of one ordered item, taking the item, table and order details from the
 * launching intent's extras. The quantity field can be stepped by one with the plus and minus
 * icons, and a grid of remark phrases read from the local tcly table toggles entries in the remark
 * field. Confirming the dialog checks the inputs, builds a caret- and pipe-delimited TD message
 * and sends it over a TCP socket on a background task. The shared soketzt flag blocks a second
 * send until the reply arrives. On success the activity returns "T" and the table number to its
 * caller; on failure it shows a reason mapped from the reply code.
 */
package com.norsaria.sjdc;

import adapter.Dataconn;
import adapter.DecimalInputTextWatcher;
import adapter.GridTcbzBean;
import adapter.RecyclerviewTdbzAdapter;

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
import android.widget.EditText;
import android.widget.ImageView;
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
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sqlite.MyDBOpenHelper;

public class BktdxxActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText bktdxx_bzxx,bktdxx_num_sl;
    /**
     * Passed as the result code to setResult in CloseMy.
     */
    private int UPDATE_CODE = 100;//回传值
    private int REQUEST_CODE = 1;//更新值
    private RecyclerviewTdbzAdapter gridViewTdbzAdapter;
    private RecyclerView gridView;
    private List<GridTcbzBean> datas = new ArrayList<>();//接收数据对象
    private Dataconn dataconn = new Dataconn();//连接类
    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;
    /**
     * Upper bound for the cancel quantity; bktd refuses anything larger.
     */
    private Double ktsl = 0.0;
    /**
     * ip_num and port_num are filled in bktd from preferences just before the task starts, and the
     * background thread reads them.
     */
    private String czy_Id = "", madid="",ctbh="",ctmc="",dcid="",spbh="",spmc="",splb="", spdw="",ip_num,port_num;
    private int bkrs=0;
    /**
     * xfje is recomputed as spdj * quantity * dzbl and rounded to two decimals whenever the
     * quantity changes or a cancel is sent.
     */
    private Double spdj = 0.0, dzbl = 0.0, xfje = 0.0;//单价,打折比率,消费金额
    /**
     * True while a request is in flight: set in bktd, cleared in onPostExecute.
     */
    private Boolean soketzt = false;
    private String [] replyFields;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bktdxx);
        Bundle bundle = getIntent().getExtras();//获得传进来的值
        // Without extras every field keeps its default of empty string or zero.
        if (bundle != null) {//判断是否有值传进了这个activity
            czy_Id = bundle.getString("czyId");//操作员ID
            madid = bundle.getString("madid");//网络IDma
            ctbh = bundle.getString("ctbh");//台位编号
            ctmc = bundle.getString("ctmc");//台位名称
            bkrs = bundle.getInt("bkrs");
            spbh = bundle.getString("spbh");//商品编号
            spmc = bundle.getString("spmc");//商品名称
            splb = bundle.getString("splb");//商品类别
            spdw = bundle.getString("spdw");//商品单位
            ktsl = bundle.getDouble("ktsl");//可退数量
            spdj = bundle.getDouble("spdj");//商品单价
            dzbl = bundle.getDouble("dzbl");//打折比率
            xfje = bundle.getDouble("xfje");//消费金额
            dcid = bundle.getString("dcid");//点餐号
        }
        bktdxx_num_sl =  findViewById(R.id.bktdxx_num_sl);
        bktdxx_num_sl.addTextChangedListener(new DecimalInputTextWatcher(bktdxx_num_sl, 6, 3));
        //关闭left
        ((TextView) findViewById(R.id.bktdxx_close_menu)).setOnClickListener(this);
        //单品退单
        TextView bktdxx_spmc = (TextView) findViewById(R.id.bktdxx_spmc); //商品名称
        TextView bktdxx_xftw = (TextView) findViewById(R.id.bktdxx_xftw); //消费台位
        TextView bktdxx_ktsl = (TextView) findViewById(R.id.bktdxx_ktsl); //可退数量
        TextView bktdxx_dcid = (TextView) findViewById(R.id.bktdxx_dcid); //点餐号( 流水号)
        Button bktd_add_button   = (Button)findViewById(R.id.bktd_add_button);
        bktd_add_button.setOnClickListener(this);
        ImageView ad_recyclegrid_jiandan = (ImageView)findViewById(R.id.ad_recyclegrid_jiandan);
        ImageView ad_recyclegrid_jiadan  = (ImageView)findViewById(R.id.ad_recyclegrid_jiadan);
        ad_recyclegrid_jiandan.setOnClickListener(this);
        ad_recyclegrid_jiadan.setOnClickListener(this);
        bktdxx_bzxx = (EditText) findViewById(R.id.bktdxx_bzxx);//退单备注
        bktdxx_spmc.setText(spmc);//商品名称
        bktdxx_xftw.setText(ctbh+"("+ctmc+")");//消费台位
        // Format to two decimals, then strip trailing zeros and a bare dot: 2.50 becomes "2.5" and
        // 3.00 becomes "3".
        String ktslStr = String.format("%.2f", ktsl);
        ktslStr = ktslStr.replaceAll("0*$","").replaceAll("\\.$","");
        bktdxx_ktsl.setText(ktslStr);//可退数量
        // The quantity starts at the full cancellable amount.
        bktdxx_num_sl.setText(ktslStr);//默认退单数量为：最大可退数量
        bktdxx_dcid.setText(dcid);//点餐号

        myDBHelper = dataconn.getMyDBHelper(this);

        //绑定cyroyview   退单备注信息
        gridView = (RecyclerView) findViewById(R.id.gridview);
        GridLayoutManager layoutManager = new GridLayoutManager(this,4, GridLayoutManager.VERTICAL, false) ;   //布局样式
        gridView.setLayoutManager(layoutManager);
        gridViewTdbzAdapter=new RecyclerviewTdbzAdapter(this, datas);
        gridView.setAdapter(gridViewTdbzAdapter);
        // Fills datas, the same list the adapter was just given, so its notify call shows the
        // rows.
        gettcbzdata();//获取备注信息
        gridViewTdbzAdapter.setOnItemClickLitener(new RecyclerviewTdbzAdapter.OnItemClickLitener() {
            @Override
            public Void onItemClick(View view, int position) {
                // 当前可编辑数据
                String val = bktdxx_bzxx.getText().toString().trim();
                String bz = datas.get(position).getmTcbz();//表格里面的数据:**报损**
                // Counts ";" separators; four separators means five phrases are already present.
                int count = countOccurrences(val,";");
                // This is a substring test, so a phrase contained inside another selected phrase
                // counts as already present.
                if(val.contains(bz)){//获取到的**报损**

                    if(val.equals(bz)){//如果相同赋值空
                        val = "";
                        bktdxx_bzxx.setText(val);
                    }else{
                        //新增字符检测
                        val = val.replace(";"+bz, "");
                        val = val.replace(bz+";", "");
                        bktdxx_bzxx.setText(val);
                    }
                }else{
                    if(val.equals("")){//如果为空直接复制
                        bktdxx_bzxx.setText(bz);
                    }else{
                        // Adds a phrase only while fewer than four separators exist; with five
                        // phrases a further click does nothing.
                        if(count<4)bktdxx_bzxx.setText(val+";"+bz);
                    }
                }
                // The listener's return type is Void, so null is the only value.
                return null;
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ad_recyclegrid_jiadan:
                  sljiashao();
                break;
            case R.id.ad_recyclegrid_jiandan:
                  sljianshao();
                break;
            case R.id.bktd_add_button: //单品退单
                // Only the positive button calls bktd; the negative one just dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                //设置弹框信息
                String msg = "确定 " + spmc + " 退单吗？";
                builder
                        .setMessage(msg)
                        .setTitle("提示")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                bktd();
                            }
                        })
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                //创建一个AlertDialog对象
                AlertDialog dialog = builder.create();
                //显示弹框信息
                dialog.show();
                break;
            case R.id.bktdxx_close_menu:
               // Closing here reports "F", meaning no cancel was sent.
               CloseMy("F");
                break;
        }
    }

    //关闭我的界面
    public void CloseMy(String My_value) {
        // The caller receives value ("T" or "F") and mtwbh (the table number) under result code
        // 100.
        Intent intent = new Intent();
        intent.putExtra("value", My_value);
        intent.putExtra("mtwbh", ctbh);
        setResult(UPDATE_CODE, intent);
        finish();
    }

    /**
     * Decrements only when the value exceeds 1, so 2 becomes 1 and 1.5 becomes 0.5, while 1 or 0.8
     * stay unchanged. An empty field is first set to "1".
     */
    private void sljianshao(){
        String edtStr = bktdxx_num_sl.getText().toString().trim();
        //判断是否为空，空则赋值为1
        if(edtStr.equals("")){
            bktdxx_num_sl.setText("1");
            edtStr = "1";
        }
        Double sl_sl = Double.parseDouble(edtStr);
        // Prints up to six decimals without trailing zeros, using Locale.ROOT so the separator is
        // "." and parseDouble can read it back: 2.0 prints as "2".
        DecimalFormat  df   = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
        if(sl_sl>1){
            sl_sl = sl_sl - 1;
            String zfc_sl = df.format(sl_sl);
            bktdxx_num_sl.setText(zfc_sl);
            Double dxfje = spdj * sl_sl *dzbl;
            // Rounds through text: spdj 12.5, quantity 2, dzbl 0.9 gives 22.5, formatted "22.50",
            // parsed back as 22.5.
            xfje = Double.parseDouble(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(dxfje));
        }

    }

    /**
     * No upper limit is checked here; bktd enforces ktsl. An empty field becomes "1" and then 2.
     */
    private void sljiashao(){
        String edtStr = bktdxx_num_sl.getText().toString().trim();
        //判断是否为空，空则赋值为1
        if(edtStr.equals("")){
            bktdxx_num_sl.setText("1");
            edtStr = "1";
        }
        Double sl_sl = Double.parseDouble(edtStr);
        DecimalFormat  df   = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
        sl_sl = sl_sl + 1;
        String zfc_sl = df.format(sl_sl);
        bktdxx_num_sl.setText(zfc_sl);
        Double dxfje = spdj * sl_sl *dzbl;
        xfje = Double.parseDouble(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(dxfje));//消费金额 换算到小数点2位
    }
    //获取退单备注信息
    private void gettcbzdata() {
        // Cleared first so a repeated load does not duplicate phrases.
        datas.clear();
        // Reads every row of tcly and uses only its ly_mc column.
        Cursor mCursor = dataconn.getMyQuery("tcly", null, null, null, null, null, null);
        if (mCursor.moveToFirst()) {
            do {
                GridTcbzBean gridTcbzBean = new GridTcbzBean();
                String lymc = mCursor.getString(mCursor.getColumnIndex("ly_mc"));
                gridTcbzBean.setmTcbz(lymc);//备注名称
                datas.add(gridTcbzBean);
            } while (mCursor.moveToNext());
            // The adapter is refreshed only when at least one row was read.
            gridViewTdbzAdapter.notifyDataSetChanged();//刷新数据
        }
        mCursor.close();
    }
    // 获取字符串中子串出现的次数
    public static int countOccurrences(String str, String target) {
        int count = 0;
        int index = str.indexOf(target);
        while (index != -1) {
            count++;
            index = str.indexOf(target, index + 1);
        }
        return count;
    }
    //电单退单
    public void bktd() {
         String edtStr = bktdxx_num_sl.getText().toString().trim();
         String bzStr = bktdxx_bzxx.getText().toString().trim();
         // An empty field becomes 0 so the zero-quantity check below rejects it.
         if(edtStr.equals(""))edtStr = "0";
         Double sl_sl = Double.parseDouble(edtStr);

         // The in-flight guard runs before the input checks, so a second confirm during a send is
         // refused at once.
         if(soketzt){
             Toast.makeText(BktdxxActivity.this, "请不要重复点击!",Toast.LENGTH_SHORT).show();
             return;
         }
         if(bzStr.equals("")){
             Toast.makeText(BktdxxActivity.this, "请输入或选择备注!",Toast.LENGTH_SHORT).show();
             return;
         }
         if(sl_sl==0){
             Toast.makeText(BktdxxActivity.this, "请输入退单数量!",Toast.LENGTH_SHORT).show();
             return;
         }
         if(sl_sl>ktsl){
             Toast.makeText(BktdxxActivity.this, "退单数量不能大于可退数量!",Toast.LENGTH_SHORT).show();
             return;
         }
         //退单金额按退单数量计算，与加减按钮一致
         xfje = Double.parseDouble(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(spdj * sl_sl * dzbl));
         SharedPreferences sharedPreferences = getSharedPreferences("norsaria", Context.MODE_PRIVATE); // 实例化
         // These defaults apply when the settings keys were never stored.
         port_num  = sharedPreferences.getString("portNum","6688");
         ip_num= sharedPreferences.getString("ipNum","192.168.0.99");
         String dev_num  = sharedPreferences.getString("devNum","");
         String pass_num = sharedPreferences.getString("passNum","");
         // Item fields are joined by "^" inside braces. Doubles are concatenated with their
         // default string form, so a quantity of 2 is sent as "2.0".
         String Goods = "{" + ctbh + "^" + splb + "^" + spbh + "^" +spmc+ "^"+ spdw + "^" + sl_sl+ "^"+spdj+"^"+dzbl+"^"
                        +xfje+ "^退单^"+bzStr+"^"+dcid+"^即起}";
         // Header fields are joined by "|" starting with "0|TD|". The trailing "|" lets the task's
         // appended "end|0" form the final fields.
         String bkMessage =  "0|TD|" + dev_num + "|" + madid+ "|" + pass_num + "|" + czy_Id + "|" + ctbh+ "|" + ctmc
                                 + "|" + bkrs + "|" + Goods + "|";
         //退单
         soketzt = true;
         new SocketClientTask().execute(bkMessage);
    }
    //socket 通讯
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String message = strings[0]; // 获取传入的消息
            String myret = "";
            // 创建Socket对象，超时时间设置为5秒
            try (Socket socket = new Socket()) {
                int port = Integer.parseInt(port_num);

                // The connect timeout is 5 seconds and the read timeout 30 seconds. A timeout is
                // an IOException, so the result stays "".
                socket.connect(new InetSocketAddress(ip_num, port), 5000); // 5秒超时
                socket.setSoTimeout(30000);

                // 发送数据到服务器
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                out.println(message + "end|0");

                // 等待服务器响应
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));
                // Only the first reply line is read.
                String serverResponse = in.readLine();

                // 处理服务器返回的信息
                if (serverResponse != null && !serverResponse.isEmpty()) {
                    //分隔
                    replyFields = serverResponse.split("\\|");
                    // A first field of "T" means success. Otherwise the third field holds the
                    // error code, so "F|x|3" yields "3"; with fewer than three fields the code is
                    // "".
                    if(replyFields[0].equals("T")){
                        myret = "T";
                    }else{
                        myret = replyFields.length > 2 ? replyFields[2] : "";
                    }

                }

                // 关闭连接
                out.close();
                in.close();
                socket.close();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            return myret;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the main thread and clears the flag before the result is handled, so the
            // user can retry after a failure.
            soketzt = false;
            // result is never null because doInBackground starts it as "".
            if(result.equals("T")){
                Toast.makeText(BktdxxActivity.this, "退单已成功发送!",Toast.LENGTH_SHORT).show();
                CloseMy("T"); //关闭
            }else{
                String myErr = getsockErr(result);
                // The raw code is shown before the reason; an empty code gives "未知错误".
                Toast.makeText(BktdxxActivity.this, result+"退单失败！原因:"+myErr, Toast.LENGTH_SHORT).show();
            }


        }
    }

    /**
     * Codes "1" to "8" map to fixed reasons; any other value, including "", falls through to the
     * unknown-error text.
     */
    private String getsockErr(String errZt) {
        switch (errZt){
            case "1":
                return "设备未登记";
            case "2":
                return "设备未授权";
            case "3":
                return "操作员未登记";
            case "4":
                return "此台位已经预结";
            case "5":
                return "台位为锁定状态";
            case "6":
                return "台位不存在";
            case "7":
                return "台位尚未开单";
            case "8":
                return "禁止无线终端退单";
        }
        return "未知错误";
    }


}
