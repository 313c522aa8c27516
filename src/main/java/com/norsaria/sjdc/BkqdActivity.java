/*
 * Shows the dishes a table has ordered but not yet settled, fetched from an ordering server over a
 * plain TCP socket, and lets the user send a start-order request for that table. onCreate takes
 * the operator, device and table from the launching Intent, binds the list adapter to datas and
 * starts the first fetch. Each pull-to-refresh starts another fetch. postqdsp and postqd build a
 * pipe-separated request that SocketClientTask sends on a background thread. Back on the UI
 * thread, onPostExecute refills datas or shows a toast, and a successful start order closes the
 * screen through CloseMy.
 */
package com.norsaria.sjdc;

import adapter.BkcdBean;
import adapter.BkqdListviewAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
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

/**
 * Both requests use ip_num and port_num, which the post methods reload from preferences just
 * before each task starts, so a changed server address takes effect on the next request.
 */
public class BkqdActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Result code 108 that CloseMy passes to setResult.
     */
    private int UPDATE_CODE=108;
    private int REQUEST_CODE=1;
    private String czy_Id="";
    private String madid="";
    private String ctbh="";
    private String ctmc="";
    private int bkrs=0;

    private String[] replyFields;
    private String ip_num;//ip地址
    private String port_num;//端口号

    /**
     * The adapter holds this same list instance, and setxfsp clears and refills it in place, so
     * the adapter has to be notified after each refill rather than given a new list.
     */
    private List<BkcdBean> datas = new ArrayList<>();
    private BkqdListviewAdapter bkqdListviewAdapter;
    private String posstr;
    /**
     * Counts pull-to-refresh gestures and stops at 10; only whether it is above zero is read, so
     * the first automatic load stays silent and later successful refreshes show a toast.
     */
    private int poid = 0;

    private ListView gridView;

    private int mposition;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkqd);

        // The extras are optional; without a Bundle the fields keep their empty defaults and
        // requests go out with empty ids.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            czy_Id = bundle.getString("czyId");//厨师ID
            madid = bundle.getString("madid");//设备id
            ctbh = bundle.getString("ctbh");//台位编号
            ctmc = bundle.getString("ctmc");//台位名称
            bkrs = bundle.getInt("bkrs");//就餐人数
        }

        TextView bkqd_ctbh = findViewById(R.id.bkqd_ctbh);
        TextView bkqd_ctmc = findViewById(R.id.bkqd_ctmc);
        bkqd_ctbh.setText(ctbh);
        bkqd_ctmc.setText(ctmc);

        TextView bkqd_close = findViewById(R.id.bkqd_close_menu);
        Button bkqd_add_button = findViewById(R.id.bkqd_add_button);

        bkqd_close.setOnClickListener(this);
        bkqd_add_button.setOnClickListener(this);
        // 刷新组件
        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh_layout);

        gridView = findViewById(R.id.bkqd_listview);

        bkqdListviewAdapter = new BkqdListviewAdapter(this, datas);
        gridView.setAdapter(bkqdListviewAdapter);
        //已点未清
        postqdsp();

        // The spinner is stopped at once, before any reply arrives, because postqdsp only starts
        // an asynchronous task and returns.
        refreshLayout.setOnRefreshListener(() -> {
            if(poid<10){
                poid=poid + 1;
            }
            //已点未清
            postqdsp();
            refreshLayout.setRefreshing(false);
        });
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bkqd_close_menu:
                //返回
                CloseMy("F");
                break;
            case R.id.bkqd_add_button:
                //台位起单
                postqd();
                break;
            default:
        }
    }
    /**
     * Returns to the caller with result code 108, the given flag under value and the table number
     * under mtwbh, then finishes; both close paths in this screen pass F.
     */
    public void CloseMy(String mAcValue) {
        Intent intent = new Intent();
        intent.putExtra("value",mAcValue);
        intent.putExtra("mtwbh",ctbh);
        setResult(UPDATE_CODE, intent);
        finish();
    }

    /**
     * Maps the error code taken from the third reply field to a message. Codes 1 to 9 and 11 are
     * known; any other value gives the unknown-error text, including 10, or an empty string from a
     * short reply or a failed connection.
     */
    private String getsockErr(String mid){
        String reterr ;
        switch (mid){
            case "1":
                //设备未登记
                reterr="设备未登记";
                break;
            case "2":
                //设备未授权
                reterr="设备未授权";
                break;
            case "3":
                //操作员未登记
                reterr="操作员未登记";
                break;
            case "4":
                reterr="下单打印机未开启";
                break;
            case "5":
                //台位不存在
                reterr="台位不存在";
                break;
            case "6":
                reterr="台位尚未开台";
                break;
            case "7":
                reterr="台位没有消费此商品";
                break;
            case "8":
                reterr="下单出口未设置下单打印";
                break;
            case "9":
                reterr="下单打印机未设置";
                break;
            case "11":
                reterr="台位没有消费商品";
                break;
            default:
                reterr="未知错误";
        }
        return reterr;
    }

    /**
     * Reloads the server address and credentials from the norsaria preferences on every call, with
     * port 6688 as the default. With device D, id M, password P, operator C and table T the
     * message is 0|getqdsp|D|M|P|C|T, and the task appends a trailing |0.
     */
    private void postqdsp(){
        SharedPreferences sharedP = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        port_num = sharedP.getString("portNum", "6688");
        ip_num = sharedP.getString("ipNum", "192.168.0.99");
        String mdevnum = sharedP.getString("devNum", "");
        String mpassnum = sharedP.getString("passNum", "");
        //mparm:      设备编号|设备id|密码|厨师id|台位编号
        //mrqdsj:     0|getqdsp|+mparm
        String mparm = mdevnum+"|"+madid+"|"+mpassnum+"|"+czy_Id+"|"+ctbh;
        String strmrqdsj = "0|getqdsp|"+mparm;

        SocketClientTask socketClientTask = new SocketClientTask();
        socketClientTask.execute(strmrqdsj, "getqdsp");//执行
    }

    /**
     * Works like postqdsp but sends the QD command and adds the table name as a sixth parameter;
     * because the request type is QD, a successful reply closes the screen.
     */
    private void postqd(){
        SharedPreferences sharedP = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        port_num = sharedP.getString("portNum", "6688");
        ip_num = sharedP.getString("ipNum", "192.168.0.99");
        String mdevnum = sharedP.getString("devNum", "");
        String mpassnum = sharedP.getString("passNum", "");
        //mparm:
        //         设备编号|设备id|密码|厨师id|台位编号|台位名称
        //mrqdsj:     0|QD|+mparm
        String mparm = mdevnum+"|"+madid+"|"+mpassnum+"|"+czy_Id+"|"+ctbh+"|"+ctmc;
        String strmrqdsj = "0|QD|"+mparm;

        SocketClientTask socketClientTask = new SocketClientTask();
        socketClientTask.execute(strmrqdsj, "QD");//执行
    }

    /**
     * Returns the text between the first { and the next }. For T|x|{a^b|c^d}, splitting on { gives
     * T|x| and a^b|c^d}, and splitting the second part on } gives a^b|c^d. The limit -1 keeps
     * empty pieces, so {} yields an empty string rather than an empty array.
     */
    private String getxfsp(String mtdspstr){
        String s = mtdspstr.split("\\{")[1].split("\\}", -1)[0];
        return s;
    }
    /**
     * Rows are separated by | and fields by ^. Each row needs at least twelve fields, and fields 4
     * to 7 are parsed as doubles. An empty payload leaves datas empty, because splitting it would
     * otherwise give one blank row.
     */
    private void setxfsp(String mtdspstr){
        String[] strings = mtdspstr.split("\\|");
        // Cleared before the loop, so a success reply with no rows empties the list on screen.
        datas.clear();
        if(!mtdspstr.equals("")){
            for (int i = 0; i < strings.length; i++) {
                BkcdBean cdsp=new BkcdBean();
                String[] hjs=strings[i].split("\\^");
                cdsp.setmSpbh(hjs[0]);
                cdsp.setmSpmc(hjs[1]);
                cdsp.setmSplb(hjs[2]);
                cdsp.setmSpdw(hjs[3]);
                cdsp.setmXfsl(Double.parseDouble(hjs[4]));
                cdsp.setmSpdj(Double.parseDouble(hjs[5]));
                cdsp.setmDzbl(Double.parseDouble(hjs[6]));
                cdsp.setmXfje(Double.parseDouble(hjs[7]));
                cdsp.setmXsrq(hjs[8]);
                cdsp.setmDcid(hjs[9]);
                cdsp.setmTcnr(hjs[10]);
                cdsp.setmTcmc(hjs[11]);
                datas.add(cdsp);
            }
        }
    }

    /**
     * One instance is created per request, because an AsyncTask can be executed only once. Its
     * params are the full message and the request type.
     */
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        private String postLX;//post请求类型
        private String xfspstr;

        @Override
        protected String doInBackground(String... params) {
            String msg = params[0];
            // Stored on this task so onPostExecute can tell which request this was, even when
            // another task has run meanwhile.
            postLX = params[1];
            String result = "";
            try (Socket socket = new Socket()) {
                int port = Integer.parseInt(port_num);
                // The connect waits at most 5 s and each read at most 30 s. A timeout raises an
                // IOException, which is caught and leaves result empty.
                socket.connect(new InetSocketAddress(ip_num, port), 5000);//5s超时
                socket.setSoTimeout(30000);
                // Autoflush is on, so println sends the line immediately; both directions use
                // GB2312.
                PrintWriter out = new PrintWriter(new
                        OutputStreamWriter(socket.getOutputStream(), "GB2312"), true);
                out.println(msg+"|0");//输出字符串写入服务器
                BufferedReader in = new BufferedReader(new
                        InputStreamReader(socket.getInputStream(), "GB2312")); //读入服务器返回来的字符串
                // Only the first reply line is read. A first field of T means success; otherwise
                // the third field holds the error code, so F|x|5 yields 5, which is shown as the
                // missing-table message.
                String line = in.readLine();
                if (line != null && !line.isEmpty()) {
                    replyFields = line.split("\\|");
                    if(replyFields[0].equals("T")){
                        if (postLX.equals("getqdsp")) {
                            // The list is refilled in onPostExecute, on the UI thread, where the
                            // adapter is told.
                            xfspstr = getxfsp(line);
                        }
                        result = "T";
                    }else{
                        result = replyFields.length > 2 ? replyFields[2] : "";
                    }
                }

                out.close();
                in.close();
                socket.close();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result, from an empty reply or a caught exception, falls into the else
            // branch and shows the unknown-error text.
            if(result.equals("T")){
                if (postLX.equals("getqdsp")) {
                    setxfsp(xfspstr);
                    bkqdListviewAdapter.notifyDataSetChanged();
                    if (poid>0){
                        Toast.makeText(BkqdActivity.this,"消费商品更新成功！",Toast.LENGTH_SHORT).show();
                    }
                }
                // The screen closes only after a successful start order; after a failure it stays
                // open and the user can send again.
                if(postLX.equals("QD")){
                    Toast.makeText(BkqdActivity.this,"台位起单发送成功！",Toast.LENGTH_SHORT).show();
                    //关闭当前页面
                    CloseMy("F");
                }

            }else{
                String mettrr=getsockErr(result);
                if (postLX.equals("getqdsp")) {
                    Toast.makeText(BkqdActivity.this,"更新商品失败，原因："+mettrr,Toast.LENGTH_SHORT).show();
                }
                if(postLX.equals("QD")){
                    Toast.makeText(BkqdActivity.this,"台位起单失败，原因："+mettrr,Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
