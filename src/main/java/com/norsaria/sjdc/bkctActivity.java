/*
 * Shows one table's details from the intent extras and, on confirm, sends a CT request over TCP to
 * a server whose host and port come from the "norsaria" SharedPreferences. bkct builds a
 * pipe-delimited payload. SocketClientTask sends it off the main thread and reads one reply line.
 * onPostExecute either closes with "T" or shows a toast whose text getsockErr maps from the
 * reply's error code. CloseMy returns UPDATE_CODE with "value" and "mtwbh", whether the close
 * comes from success, cancel or the close button.
 */
package com.norsaria.sjdc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class bkctActivity extends AppCompatActivity implements View.OnClickListener {


    /*服务器链接地址及端口*/
    private String ip_num;
    private String port_num;

    private int UPDATE_CODE = 103;

    /**
     * Written by the background task; holds the split reply fields.
     */
    private String[] replyFields;

    /**
     * mct_bh is the table number sent to the server and returned by CloseMy.
     */
    private String czy_Id = "",madid = "",mct_bh = "",mposition="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkct);

        Bundle extras = getIntent().getExtras();
        // Without extras these stay "", but a missing key in an existing bundle yields null.
        String ctbh = "",ctmc = "",ctqy = "", ctzw= "", bkrs= "";
        if (extras != null) {
            czy_Id = extras.getString("czyId");
            madid = extras.getString("madid");
            ctbh = extras.getString("ctbh");
            ctmc = extras.getString("ctmc");
            ctqy = extras.getString("ctqy");
            ctzw = extras.getString("ctzw");
            // bkrs is read as a String here and is only displayed.
            bkrs = extras.getString("bkrs");
        }
        mct_bh = ctbh;

        TextView bkct_close_menu = (TextView) findViewById(R.id.bkct_close_menu);
        bkct_close_menu.setOnClickListener(this);
        TextView bkct_twbh_txt = (TextView) findViewById(R.id.bkct_twbh_txt);
        TextView bkct_twmc_txt = (TextView) findViewById(R.id.bkct_twmc_txt);
        TextView bkct_twqy_txt = (TextView) findViewById(R.id.bkct_twqy_txt);
        TextView bkct_twsl_txt = (TextView) findViewById(R.id.bkct_twsl_txt);
        TextView bkct_rzrs_txt = (TextView) findViewById(R.id.bkct_rzrs_txt);
        bkct_twbh_txt.setText(ctbh);
        bkct_twmc_txt.setText(ctmc);
        bkct_twqy_txt.setText(ctqy);
        bkct_twsl_txt.setText(ctzw);
        bkct_rzrs_txt.setText(bkrs);

        Button bkct_ct_button = (Button) findViewById(R.id.bkct_ct_button);
        bkct_ct_button.setOnClickListener(this);

        Button bkct_qx_button = (Button) findViewById(R.id.bkct_qx_button);
        bkct_qx_button.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bkct_close_menu:
              CloseMy("F");
                break;
            case R.id.bkct_ct_button:
                bkct();
                break;
            // Cancel behaves exactly like the close menu.
            case R.id.bkct_qx_button:
                CloseMy("F");
        }
    }
    public void CloseMy(String mAcValue){
        Intent intent = new Intent();
        // 写入数据
        intent.putExtra("value",mAcValue);
        intent.putExtra("mtwbh",mct_bh);
        // 设置返回状态码及相关数据
        setResult(UPDATE_CODE, intent);
        // finish当前Activity
        finish();
    }

    public void bkct(){
        SharedPreferences pref = getSharedPreferences("norsaria", MODE_PRIVATE);
        // Missing preference keys fall back to the built-in defaults.
        port_num = pref.getString("portNum", "6688");
        ip_num = pref.getString("ipNum", "192.168.0.99");
        String devNum = pref.getString("devNum", "");
        String passNum = pref.getString("passNum","");
        // The fields are joined in a fixed order; for example, an empty dev and pass with madid
        // "A", czy_Id "B" and table "C" give "|A||B|C".
        String sockStr = devNum+"|"+madid+"|"+passNum+"|"+czy_Id+"|"+mct_bh;
        new SocketClientTask().execute(sockStr);
    }


    private class SocketClientTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String data = params[0];
            String result = "";
            // try-with-resources closes the socket even when connect or read throws.
            try (Socket socket = new Socket()) {
                // A non-numeric port throws NumberFormatException, which is caught below and
                // leaves result as "".
                int port = Integer.parseInt(port_num);
                SocketAddress socketAddress = new InetSocketAddress(ip_num, port);
                // Connecting gives up after 5 s, and each read after 30 s.
                socket.connect(socketAddress, 5000);
                socket.setSoTimeout(30000);

                // Both directions use gb2312; autoflush makes println send the line at once.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                // Continuing the example, the line sent is "0|CT||A||B|C|0".
                out.println("0|CT|"+data+"|0");

                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));
                // Only one reply line is read; null means the server closed the connection without
                // replying.
                String line = reader.readLine();
                if (line != null && !line.isEmpty()) {
                    replyFields = line.split("\\|");
                    // A first field of "T" means success; otherwise the third field is the error
                    // code, so "F|x|6" yields "6".
                    if(replyFields[0].equals("T")){
                        result = "T";
                    }else {
                        result = replyFields.length > 2 ? replyFields[2] : "";}
                }

                out.close();
                reader.close();
                socket.close();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // result is never null because doInBackground starts it as "".
            if(result.equals("T")){
                bkctActivity.this.CloseMy(result);
            }
            else{
                String sockErr = getsockErr(result);
                Toast.makeText(bkctActivity.this, "撤台失败，原因："+sockErr, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Maps the codes "1" to "10" to fixed messages; anything else, including "", gets the
     * unknown-error text.
     */
    private String getsockErr(String mid){
        String sockErr = "";
        switch(mid){
            case "1":
                sockErr="设备未登记";
                break;
            case "2":
                sockErr="设备未授权";
                break;
            case "3":
                sockErr="禁止手机撤台，请联系收银台";
                break;
            case "4":
                sockErr="操作员未登记";
                break;
            case "5":
                sockErr="台号不存在，请刷新重试";
                break;
            case "6":
                sockErr="台位为锁定状态";
                break;
            case "7":
                sockErr="合并的台位禁止撤台";
                break;
            case "8":
                sockErr="台位有预交押金禁止撤台";
                break;
            case "9":
                sockErr="非占用台位禁止撤台";
                break;
            case "10":
                sockErr="台位已经消费请联系收银台撤台";
                break;
            default:
                sockErr="未知错误"; }

        return sockErr;

    }
}
