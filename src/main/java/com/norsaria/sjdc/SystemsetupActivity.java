/*
 * Lets the user set the device number, server host, port and password, kept in the same shared
 * preferences file the member lookup screen reads. The edit boxes start from stored values or
 * built-in defaults, and save writes all four boxes back. Test sends a short message to the server
 * on a background task. A busy flag is set before the task starts and cleared in onPostExecute, so
 * repeated test taps show a toast instead of opening another connection.
 */
package com.norsaria.sjdc;

import android.content.Context;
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
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;

public class SystemsetupActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText dev_num_EditText;
    private EditText ip_num_EditText;
    private EditText port_num_EditText;
    private EditText pass_num_EditText;

    /**
     * Defaults used until onCreate loads the stored values; the same defaults apply there when a
     * key is missing.
     */
    private String dev_num = "101"; //默认设备编码
    private String ip_num = "192.168.0.99";
    private String port_num = "6688";//默认端口
    private String pass_num = "1000";
    private String madid;

    private String[] replyFields;
    /**
     * True while a test connection is in progress.
     */
    private Boolean soketzt = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_systemsetup);

        Intent intent = getIntent();
        // Sent as the second field of the test message.
        madid = intent.getStringExtra("adid");

        //设备编码获取,初始化
        SharedPreferences mUTopGPre = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
        dev_num = mUTopGPre.getString("devNum", "101");
        ip_num = mUTopGPre.getString("ipNum", "192.168.0.99");
        port_num = mUTopGPre.getString("portNum", "6688");
        pass_num = mUTopGPre.getString("passNum", "1000");//获取设置数据

        dev_num_EditText = (EditText) findViewById(R.id.dev_num_EditText);
        ip_num_EditText = (EditText) findViewById(R.id.ip_num_EditText);
        port_num_EditText = (EditText) findViewById(R.id.port_num_EditText);
        pass_num_EditText = (EditText) findViewById(R.id.pass_num_EditText);

        dev_num_EditText.setText(dev_num);//页面显示获系统数据
        ip_num_EditText.setText(ip_num);//页面显示获系统数据
        port_num_EditText.setText(port_num);//页面显示获系统数据
        pass_num_EditText.setText(pass_num);//页面显示获系统数据

        TextView sys_close_menu = this.findViewById(R.id.btn_close_menu);//获取关闭按钮
        sys_close_menu.setOnClickListener(this);
        Button sys_test_button = (Button) findViewById(R.id.sys_test_button);//加载测试
        sys_test_button.setOnClickListener(this);
        Button sys_save_button = (Button) findViewById(R.id.sys_save_button);//加载保存
        sys_save_button.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sys_save_button:
                //保存设置
                this.dev_num = dev_num_EditText.getText().toString().trim();//系统设备编码
                this.ip_num = ip_num_EditText.getText().toString().trim();
                this.port_num = port_num_EditText.getText().toString().trim();
                this.pass_num = pass_num_EditText.getText().toString().trim();//获取文本框中数值
                //保存数据到系统
                SharedPreferences.Editor mEdiTopG = this.getSharedPreferences("norsaria", Context.MODE_PRIVATE).edit();
                mEdiTopG.putString("devNum", this.dev_num);
                mEdiTopG.putString("ipNum", this.ip_num);
                mEdiTopG.putString("portNum", this.port_num);
                mEdiTopG.putString("passNum", this.pass_num);
                // commit writes synchronously and returns whether the write succeeded, so the
                // toast reflects the real outcome.
                boolean saved = mEdiTopG.commit();
                if (saved) {
                    Toast.makeText(SystemsetupActivity.this, "设置保存成功!", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SystemsetupActivity.this, "设置保存失败！", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_close_menu:
                onBackPressed();
                break;
            // The test uses the in-memory values, meaning those loaded at start or last saved, not
            // unsaved edits in the boxes.
            case R.id.sys_test_button:
                //测试连接服务器
                if (this.soketzt) {
                    Toast.makeText(SystemsetupActivity.this, "请不要重复点击!", Toast.LENGTH_SHORT).show();
                } else {
                    // e.g. 101|A|1000, which is sent as 0|test|101|A|1000|0.
                    String mSystemsetup = dev_num + "|" + madid + "|" + pass_num;
                    // Set here, before the task starts, so that a second tap is refused at once.
                    this.soketzt = true;
                    new SocketClientTask().execute(mSystemsetup);
                }
                break;

        }
    }

    /**
     * 子线程执行socket通讯，远程数据获取
     */
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            String sendData = strings[0];
            String RecStr = "";
            // Same connection steps as the member lookup: 5 s connect timeout, 30 s read timeout,
            // GB2312 in both directions.
            try (Socket socket = new Socket()) {
                int mport = Integer.parseInt(SystemsetupActivity.this.port_num);
                SocketAddress sock_add = new InetSocketAddress(SystemsetupActivity.this.ip_num, mport);
                socket.connect(sock_add, 5 * 1000);
                socket.setSoTimeout(30 * 1000);
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                out.println("0|test|" + sendData + "|0");
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));
                String line = in.readLine();
                // Only a first reply field of exactly T counts as success; any other reply, an
                // empty line or an exception leaves RecStr empty.
                if (line != null && !line.isEmpty()) {
                    SystemsetupActivity.this.replyFields = line.split("\\|");
                    if (SystemsetupActivity.this.replyFields[0].equals("T")) {
                        RecStr = "T";
                    }
                }
                out.close();
                in.close();
                socket.close();
                //catch各类连接错误
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (UnknownHostException e) {
                e.printStackTrace();
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
            }
            return RecStr;
        }

        @Override
        protected void onPostExecute(String RecStr) {
            super.onPostExecute(RecStr);
            // Cleared before the result is checked, so another test can start whatever the
            // outcome.
            SystemsetupActivity.this.soketzt = false;
            if (RecStr.equals("T")) {
                Toast.makeText(SystemsetupActivity.this, "成功发送，请联系管理员授权!", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(SystemsetupActivity.this, "连接服务器发送失败！", Toast.LENGTH_SHORT).show();
            }
        }

    }

}
