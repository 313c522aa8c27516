/*
 * Lists the items a table has consumed that can still be returned, fetched from the ordering
 * server over a TCP socket, and opens a detail screen for the item whose image is tapped. onCreate
 * takes the operator, device, table and guest count from the Intent, shows them, binds the adapter
 * to datas and starts the first fetch. Pull-to-refresh repeats the fetch. posttdsp sends the
 * credentials through SocketClientTask, whose onPostExecute refills datas on success. The detail
 * screen is started for a result, and when it reports T this screen closes too, passing F to its
 * own caller.
 */
package com.norsaria.sjdc;

import adapter.BktdBean;
import adapter.BktdListviewAdapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Server address and port are reloaded from preferences into ip_num and port_num before each task
 * starts, and the background thread reads them from there.
 */
public class BktdActivity extends AppCompatActivity implements View.OnClickListener{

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
     * The adapter shares this list instance, and settdsp refills it in place, so
     * notifyDataSetChanged has to follow each refill.
     */
    private List<BktdBean> datas = new ArrayList<>();
    private BktdListviewAdapter bktdListviewAdapter;
    /**
     * Counts pull-to-refresh gestures; only whether it is above zero is read, so the first
     * automatic load shows no toast.
     */
    private int poid = 0;

    private ListView gridView;

    /**
     * Starts at 0. It is set and read within one tap handler, so no refill of datas can run
     * between the two.
     */
    private int mposition=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bktd);

        Bundle bundle = getIntent().getExtras();
        if(bundle!=null){
            czy_Id = bundle.getString("czyId");//厨师ID
            madid = bundle.getString("madid");//设备id
            ctbh = bundle.getString("ctbh");//台位编号
            ctmc = bundle.getString("ctmc");//台位名称
            bkrs = bundle.getInt("bkrs");//就餐人数
        }

        TextView bktd_twbh_txt = findViewById(R.id.bktd_twbh_txt);
        TextView bktd_twmc_txt = findViewById(R.id.bktd_twmc_txt);
        TextView bktd_rzrs_txt = findViewById(R.id.bktd_rzrs_txt);
        bktd_twbh_txt.setText(ctbh);
        bktd_twmc_txt.setText(ctmc);
        // The guest count is an int, so it is turned into a String first; setText given a bare int
        // treats it as a string resource id.
        bktd_rzrs_txt.setText(bkrs+"");

        TextView bktd_close = findViewById(R.id.bktd_close_menu);

        bktd_close.setOnClickListener(this);
        // 刷新组件
        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh_layout);

        gridView = findViewById(R.id.bktd_listview);

        bktdListviewAdapter = new BktdListviewAdapter(this, datas);
        gridView.setAdapter(bktdListviewAdapter);
        //已点未清
        posttdsp();

        bktdListviewAdapter.setOnItemImgClickLitener(new BktdListviewAdapter.OnItemImgClickLitener() {
            @Override
            public Void onItemImgClick(View view, int position) {
                // Saved first because goBktdxxActivity reads the remaining fields from datas at this
                // index.
                mposition=position;
                // Returnable quantity is consumed minus already returned, e.g. 3.0 − 1.0 = 2.0,
                // shown as "2.00". A value of 0.5 formats as ".50", which parseDouble still reads
                // back as 0.5; the separator is '.' in any locale.
                double mktsl= datas.get(position).getmXfsl()-datas.get(position).getmTdsl();
                DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                String sktsl=df.format(mktsl);
                goBktdxxActivity(datas.get(position).getmSpbh(),
                        datas.get(position).getmSpmc(),
                        sktsl,
                        datas.get(position).getmDcid());
                return null;
            }


        });

        // The spinner is stopped at once because posttdsp only starts the task; the list changes
        // later, when the reply arrives.
        refreshLayout.setOnRefreshListener(() -> {
            poid = poid + 1;
            //已点未清
            posttdsp();
            refreshLayout.setRefreshing(false);
        });
    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bktd_close_menu:
                //返回
                CloseMy("F");
                break;
            default:
        }
    }
    /**
     * Returns to the caller with result code 108, the given flag under value and the table number
     * under mtwbh, then finishes.
     */
    public void CloseMy(String mAcValue) {
        Intent intent = new Intent();
        intent.putExtra("value",mAcValue);
        intent.putExtra("mtwbh",ctbh);
        setResult(UPDATE_CODE, intent);
        finish();
    }
    /**
     * Takes the item number, name, returnable quantity as a String and dispatch id, in that order.
     * The quantity is parsed back to a double, so 2.00 arrives as 2.0 under ktsl. All other fields
     * come from datas at mposition, and the detail screen is started with request code 1 so
     * onActivityResult can recognise its reply.
     */
    private void goBktdxxActivity(String... args) {
        String mspbh = args[0];
        String mspmc = args[1];
        Double mktsl = Double.parseDouble(args[2]);
        String mdcid = args[3];

        Bundle bundle = new Bundle();
        bundle.putString("madid", madid);
        bundle.putString("czyId",czy_Id);
        bundle.putString("ctbh",ctbh);
        bundle.putString("ctmc",ctmc);
        bundle.putInt("bkrs",bkrs);
        bundle.putString("spbh", mspbh);
        bundle.putString("spmc", mspmc);
        bundle.putString("splb", datas.get(mposition).getmSplb());
        bundle.putString("spdw", datas.get(mposition).getmSpdw());
        bundle.putDouble("ktsl", mktsl);
        bundle.putDouble("xfsl", datas.get(mposition).getmXfsl());
        bundle.putDouble("spdj", datas.get(mposition).getmSpdj());
        bundle.putDouble("dzbl", datas.get(mposition).getmDzbl());
        bundle.putDouble("xfje", datas.get(mposition).getmXfje());
        bundle.putString("bzxx", datas.get(mposition).getmBzxx());
        bundle.putString("dcid", mdcid);

        Intent i = new Intent(this, BktdxxActivity.class);
        i.putExtras(bundle);
        startActivityForResult(i, REQUEST_CODE);
    }
    /**
     * Reads the server address and credentials from preferences on every call. Unlike the fetch on
     * the order screen, it passes only the parameters; the task wraps them as 0|gettdsp|…|0.
     */
    private void posttdsp(){
        SharedPreferences sharedP = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        port_num = sharedP.getString("portNum", "6688");
        ip_num = sharedP.getString("ipNum", "192.168.0.99");
        String mdevnum = sharedP.getString("devNum", "");
        String mpassnum = sharedP.getString("passNum", "");
        //mparm:      设备编号|设备id|密码|厨师id|台位编号
        //mrqdsj:     0|gettdsp|+mparm
        String mparm = mdevnum+"|"+madid+"|"+mpassnum+"|"+czy_Id+"|"+ctbh;
        SocketClientTask socketClientTask = new SocketClientTask();
        socketClientTask.execute(mparm);//执行
    }

    /**
     * Extracts the text between the first { and the following }; for {} it gives an empty string
     * because of the -1 limit.
     */
    private String gettdsp(String mtdspstr){
        String s = mtdspstr.split("\\{")[1].split("\\}", -1)[0];
        return s;
    }
    /**
     * Each |-separated row needs at least eleven ^-separated fields: fields 4 to 8 are parsed as
     * doubles, and 9 and 10 are kept as text. An empty payload leaves datas empty instead of
     * adding one blank row. For example, a row whose fields 4 and 8 are 3 and 1 is offered with a
     * returnable quantity of 2.00 when tapped.
     */
    private void settdsp(String mtdspstr){
        String[] strings = mtdspstr.split("\\|");
        datas.clear();
        if(!mtdspstr.equals("")){
            for (int i = 0; i < strings.length; i++) {
                BktdBean cdsp=new BktdBean();
                String[] hjs=strings[i].split("\\^");
                cdsp.setmSpbh(hjs[0]);
                cdsp.setmSpmc(hjs[1]);
                cdsp.setmSplb(hjs[2]);
                cdsp.setmSpdw(hjs[3]);
                cdsp.setmXfsl(Double.parseDouble(hjs[4]));
                cdsp.setmSpdj(Double.parseDouble(hjs[5]));
                cdsp.setmDzbl(Double.parseDouble(hjs[6]));
                cdsp.setmXfje(Double.parseDouble(hjs[7]));
                cdsp.setmTdsl(Double.parseDouble(hjs[8]));
                cdsp.setmBzxx(hjs[9]);
                cdsp.setmDcid(hjs[10]);
                datas.add(cdsp);
            }
        }
    }

    /**
     * One instance is created per request; params[0] is only the parameter part of the message,
     * and this task adds the command prefix and the trailing |0.
     */
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        private String chtdspstr;

        @Override
        protected String doInBackground(String... params) {
            String msg = params[0];
            String result = "";
            try (Socket socket = new Socket()) {
                int port = Integer.parseInt(port_num);
                // The connect waits at most 5 s and each read at most 30 s; a timeout is caught
                // and leaves result empty.
                socket.connect(new InetSocketAddress(ip_num, port), 5000);//5s超时
                socket.setSoTimeout(30000);
                PrintWriter out = new PrintWriter(new
                        OutputStreamWriter(socket.getOutputStream(), "GB2312"), true);
                out.println("0|gettdsp|"+msg+"|0");//输出字符串写入服务器
                BufferedReader in = new BufferedReader(new
                        InputStreamReader(socket.getInputStream(), "GB2312")); //读入服务器返回来的字符串
                String line = in.readLine();
                if (line != null && !line.isEmpty()) {
                    replyFields = line.split("\\|");
                    if(replyFields[0].equals("T")){
                        // The list is changed only on success, so after a failed reply the old
                        // rows stay on screen. It is changed in onPostExecute, on the UI thread.
                        chtdspstr = gettdsp(line);
                        result = "T";
                    }else{
                        // A reply such as F|x|7 sets result to 7. onPostExecute acts only on T, so
                        // a failure produces no message.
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
            // Any result other than T is ignored here, including the empty one after a connection
            // error.
            if(result.equals("T")){
                settdsp(chtdspstr);
                bktdListviewAdapter.notifyDataSetChanged();
                if(poid>0){
                    Toast.makeText(BktdActivity.this,"可退商品更新成功！",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Handles only the detail screen's reply, with request code 1 and result code 100. A value of
     * T closes this screen, passing F to its own caller with code 108; any other value leaves it
     * open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (REQUEST_CODE == requestCode && resultCode==100) {
            String backvalue = data.getStringExtra("value");

            if(backvalue.equals("T")){
                //关闭当前页面
                CloseMy("F");
            }
        }
    }
}
