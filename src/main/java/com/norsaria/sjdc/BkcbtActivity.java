/*
 * Lets the operator pick tables that are merged into a main table and asks a server over a socket
 * to split them back out. onCreate reads the operator, terminal and main-table values from the
 * intent and loads the merged tables from the local ctb table into a three-column grid. Each tap
 * toggles a table number in a comma-separated selection shown in bkbt_cftw_txt. bkcbd builds a
 * pipe-delimited request from that selection and the stored connection settings, then runs
 * SocketClientTask. Only when the server answers T does onPostExecute call UPTateData to clear the
 * merge fields locally and then CloseMy to return the result.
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

public class BkcbtActivity extends AppCompatActivity implements View.OnClickListener {
    private int  REQUEST_CODE = 1;
    /**
     * Result code sent back through setResult by CloseMy, on both the success path and the exit
     * path.
     */
    private int  UPDATE_CODE =107;
    private Dataconn dataconn=new Dataconn();
    private Context mContext;
    private MyDBOpenHelper myDBHelper;
    private SQLiteDatabase db;
    private RecyclerView gridView;
    private RecyclerviewCtbAdapter gridViewAdapter;
    private List<GridBean> datas = new ArrayList<GridBean>();


    private TextView bkbt_cftw_txt;
    private Button bkcbt_add_button;
    private TextView bkcbd_close_menu;
    private int mposition= -1;
    private String[] replyFields;
    /**
     * Color strings for grid cells; getctbdata gives every merged table index 1, or index 5 when
     * its yj_sd column is T.
     */
    private String[] res={"#2d653e","#cd3232","#2f99ca","#fd9b01","#969797","#9a00fe"};

    private String czy_Id="";  //操作员ID
    private String madid="";    //收银机号
    private String ctbh="";
    private String ctmc="";
    /**
     * Sent as the field after the table name in the CBT request.
     */
    private int bkrs=0;
    private String ip_num;
    private String port_num;
    /**
     * True while a SocketClientTask is running. bkcbd refuses to send while it is set, and
     * onPostExecute clears it whatever the reply, so a failed request can still be retried.
     */
    private Boolean soketzt=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkcbt);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle!=null){
            czy_Id=bundle.getString("czyId");
            madid=bundle.getString("madid");
            ctbh=bundle.getString("ctbh");
            ctmc=bundle.getString("ctmc");
        }
        myDBHelper= dataconn.getMyDBHelper(this);
        bkcbt_add_button=findViewById(R.id.bkcbt_add_button);
        bkcbd_close_menu=findViewById(R.id.bkcbd_close_menu);
        bkcbd_close_menu.setOnClickListener(this);
        bkcbt_add_button.setOnClickListener(this);

        TextView bkbt_twbh_txt=findViewById(R.id.bkbt_twbh_txt);
        TextView bkbt_twmc_txt=findViewById(R.id.bkbt_twmc_txt);
        bkbt_cftw_txt=findViewById(R.id.bkbt_cftw_txt);

        bkbt_twbh_txt.setText(ctbh);
        bkbt_twmc_txt.setText(ctmc);
        // The selection starts empty, so bkcbd rejects a submit until at least one grid cell has
        // been tapped.
        bkbt_cftw_txt.setText("");

        //并入主台的台位
        gridView = (RecyclerView) findViewById(R.id.gridview);
        GridLayoutManager gridLayoutManager= new GridLayoutManager(this,3,GridLayoutManager.VERTICAL,false);
        gridView.setLayoutManager(gridLayoutManager);
        gridViewAdapter = new RecyclerviewCtbAdapter(BkcbtActivity.this,datas);
        gridView.setAdapter(gridViewAdapter);
        // Fills datas, the same list the adapter shows, so the click listener below can index it
        // with the adapter position.
        getctbdata();


        //条目点击事件
        gridViewAdapter.setOnItemClickLitener(new RecyclerviewCtbAdapter.OnItemClickLitener() {
            @Override
            public Void onItemClick(View view, int position) {
                String mcttw=bkbt_cftw_txt.getText().toString().trim();
                String mNowTw=datas.get(position).getmCtbh();

                //按逗号分隔的整项比较，避免台号互为子串时误判
                if ((","+mcttw+",").contains(","+mNowTw+",")){
                    // A selection holding only this table is emptied directly. Going through the
                    // replace would leave a single comma, and trimming both ends of it would fail.
                    if (mcttw.equals(mNowTw)){
                        bkbt_cftw_txt.setText("");
                    }else{
                        // Wrapping both ends in commas lets one replace drop the item wherever it
                        // sits, and the substring then strips the added commas. For example,
                        // selection 12,3 with a tap on 3 gives ,12,3, then ,12, and finally 12.
                        mcttw=(","+mcttw+",").replace(","+mNowTw+",",",");
                        mcttw=mcttw.substring(1,mcttw.length()-1);
                        bkbt_cftw_txt.setText(mcttw);
                    }
                }else{
                    // An empty selection takes the number alone, so the text never starts with a
                    // comma; otherwise the number is appended, so 12 and then 5 gives 12,5.
                    if (mcttw.equals("")){
                        bkbt_cftw_txt.setText(mNowTw);
                    }else{
                        bkbt_cftw_txt.setText(mcttw+","+mNowTw);
                    }
                }
                return null;
            }
        });

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bkcbd_close_menu: // 退出
                CloseMy("F");
                break;
            case R.id.bkcbt_add_button: // 撤并台
                bkcbd();
                break;
        }
    }

    /**
     * Returns the value flag (T after a successful split, F on exit) and the main table number to
     * the caller under UPDATE_CODE, then closes the screen.
     */
    public void CloseMy(String mAcValue ) {
        Intent data = new Intent();
        data.putExtra("value", mAcValue);
        data.putExtra("mtwbh", ctbh); //返回并台主台号
        setResult(UPDATE_CODE, data);
        finish();
    }
    public void bkcbd(){
        String mcftwh=bkbt_cftw_txt.getText().toString().trim();
        if (mcftwh.equals("")){
            Toast.makeText(BkcbtActivity.this,"选择要撤并的台位!",Toast.LENGTH_SHORT).show();
        }else if(soketzt){
            Toast.makeText(BkcbtActivity.this,"请不要重复点击!",Toast.LENGTH_SHORT).show();
        }else{
            //发送撤并台请求
            SharedPreferences mPreferences = getSharedPreferences("norsaria",MODE_PRIVATE);
            // The connection settings are reread on each submit and stored in fields that the
            // background task reads when it connects.
            port_num = mPreferences.getString("portNum","6688");
            ip_num = mPreferences.getString("ipNum","192.168.0.99");
            String devNum = mPreferences.getString("devNum","");
            String passNum = mPreferences.getString("passNum","");
            // The selection travels as one braced field, so a selection of 12,3 is sent as {12,3}.
            String mcftw="{"+mcftwh+"}";
            // Fields are pipe-separated with a trailing pipe; SocketClientTask appends end|0
            // before sending, giving a line such as 0|CBT|...|{12,3}|end|0.
            String strout = "0|CBT|"+devNum+"|"+madid+"|"+passNum+"|"+czy_Id+"|"+ctbh+"|"+ctmc+"|"+bkrs+"|"+mcftw+"|";
            soketzt=true;
            new SocketClientTask().execute(strout);
        }

    }


    /**
     * Maps the error code taken from a failed reply to a message. Any other value maps to 未知错误,
     * including the empty string returned when no reply arrives or the connection fails.
     */
    private String getsockErr(String ErrId){
        String ErrS="";
        switch (ErrId){
            case "1":
                ErrS="设备未登记";
                break;
            case "2":
                ErrS="设备未授权";
                break;
            case "3":
                ErrS="操作员未登记";
                break;
            case "4":
                ErrS="禁止无线终端撤并台";
                break;
            case "5":
                ErrS="主台位不能为空";
                break;
            case "6":
                ErrS="并入台位不能为空";
                break;
            default:
                ErrS="未知错误";
        }
        return ErrS;
    }



    /**
     * Rebuilds datas from the tables whose zt_bh points at the current main table, leaving out the
     * main table itself. Every entry is badged 并 and colored from res.
     */
    private void getctbdata(){
        datas.clear();
        String selection="zt_bh=? and ct_bh<>?";
        String[] selectionArgs={String.valueOf(ctbh),String.valueOf(ctbh)};
        Cursor cursor = myDBHelper.getReadableDatabase().query("ctb",null,selection,selectionArgs,null,null,null);
        if (cursor.moveToFirst()) {
            do {
                GridBean GBean = new GridBean();
                String ct_bh = cursor.getString(cursor.getColumnIndex("ct_bh"));
                String ct_mc = cursor.getString(cursor.getColumnIndex("ct_mc"));
                String ct_qy = cursor.getString(cursor.getColumnIndex("ct_qy"));
                String ct_zt = cursor.getString(cursor.getColumnIndex("ct_zt"));
                String ct_sd = cursor.getString(cursor.getColumnIndex("yj_sd"));
                int ct_zw = cursor.getInt(cursor.getColumnIndex("ct_zw"));
                int bk_rs=cursor.getInt(cursor.getColumnIndex("bk_rs"));
                String hb_zt = cursor.getString(cursor.getColumnIndex("hb_zt"));
                String sf_zt = cursor.getString(cursor.getColumnIndex("sf_zt"));
                String zt_bh = cursor.getString(cursor.getColumnIndex("zt_bh"));
                GBean.setmCtbh(ct_bh);
                GBean.setmCtmc(ct_mc);
                GBean.setmCtqy(ct_qy);
                GBean.setmCtzt(ct_zt);
                GBean.setmCtzw(ct_zw);
                GBean.setmBkrs(bk_rs);
                GBean.setResId(res[1]);
                GBean.setmCtztbs("并");
                if(ct_sd.equals("T")){
                    GBean.setResId(res[5]);
                }
                GBean.setmYjsd(ct_sd);
                GBean.setmHbzt(hb_zt);
                GBean.setmSfzt(sf_zt);
                GBean.setmZtbh(zt_bh);
                datas.add(GBean);
            } while (cursor.moveToNext());
            gridViewAdapter.notifyDataSetChanged();
        }
        cursor.close();

    }

    /**
     * Runs only after the server confirms the split. It clears hb_zt, sf_zt and zt_bh on each
     * selected table, then clears the main table as well once no other table still points at it.
     */
    private void UPTateData(){
        String[] smztbh=bkbt_cftw_txt.getText().toString().trim().split(",");
        //更新本地台位区域表并台状态
        db= myDBHelper.getWritableDatabase();
        ContentValues values=new ContentValues();
        // split always yields at least one element, and each element updates its own row; the same
        // ContentValues is cleared and refilled on each pass.
        for(int k = 0; k < smztbh.length ; k ++){
            String whereClause="ct_bh = ?";
            String[] whereValue={smztbh[k]};  //条件值
            values.clear();
            values.put("hb_zt","F");
            values.put("sf_zt","F");
            values.put("zt_bh","");
            db.update("ctb",values,whereClause,whereValue);
        }
        //检查主台是否还有并入的台位，没有的话清除主台的并台状态
        Cursor mctb = db.query("ctb",null,"zt_bh=? and ct_bh<>?",new String[]{String.valueOf(ctbh),String.valueOf(ctbh)},null,null,null);
        if (mctb.getCount()==0){
            values.put("hb_zt","F");
            values.put("sf_zt","F");
            values.put("zt_bh","");
            String whereClause="ct_bh = ?";
            String[] whereValue={ctbh};  //条件值
            db.update("ctb",values,whereClause,whereValue);
        }
        mctb.close();
        db.close(); //关闭数据库
    }

    private class SocketClientTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String str = params[0];
            String rstr="";
            try (Socket socket = new Socket()) {
                int port =  Integer.parseInt(port_num);
                //连接对应IP，端口的服务器
                socket.connect(new InetSocketAddress(ip_num, port), 5000);    //超时5000毫秒
                socket.setSoTimeout(30000);
                //发送数据
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                // println with autoflush sends the line at once; the server's answer is read as a
                // single line in the same gb2312 encoding.
                pw.println(str+"end"+"|0");
                // 读取来自服务器的消息
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));
                String msg = reader.readLine();
                if (msg != null && !msg.isEmpty()) {
                    // A reply whose first field is T means success. Otherwise the third field is
                    // taken as the error code, and a reply with fewer than three fields gives an
                    // empty code.
                    replyFields = msg.split("\\|");
                    if (replyFields[0].equals("T")) {
                        rstr="T";
                    } else {
                        //返回错误
                            rstr=replyFields.length > 2 ? replyFields[2] : "";
                    }
                }
                pw.close();     //关闭PrintWriter
                reader.close();     //关闭BufferedReader
                socket.close();       //关闭Socket
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            // Empty when no line was read or when connecting or parsing the port failed.
            return rstr;
        }
        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            soketzt=false;
            // On success the local table is updated before the screen closes with T, so the caller
            // sees the split state. Any other value is shown together with its message from
            // getsockErr.
            if (str.equals("T")) {  //服务器返回正确
                UPTateData(); //更新本地台位表并台状态
                Toast.makeText(BkcbtActivity.this,"撤并台已成功发送!",Toast.LENGTH_SHORT).show();
                CloseMy("T");
            }else{
                String errinfo= getsockErr(str);
                Toast.makeText(BkcbtActivity.this,str+"撤并台失败！原因:"+errinfo,Toast.LENGTH_SHORT).show();

            }


            }

        }

}
