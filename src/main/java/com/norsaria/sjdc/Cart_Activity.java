/*
 * Shows the order items that are saved on the device for one table, lets the user delete one item
 * or all of them, and sends the whole list to a server over a TCP socket. onCreate reads the table
 * and operator from the intent extras and loads the list with getxfsp, which fills datas and the
 * quantity and amount totals. Both delete paths change the SQLite tables xfsp and xfzd and then
 * call getxfsp again. bkxd builds the request with getxfqd and runs SocketClientTask, whose result
 * either clears the local rows and closes with "T", or shows an error. CloseMy returns the table
 * number and a "T" or "F" flag to the caller.
 */
package com.norsaria.sjdc;

import adapter.CartListviewAdapter;
import adapter.CartListviewBean;
import adapter.Dataconn;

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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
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
import java.util.ArrayList;
import java.util.List;

import sqlite.MyDBOpenHelper;

public class Cart_Activity extends AppCompatActivity implements View.OnClickListener{
    //返回结果
    private int REQUEST_CODE=1;
    //关闭之后返回结果
    private int UPDATE_CODE=107;
    /**
     * Totals labels, written only at the end of getxfsp.
     */
    private TextView cart_hjsl_txt,cart_hjje_txt;
    private TextView cart_close_menu;
    private ListView gridView;
    private Button cart_delall_button,cart_add_button;
    private CartListviewAdapter cartListviewAdapter;
    private Context mContext;
    private Dataconn dataconn=new Dataconn();
    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;
    /**
     * This same list instance is handed to the adapter in onCreate, so getxfsp clears and refills
     * it in place instead of replacing it, and the adapter sees the change once
     * notifyDataSetChanged runs.
     */
    private List<CartListviewBean> datas = new ArrayList<CartListviewBean>();
    /**
     * These identity values come from the intent extras and feed the local queries, the table
     * label and the request string.
     */
    private String czy_Id="";
    private String madid="";
    private String ctbh="";
    private String ctmc="";
    private int bkrs=0;
    /**
     * Set to true in bkxd just before the send starts and back to false in onPostExecute, so a
     * second tap while a send is running only shows a toast. Both writes happen on the main
     * thread.
     */
    private Boolean soketzt=false;//是否与拼板联通状态，默认为不通；
    /**
     * Written by doInBackground on the worker thread from the reply line.
     */
    private String[] replyFields; //拼板返回值数组
    /**
     * Read from preferences in bkxd before the task starts and parsed in doInBackground.
     */
    private String port_num;
    private String ip_num;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);
        // Without extras, the fields keep their initial values "" and 0.
        Bundle bundle = this.getIntent().getExtras(); //从intent取出bundle对象

        if (bundle != null) {
            czy_Id = bundle.getString("czyId");
            madid = bundle.getString("madid");
            ctbh = bundle.getString("ctbh");
            ctmc = bundle.getString("ctmc");
            bkrs = bundle.getInt("bkrs");
        }
        cart_hjsl_txt=(TextView) findViewById(R.id.cart_hjsl_txt);
        cart_hjje_txt=(TextView) findViewById(R.id.cart_hjje_txt);
        cart_close_menu=(TextView) findViewById(R.id.cart_close_menu);
        cart_close_menu.setOnClickListener(this);
        cart_delall_button=(Button) findViewById(R.id.cart_delall_button);
        cart_delall_button.setOnClickListener(this);
        cart_add_button=(Button) findViewById(R.id.cart_add_button);
        cart_add_button.setOnClickListener(this);
        TextView table_num = (TextView) findViewById(R.id.cart_tw_name);
        table_num.setText(ctbh+"("+ctmc+")");

        // Each database method below opens a database from this helper and closes it before
        // returning.
        myDBHelper=dataconn.getMyDBHelper(this);
        gridView = (ListView) findViewById(R.id.cart_listview);
        cartListviewAdapter = new CartListviewAdapter(this,datas);
        gridView.setAdapter(cartListviewAdapter);
        // Fills the list and totals before any click handler can run.
        getxfsp(ctbh);
        cartListviewAdapter.setOnItemImgClickLitener(new CartListviewAdapter.OnItemImgClickLitener() {
            @Override
            public Void onItemImgClick(View view, final int position) {
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(Cart_Activity.this);
                normalDialog.setMessage("您是否删除 "+datas.get(position).getmSpmc()+" ？").setTitle("提示")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {

                                        // The name is read before the delete, because getxfsp
                                        // rebuilds datas and position may then point at a
                                        // different item.
                                        String spmc = datas.get(position).getmSpmc();
                                        // The row is chosen by table, point id and category; the
                                        // category decides whether linked set rows are removed
                                        // too.
                                        delxfsp(ctbh,datas.get(position).getmSpbh(),datas.get(position).getmDcid(),datas.get(position).getmSplb());
                                        // Reloads the list and the totals so they match the
                                        // database after the delete.
                                        getxfsp(ctbh);
                                        Toast.makeText(Cart_Activity.this, spmc + " 已删除！", Toast.LENGTH_SHORT).show();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                // 显示
                normalDialog.create().show();
                // The callback is typed to return Void, so null is the only possible return value.
                return null;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.cart_delall_button:
                AlertDialog.Builder normalDialog = new AlertDialog.Builder(Cart_Activity.this);
                normalDialog.setMessage("您是否清空本次点单商品？").setTitle("提示")
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {


                                        // Deletes every xfsp and xfzd row for this table, then
                                        // reloads, which leaves an empty list and zero totals.
                                        delAllxfsp(ctbh);
                                        getxfsp(ctbh);
                                        Toast.makeText(Cart_Activity.this, "本次点单已清空！", Toast.LENGTH_SHORT).show();
                                    }
                                })
                        .setNegativeButton("取消",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                // 显示
                normalDialog.create().show();
                break;

            case R.id.cart_add_button:
                bkxd();
                break;

            case R.id.cart_close_menu:
                // "F" tells the caller that nothing was sent.
                CloseMy("F");
                break;
        }
    }

    //补开下单
    public void  bkxd(){
        // An empty list is checked before the in-flight flag, so an empty cart always gives the
        // "no items" message.
        if(datas.size() == 0){
            Toast.makeText(Cart_Activity.this, "没有新点单商品!", Toast.LENGTH_SHORT).show();
        }else if(soketzt){
            Toast.makeText(Cart_Activity.this, "请不要重复点击!", Toast.LENGTH_SHORT).show();
        }else{
            // Settings are read again on every send, so changes to port, address, device number or
            // password apply without restarting this screen.
            SharedPreferences sp = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
            port_num = sp.getString("portNum", "6688");//取出配置数据
            ip_num = sp.getString("ipNum", "192.168.0.99");//取出配置数据
            String bHao= sp.getString("devNum", "");//取出配置数据
            String pass = sp.getString("passNum", "");//取出配置数据

            // Fields are joined by '|' in this order: a leading "0", "order", device number,
            // madid, password, operator, table number, table name, bkrs, the braced item list,
            // then a trailing '|'. Items inside the braces are also separated by '|', so two items
            // give "...|bkrs|{itemA|itemB}|". doInBackground then appends "end|0" before sending.
            String strRequest = "0|order|"+bHao+"|"+madid+"|"+pass+"|"+czy_Id+"|"+ctbh+"|"+ctmc+"|"+bkrs+"|"+getxfqd(ctbh)+"|";
            // The flag is raised before execute so that a second tap is rejected even before the
            // background work begins.
            soketzt=true;
            new SocketClientTask().execute(strRequest);

        }

    }
    /**
     * doInBackground runs the blocking socket exchange on a worker thread, and onPostExecute
     * handles the returned string on the main thread.
     */
    private class SocketClientTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String recBuf="";//接收服务器消息
            String sndBuf = params[0];
            // try-with-resources closes the socket even when connect or read throws.
            try (Socket socket = new Socket()) {

                // A port setting that is not numeric throws NumberFormatException, which the last
                // catch handles, so the result is "".
                int hostPort = Integer.parseInt(port_num);//通信端口

                // 尝试连接到服务器端
                socket.connect(new InetSocketAddress(ip_num, hostPort), 5*1000);
                // readLine waits at most 30 seconds for the reply; a timeout is an IOException and
                // leads to "".
                socket.setSoTimeout(30*1000);

                // Both directions use gb2312. Auto-flush makes println send the request at once.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(),"gb2312"), true);
                out.println(sndBuf+"end|0");


                BufferedReader in=new BufferedReader(new InputStreamReader(socket.getInputStream(),"gb2312"));//输入值 客户端
                // Only the first reply line is read; anything after it is ignored.
                String line=in.readLine();//接收服务端返回值

                if(line!=null && !line.isEmpty()){
                    replyFields = line.split("\\|"); //拼板返回值
                    // The reply is one '|'-separated line. A first field of "T" means success;
                    // otherwise the third field is the error code passed to getsockErr. An empty
                    // or shorter reply, no reply or an IO error leaves recBuf as "", which maps to
                    // the unknown-error text.
                    recBuf= replyFields[0].equals("T")?"T":replyFields.length>2?replyFields[2]:"";
                }
                out.close();in.close();
                socket.close();
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }

            // The value is "" for every failure path, "T" on success, or the server's error code.
            return recBuf;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The flag is cleared on both success and failure, so the user can retry after an
            // error.
            soketzt=false;
            // On success the local rows are removed before closing, so the sent items are not
            // shown again.
            if(result.equals("T")) {
                Toast.makeText(Cart_Activity.this, "本次点单已成功发送!", Toast.LENGTH_SHORT).show();
                delAllxfsp(ctbh);
                CloseMy("T");
            }else{
                // For example, a reply of "F|x|7" gives result "7", which maps to the
                // table-not-opened text.
                String errMsg = getsockErr(result);
                Toast.makeText(Cart_Activity.this, "点单失败！原因:"+errMsg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Any code outside "1" to "7", including "", falls through to the unknown-error text.
     */
    private String getsockErr(String mid){
        String strMsg="";
        switch (mid){
            case "1":strMsg="设备未登记";break;
            case "2":strMsg="设备未授权";break;
            case "3":strMsg="操作员未登记";break;
            case "4":strMsg="此台位已经预结";break;
            case "5":strMsg="台位为锁定状态";break;
            case "6":strMsg="台位不存在";break;
            case "7":strMsg="台位尚未开单";break;
            default:strMsg="未知错误";
        }
        return strMsg;

    }
    //退出回调结果
    public void CloseMy(String mAcValue) {
        // The result code is always UPDATE_CODE. The caller tells success from a plain close by
        // the "value" extra ("T" or "F"), and "mtwbh" carries the table number.
        Intent intent = new Intent();
        intent.putExtra("value", mAcValue);
        intent.putExtra("mtwbh", ctbh);
        setResult(UPDATE_CODE, intent);
        finish();
    }
    //生成点菜清单字符串（字段以^分隔，商品以|分隔）
    private String getxfqd(String mctbh){
        String ReturnStr="";
        for(int i=0;i<datas.size();i++) {
            String mCtbh =datas.get(i).getmCtbh();
            String mSplb=datas.get(i).getmSplb();
            String mSpbh=datas.get(i).getmSpbh();
            String mSpmc=datas.get(i).getmSpmc();
            String mSpdw=datas.get(i).getmSpdw();
            String mXfsl=""+datas.get(i).getmXfsl();
            String mSpdj=""+datas.get(i).getmSpdj();
            String mDzbl=""+datas.get(i).getmDzbl();
            String mXfje=""+datas.get(i).getmXfje();
            String mYhje=""+datas.get(i).getmYhje();
            String mSpzt=datas.get(i).getmSpzt();
            String mBzxx=datas.get(i).getmBzxx();
            String mZhsp=datas.get(i).getmZhsp();
            String mTcnr=datas.get(i).getmTcnr();
            String mTcbh=datas.get(i).getmTcbh();
            String mTcmc=datas.get(i).getmTcmc();
            String mDcid=""+datas.get(i).getmDcid();
            String mTcdcid=""+datas.get(i).getmTcdcid();
            String mCpzt=datas.get(i).getmCpzt();
            // Only the first item skips the leading '|', so three items give "a|b|c".
            if(i==0){
                ReturnStr=ReturnStr +mCtbh+"^"+mSplb+"^"+mSpbh+"^"+mSpmc+"^"+mSpdw+"^"+mXfsl+"^"+mSpdj+"^"+mDzbl+"^"
                        +mXfje+"^"+mYhje+"^"+mSpzt+"^"+mBzxx+"^"+mZhsp+"^"+mTcnr+"^"+mTcbh+"^"+mTcmc+"^"+mDcid+"^"+mTcdcid+"^"+mCpzt;
            }else{
                ReturnStr=ReturnStr +"|"+mCtbh+"^"+mSplb+"^"+mSpbh+"^"+mSpmc+"^"+mSpdw+"^"+mXfsl+"^"+mSpdj+"^"+mDzbl+"^"
                        +mXfje+"^"+mYhje+"^"+mSpzt+"^"+mBzxx+"^"+mZhsp+"^"+mTcnr+"^"+mTcbh+"^"+mTcmc+"^"+mDcid+"^"+mTcdcid+"^"+mCpzt;
            }
        }
        // Braces wrap the item list, so an empty datas would give "{}"; bkxd never sends with an
        // empty list.
        ReturnStr="{"+ReturnStr+"}";
        return ReturnStr;
    }



    //清空所有点单商品
    private void delAllxfsp(String mctbh){
        // Clears both the item rows and the xfzd rows for this table.
        db=myDBHelper.getWritableDatabase();
        db.delete("xfsp","ct_bh = ?", new String[]{mctbh});
        db.delete("xfzd","ct_bh = ?", new String[]{mctbh});
        db.close();
    }
    //删除点单商品(台位编号，商品编号，点单ID，商品类别）
    private void delxfsp(String mctbh,String mspbh,double mdcid,String msplb){
        db=myDBHelper.getWritableDatabase();
        // Selection arguments are strings, so the double id is passed as its String.valueOf text.
        db.delete("xfsp","ct_bh = ? and dc_id =?", new String[]{mctbh,String.valueOf(mdcid)});
        // For a "套餐" item, rows whose tcdc_id equals this item's dc_id are removed along with it.
        if(msplb.equals("套餐")){db.delete("xfsp","ct_bh = ? and tcdc_id =?", new String[]{mctbh,String.valueOf(mdcid)});}
        Cursor cursor = db.query("xfsp", null, "ct_bh = ?", new String[]{mctbh}, null, null, "dc_id ASC");
        // When no xfsp rows remain for the table, its xfzd rows are deleted as well, the same pair
        // of tables that delAllxfsp clears.
        if(!cursor.moveToFirst())db.delete("xfzd","ct_bh = ?", new String[]{mctbh});//判断是否已无商品
        cursor.close();
        db.close();
    }

    //绑定已点商品列表
    private void getxfsp(String mctbh){
        //初始合计数量金额变量
        Double mSl=0.0;
        Double mJe=0.0;
        // Clearing first keeps the list from holding the same item twice across reloads.
        datas.clear();
        db=myDBHelper.getWritableDatabase();
        // Rows come back ordered by dc_id, and that order is the one shown on screen and sent by
        // getxfqd.
        Cursor cursor = db.query("xfsp", null, "ct_bh = ?", new String[]{mctbh}, null, null, "dc_id ASC");
        if (cursor.moveToFirst()){
            do{
                CartListviewBean car=new CartListviewBean();
                String mCtbh =cursor.getString(cursor.getColumnIndex("ct_bh"));
                String mSplb=cursor.getString(cursor.getColumnIndex("sp_lb"));
                String mSpbh=cursor.getString(cursor.getColumnIndex("sp_bh"));
                String mSpmc=cursor.getString(cursor.getColumnIndex("sp_mc"));
                String mSpdw=cursor.getString(cursor.getColumnIndex("sp_dw"));
                Double mXfsl=cursor.getDouble(cursor.getColumnIndex("xf_sl"));
                Double mSpdj=cursor.getDouble(cursor.getColumnIndex("sp_dj"));
                Double mDzbl=cursor.getDouble(cursor.getColumnIndex("dz_bl"));
                Double mXfje=cursor.getDouble(cursor.getColumnIndex("xf_je"));
                Double mYhje=cursor.getDouble(cursor.getColumnIndex("yh_je"));
                String mSpzt=cursor.getString(cursor.getColumnIndex("sp_zt"));
                String mBzxx=cursor.getString(cursor.getColumnIndex("bz_xx"));
                String mZhsp=cursor.getString(cursor.getColumnIndex("zh_sp"));
                String mTcnr=cursor.getString(cursor.getColumnIndex("tc_nr"));
                String mTcbh=cursor.getString(cursor.getColumnIndex("tc_bh"));
                String mTcmc=cursor.getString(cursor.getColumnIndex("tc_mc"));
                Double mDcid=cursor.getDouble(cursor.getColumnIndex("dc_id"));
                Double mTcdcid=cursor.getDouble(cursor.getColumnIndex("tcdc_id"));
                String mCpzt=cursor.getString(cursor.getColumnIndex("cp_zt"));
                //计算合计数量金额
                if(mTcnr.equals("F")){mSl+=mXfsl;mJe+=mXfje;}
                // The totals above count only rows whose tc_nr equals "F"; rows with any other
                // tc_nr are still listed but are not added.
                car.setmCtbh(mCtbh);
                car.setmSplb(mSplb);
                car.setmSpbh(mSpbh);
                car.setmSpmc(mSpmc);
                car.setmSpdw(mSpdw);
                car.setmXfsl(mXfsl);
                car.setmSpdj(mSpdj);
                car.setmDzbl(mDzbl);
                car.setmXfje(mXfje);
                car.setmYhje(mYhje);
                car.setmSpzt(mSpzt);
                car.setmBzxx(mBzxx);
                car.setmZhsp(mZhsp);
                car.setmTcnr(mTcnr);
                car.setmTcbh(mTcbh);
                car.setmTcmc(mTcmc);
                car.setmDcid(mDcid);
                car.setmTcdcid(mTcdcid);
                car.setmCpzt(mCpzt);
                datas.add(car);
            }while(cursor.moveToNext());
        }
        //通知Adapter数据源更改
        cartListviewAdapter.notifyDataSetChanged();
        //关闭查询指针
        cursor.close();
        // The adapter has already been notified, so the list refreshes even though the totals are
        // set after the database is closed.
        db.close();
        //合计数量金额赋值
        String acSl=String.format("%.2f", mSl).replaceAll("0*$","").replaceAll("\\.$","");
        // The totals are formatted to two decimals, then trailing zeros and a trailing point are
        // removed: 12.50 becomes "12.5", 3.00 becomes "3", and 0 becomes "0".
        cart_hjsl_txt.setText(acSl);
        String acJe=String.format("%.2f", mJe).replaceAll("0*$","").replaceAll("\\.$","");
        cart_hjje_txt.setText(acJe);
    }
}
