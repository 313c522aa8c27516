/*
 * Shows the items ordered at one table, fetched from a server, and sends reminder requests for a
 * single item or for the whole order. postcdsp, postdpcd and postczd each reread the connection
 * settings, build a pipe-delimited request and start a SocketClientTask tagged getcdsp, DPCD or
 * CZD. The task sends one line and reads one reply line in gb2312; for a T reply to getcdsp it
 * keeps the text between the braces. onPostExecute, back on the UI thread, then rebuilds the list
 * through setxfsp. DPCD and CZD successes close the screen with F, and failures show the message
 * that getsockErr maps from the reply's error code.
 */
package com.norsaria.sjdc;

import adapter.BkcdBean;
import adapter.BkcdListviewAdapter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class BkcdActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Result code returned by CloseMy, which the exit button and both reminder successes use.
     */
    private int  UPDATE_CODE = 108;
    private int  REQUEST_CODE = 1;
    // 初始数据
    private List<BkcdBean> datas = new ArrayList<BkcdBean>();
    private BkcdListviewAdapter bkcdListviewAdapter;
    private ListView gridView;
    private String czy_Id="";  //操作员ID
    private String madid="";    //收银机号
    private String ctbh="";
    private String ctmc="";
    private int bkrs=0;
    /**
     * Counts pull-to-refresh gestures, capped at 10. A value above 0 turns on the success toast
     * after a list reload, so the initial load started in onCreate stays silent.
     */
    private int poid=0;
    private String[] replyFields;
    /**
     * Position of the last tapped item image; postdpcd reads the item code and dcid from datas at
     * this index.
     */
    private int mposition=0;
    private String port_num;
    private String ip_num;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkcd);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle!=null){
            czy_Id=bundle.getString("czyId");
            madid=bundle.getString("madid");
            ctbh=bundle.getString("ctbh");
            ctmc=bundle.getString("ctmc");
            bkrs=bundle.getInt("bkrs");
        }
        TextView bkcd_ctbh=findViewById(R.id.bkcd_ctbh);
        TextView bkcd_ctmc=findViewById(R.id.bkcd_ctmc);
        bkcd_ctbh.setText(ctbh);
        bkcd_ctmc.setText(ctmc);

        TextView bkcd_close_menu=findViewById(R.id.bkcd_close_menu);   //退出
        Button  bkcd_add_button=findViewById(R.id.bkcd_add_button);   //催整单

        bkcd_close_menu.setOnClickListener(this);
        bkcd_add_button.setOnClickListener(this);


        //创建刷新气泡
        SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        //消费商品列表
        gridView = findViewById(R.id.bkcd_listview);
        bkcdListviewAdapter = new BkcdListviewAdapter(BkcdActivity.this, datas);
        gridView.setAdapter(bkcdListviewAdapter);
        postcdsp();  //请求消费商品

        //条目图片点击事件
        bkcdListviewAdapter.setOnItemImgClickLitener(new BkcdListviewAdapter.OnItemImgClickLitener() {
            @Override
            public Void onItemImgClick(View view, int position) {
                // Stored before postdpcd runs, because postdpcd reads it while building the
                // request.
                mposition=position;
                postdpcd();
                return null;
            }
        });
        //刷新
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            if (poid<10){
                poid=poid+1;
            }
            postcdsp(); //刷新数据
            // The spinner is hidden right away rather than when the reply arrives, since postcdsp
            // only starts the background task.
            mSwipeRefreshLayout.setRefreshing(false); // 刷新完成，隐藏刷新图标
        });


    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bkcd_close_menu: // 退出
                CloseMy("F");
                break;
            case R.id.bkcd_add_button: // 催整
                postczd();
                break;
        }
    }

    /**
     * Returns the value flag and the table number to the caller under UPDATE_CODE and closes the
     * screen; every caller here passes F.
     */
    public void CloseMy(String mAcValue ) {
        Intent data = new Intent();
        data.putExtra("value", mAcValue);
        data.putExtra("mtwbh", ctbh); //返回台位号主台号
        setResult(UPDATE_CODE, data);
        finish();
    }


    /**
     * Maps the error code from a failed reply to a message. Code 10 and any value not listed keep
     * the default 未知错误, including the empty string from a missing reply or a failed connection.
     */
    private String  getsockErr(String ErrId){
        String rstr="未知错误";
        switch (ErrId){
            case "1":
                rstr="设备未登记";
                break;
            case "2":
                rstr="设备未授权";
                break;
            case "3":
                rstr="操作员未登记";
                break;
            case "4":
                rstr="下单打印机未开启";
                break;
            case "5":
                rstr="台位不存在";
                break;
            case "6":
                rstr="台位尚未开台";
                break;
            case "7":
                rstr="台位没有消费此商品";
                break;
            case "8":
                rstr="下单出口未设置下单打印";
                break;
            case "9":
                rstr="下单打印机未设置";
                break;
            case "10":
                break;
            case "11":
                rstr="台位没有消费商品";
                break;
        }
        return rstr;
    }

    private void postcdsp(){
        SharedPreferences mPreferences = getSharedPreferences("norsaria",MODE_PRIVATE);
        port_num = mPreferences.getString("portNum","6688");
        ip_num = mPreferences.getString("ipNum","192.168.0.99");
        String devNum = mPreferences.getString("devNum","");
        String passNum = mPreferences.getString("passNum","");
        // This request ends at the table number, and SocketClientTask appends |0 to it as it does
        // to every request.
        String strout = "0|getcdsp|"+devNum+"|"+madid+"|"+passNum+"|"+czy_Id+"|"+ctbh;
        new SocketClientTask().execute(strout,"getcdsp");
    }

    private void postdpcd(){
        SharedPreferences mPreferences = getSharedPreferences("norsaria",MODE_PRIVATE);
        port_num = mPreferences.getString("portNum","6688");
        ip_num = mPreferences.getString("ipNum","192.168.0.99");
        String devNum = mPreferences.getString("devNum","");
        String passNum = mPreferences.getString("passNum","");
        // Adds the table name and the code and dcid of the item at mposition, which the image tap
        // has just set.
        String strout = "0|DPCD|"+devNum+"|"+madid+"|"+passNum+"|"+czy_Id+"|"+ctbh+"|"+ctmc+"|"+datas.get(mposition).getmSpbh()+"|"+datas.get(mposition).getmDcid();
        new SocketClientTask().execute(strout,"DPCD");
    }

    private void postczd(){
        SharedPreferences mPreferences = getSharedPreferences("norsaria",MODE_PRIVATE);
        port_num = mPreferences.getString("portNum","6688");
        ip_num = mPreferences.getString("ipNum","192.168.0.99");
        String devNum = mPreferences.getString("devNum","");
        String passNum = mPreferences.getString("passNum","");
        String strout = "0|CZD|"+devNum+"|"+madid+"|"+passNum+"|"+czy_Id+"|"+ctbh+"|"+ctmc;
        new SocketClientTask().execute(strout,"CZD");
    }

    /**
     * Rebuilds datas from the brace content. Items are separated by pipes, and each holds at least
     * twelve caret-separated fields in a fixed order, with fields 4 to 7 parsed as doubles. An
     * empty string is skipped, since splitting it would still give one empty item.
     */
    private void setxfsp(String mtdspstr){
        String[] sps=mtdspstr.split("\\|");
        datas.clear();
        if(!mtdspstr.equals("")){
            for(int i=0;i<sps.length;i++){
                BkcdBean spBean = new BkcdBean();
                String[] splx=sps[i].split("\\^");
                spBean.setmSpbh(splx[0]);
                spBean.setmSpmc(splx[1]);
                spBean.setmSplb(splx[2]);
                spBean.setmSpdw(splx[3]);
                spBean.setmXfsl(Double.parseDouble(splx[4]));
                spBean.setmSpdj(Double.parseDouble(splx[5]));
                spBean.setmDzbl(Double.parseDouble(splx[6]));
                spBean.setmXfje(Double.parseDouble(splx[7]));
                spBean.setmXsrq(splx[8]);
                spBean.setmDcid(splx[9]);
                spBean.setmTcnr(splx[10]);
                spBean.setmTcmc(splx[11]);
                datas.add(spBean);
            }
        }
    }

    //取出大括号内的消费商品串
    private String getxfsp(String msgstr){
        // Takes the text after the first opening brace up to the next closing brace. The -1 limit
        // keeps empty pieces, so even when the brace ends the reply, {} yields an empty string and
        // thus an empty list.
        return msgstr.split("\\{")[1].split("\\}", -1)[0];
    }


    private class SocketClientTask extends AsyncTask<String, Void, String> {
        // Each task keeps its own request type and item list, so onPostExecute handles the reply
        // as the request that asked for it even when another task has run meanwhile.
        private String postLX;
        /**
         * Brace content of a successful getcdsp reply, handed from the background thread to
         * onPostExecute.
         */
        private String sps;

        @Override
        protected String doInBackground(String... params) {
            String str = params[0];
            postLX=params[1];
            String rstr="";
            try (Socket socket = new Socket()) {
                int port =  Integer.parseInt(port_num);
                //连接对应IP，端口的服务器
                socket.connect(new InetSocketAddress(ip_num, port), 5000);    //超时5000毫秒
                socket.setSoTimeout(30000);
                //发送数据
                PrintWriter pw = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                // The request gets a trailing |0 field and is sent as one line.
                pw.println(str+"|0");
                // 读取来自服务器的消息
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));
                String msg = reader.readLine();
                if (msg != null && !msg.isEmpty()) {
                    replyFields = msg.split("\\|");
                    // A T first field means success. Otherwise the third field is the error code,
                    // or it is empty when the reply has fewer than three fields.
                    if (replyFields[0].equals("T")) {
                        if (postLX.equals("getcdsp")) {
                            // The list is replaced in onPostExecute, on the UI thread, where the
                            // adapter is notified.
                            sps = getxfsp(msg);
                        }
                        rstr="T";
                    } else {
                        //返回错误
                        rstr=replyFields.length > 2 ? replyFields[2] : "";
                    }
                }
                pw.close();     //关闭PrintWriter
                reader.close();     //关闭BufferedReader
                socket.close();       //关闭Socket
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            // Empty when no reply line arrives or when connecting or parsing the port fails;
            // getsockErr turns that into the default message.
            return rstr;
        }
        @Override
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            if (str.equals("T")) {  //服务器返回正确
                // Success handling depends on the request type saved in this task; only the list
                // reload keeps the screen open.
                if (postLX.equals("getcdsp")) {
                    setxfsp(sps);
                    bkcdListviewAdapter.notifyDataSetChanged();
                    if (poid>0){
                        Toast.makeText(BkcdActivity.this,"消费商品更新成功！",Toast.LENGTH_SHORT).show();
                    }
                }else if (postLX.equals("DPCD")){
                    Toast.makeText(BkcdActivity.this,"单品催单发送成功！",Toast.LENGTH_SHORT).show();
                    CloseMy("F");
                }else if (postLX.equals("CZD")){
                    Toast.makeText(BkcdActivity.this,"催整单发送成功！",Toast.LENGTH_SHORT).show();
                    CloseMy("F");
                }

            }else{
                String errinfo= getsockErr(str);
                if (postLX.equals("getcdsp")){
                    Toast.makeText(BkcdActivity.this,"更新商品失败，原因："+errinfo,Toast.LENGTH_SHORT).show();
                }else if (postLX.equals("DPCD")){
                    Toast.makeText(BkcdActivity.this,"单品催单失败，原因："+errinfo,Toast.LENGTH_SHORT).show();
                }else if(postLX.equals("CZD")){
                    Toast.makeText(BkcdActivity.this,"催整单失败，原因："+errinfo,Toast.LENGTH_SHORT).show();
                }

            }
        }

    }

}
