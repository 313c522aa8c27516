/*
 * Opens a table for seating: shows the table number, name, area and seat count from intent extras,
 * takes a guest count and a note, and sends one KT request to the server over a socket. bkkd
 * validates the count and builds the pipe-delimited body, and SocketClientTask wraps it with
 * '0|KT|' and '|0' on a background thread. On a reply starting with 'T' the screen closes through
 * CloseMy with 'T'; otherwise it toasts the message getsockErr maps from the reply's third field
 * and stays open. No local database is touched.
 */
package com.norsaria.sjdc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class BkkdActivity extends AppCompatActivity implements View.OnClickListener {
    private String czy_Id = "";
    private String madid = "";
    /**
     * Copy of the ctbh extra used in the request; CloseMy reads the number back from the text view
     * instead.
     */
    private String mct_bh;
    private String port_num;
    private String ip_num;
    private String[] replyFields;
    /**
     * Result code for setResult; the caller learns the outcome from the 'value' extra.
     */
    private int UPDATE_CODE = 102;
    private String mposition = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkkd);
        Bundle bundle = this.getIntent().getExtras();

        String mctbh = "";
        String mctmc = "";
        String mctqy = "";
        String mctzw = "";

        if (bundle != null) {
            czy_Id = bundle.getString("czyId");
            madid = bundle.getString("madid");
            mctbh = bundle.getString("ctbh");
            mctmc = bundle.getString("ctmc");
            mctqy = bundle.getString("ctqy");
            mctzw = bundle.getString("ctzw");
        }
        // Kept in a field because bkkd builds the request outside onCreate.
        mct_bh = mctbh;

        TextView close_txt = (TextView) findViewById(R.id.bkkd_close_menu);
        close_txt.setOnClickListener(this);

        EditText numEditText = (EditText) findViewById(R.id.bkkd_num_EditText);
        // 设置默认选中全部文字
        numEditText.setSelection(0, numEditText.getText().length());

        EditText kdbzEditText = (EditText) findViewById(R.id.bkkd_kdbz_EditText);

        TextView bkkd_twbh_txt=findViewById(R.id.bkkd_twbh_txt);
        TextView bkkd_twmc_txt=findViewById(R.id.bkkd_twmc_txt);
        TextView bkkd_twqy_txt=findViewById(R.id.bkkd_twqy_txt);
        TextView bkkd_twsl_txt=findViewById(R.id.bkkd_twsl_txt);
        bkkd_twbh_txt.setText(mctbh);
        bkkd_twmc_txt.setText(mctmc);
        bkkd_twqy_txt.setText(mctqy);
        bkkd_twsl_txt.setText(mctzw);

        Button kd_button = (Button) findViewById(R.id.bkkd_kd_button);
        kd_button.setOnClickListener(this);
        Button qx_button = (Button) findViewById(R.id.bkkd_qx_button);
        qx_button.setOnClickListener(this);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bkkd_close_menu:
                CloseMy("F");
                break;
            case R.id.bkkd_qx_button:
                CloseMy("F");
                break;
            case R.id.bkkd_kd_button:
                bkkd();
                break;
        }
    }

    /**
     * Success and cancel both return the shown table number and the current guest-count text under
     * 'mtwbh' and 'mrzsl'.
     */
    public void CloseMy(String mAcValue) {
        TextView twbh_txt = (TextView) findViewById(R.id.bkkd_twbh_txt);
        String m_ctbh = twbh_txt.getText().toString().trim();
        EditText numEditText = (EditText) findViewById(R.id.bkkd_num_EditText);
        String m_num = numEditText.getText().toString().trim();
        Intent intent = new Intent();
        intent.putExtra("value", mAcValue);
        intent.putExtra("mtwbh", m_ctbh);
        intent.putExtra("mrzsl", m_num);
        setResult(UPDATE_CODE, intent);
        finish();
    }


    public void bkkd() {
        EditText numEditText = (EditText) findViewById(R.id.bkkd_num_EditText);
        String rz_sl = numEditText.getText().toString().trim();
        // Only empty and exactly '0' are rejected; the field is reset to 1 and fully selected so
        // typing replaces it.
        if(rz_sl.equals("") || rz_sl.equals("0")){
            Toast.makeText(this,"入座人数不能小于1!",Toast.LENGTH_SHORT).show();
            numEditText.setText("1");
            numEditText.setSelection(0, numEditText.getText().length());
        }else{
            SharedPreferences setPreferences = getSharedPreferences("norsaria", MODE_PRIVATE);
            port_num = setPreferences.getString("portNum", "6688");
            ip_num = setPreferences.getString("ipNum", "192.168.0.99");
            String dev_num = setPreferences.getString("devNum", "");
            String passnum = setPreferences.getString("passNum", "");

            EditText kdbzEditText = (EditText) findViewById(R.id.bkkd_kdbz_EditText);
            String kdbz_txt = kdbzEditText.getText().toString().trim();

            // Body without the leading '0|KT|' or trailing '|0', which doInBackground adds:
            // device|madid|password|operator|table|count|note. For table A1, 3 guests and an empty
            // note it ends '|A1|3|' and goes out as '...|A1|3||0'.
            String sendstr = dev_num + "|" + madid + "|" + passnum + "|" + czy_Id + "|" + mct_bh + "|" + rz_sl+ "|" + kdbz_txt;

            // A new task per request, since an AsyncTask instance can run only once.
            SocketClientTask sockettask = new SocketClientTask();
            sockettask.execute(sendstr);
        }

    }



    // 服务器连接线程
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String message = strings[0];
            String result = "";
            // try-with-resources closes the socket on every path; connect waits up to 5 s and each
            // read up to 30 s.
            try (Socket socket = new Socket()) {
                int port = Integer.parseInt(port_num);
                socket.connect(new InetSocketAddress(ip_num, port), 5000); // 设置超时时间为5秒
                socket.setSoTimeout(30000);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                out.println("0|KT|"+message + "|0");
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));
                String response = in.readLine();
                // Success needs field 0 to be 'T'; otherwise the code is field 2, and result stays
                // empty when that field is absent, the reply is null or empty, or connect or port
                // parsing threw.
                if(response!=null && !response.isEmpty()){
                    replyFields = response.split("\\|");
                    if (replyFields[0].equals("T")){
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
            if (result.equals("T")) {
                // result is 'T' here, so the caller receives value 'T'.
                CloseMy(result);
            } else {
                String errdz = getsockErr(result);
                Toast.makeText(BkkdActivity.this, "开台失败，原因：" + errdz, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Maps KT reply codes to messages; an empty or unlisted code gives '未知错误'.
     */
    private String getsockErr(String str) {
        String sockErr;
        switch (str) {
            case "1":
                sockErr = "设备未登记";
                break;
            case "2":
                sockErr = "设备未授权";
                break;
            case "3":
                sockErr = "禁止手机开单，请联系收银台";
                break;
            case "4":
                sockErr = "操作员未登记";
                break;
            case "5":
                sockErr = "台号不存在，请刷新重试";
                break;
            case "6":
                sockErr = "台位占用或停用，请刷新重试";
                break;
            default:
                sockErr = "未知错误";
        }
        return sockErr;
    }


}
