/*
 * Downloads fresh data from a server over a TCP socket and rebuilds the app's local SQLite tables
 * from it. A click on the update button reads the connection settings from shared preferences and
 * starts SocketClientTask. Its background method sends an update request and, if the server
 * accepts, pulls eleven text files and the listed product images into internal storage, then
 * empties ten tables and refills them from those files through addTateData. The task stores "T" or
 * "" in AcResultValue, and the close button hands that value back to the calling activity. Three
 * switch methods map the same indices to file names, table names and display labels.
 */
package com.norsaria.sjdc;

import adapter.Dataconn;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import sqlite.MyDBOpenHelper;

public class UpdateActivity extends AppCompatActivity implements View.OnClickListener {
    private SQLiteDatabase db;
    private MyDBOpenHelper myDBHelper;
    /**
     * Scratch buffers that only the background task writes: records holds the ';'-separated
     * records of a file, recordFields the '|' fields of one record, and replyFields the fields of
     * the last server reply.
     */
    private String[] records;
    private String[] recordFields;
    private String[] replyFields;
    /**
     * Default only; each update click overwrites this with the stored "ipNum" preference.
     */
    private String ip_num = "192.168.0.99";
    private String port_num = "6688";
    ProgressBar up_progressBar;
    TextView up_textview;
    /**
     * Passed to setResult as the result code, so the caller sees 101 on every close, whatever the
     * outcome.
     */
    private int UPDATE_CODE = 101;//数据更新回调代码
    /**
     * Holds the last task result, "T" or "", until the close button returns it as the "value"
     * extra.
     */
    private String AcResultValue = "";//返回结果
    private String pass_Num; //Android通讯密码
    private Dataconn dataconn = new Dataconn();
    private Context mContext;
    private String czy_Id = "";//操作员编号
    private String madid = "";       //终端序号
    /**
     * Set true once the server accepts the request and reset to false only after a complete
     * update, so an exception partway leaves it true.
     */
    private Boolean soketzt = false;   //标识更新数据的状态

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);
        // Every database method below opens its own writable database from this helper and closes
        // it again.
        this.myDBHelper = dataconn.getMyDBHelper(this);//获取数据库连接对象

        //获取上一个Activity传过来的操作员Id
        Bundle bundle = this.getIntent().getExtras();
        // Bundle.getString returns null for a missing key, and string concatenation then sends the
        // text "null" in that field of the request.
        if (bundle != null) {
            czy_Id = bundle.getString("czyId");
            madid = bundle.getString("madid");
        }

        //绑定关闭按钮
        TextView close = (TextView) findViewById(R.id.update_close_menu);
        close.setOnClickListener(this);

        //绑定更新信息显示标签
        up_textview = (TextView) findViewById(R.id.up_textview);
        //更新进度条
        up_progressBar = (ProgressBar) findViewById(R.id.up_progressBar);
        //绑定更新按钮
        Button btnup = (Button) findViewById(R.id.up_button);
        btnup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        int id = v.getId();
        // Closing returns the last update result, including "" if no update has run yet.
        if (id == R.id.update_close_menu) {
            intent = new Intent();
            intent.putExtra("value", AcResultValue);//回传更新数据结果
            setResult(UPDATE_CODE, intent);//返回更新代码
            this.finish();
        } else if (id == R.id.up_button) {
            SharedPreferences sp= getSharedPreferences("norsaria", MODE_PRIVATE);//需与参数修改一致
            port_num = sp.getString("portNum","6688");           //服务器端口号
            ip_num = sp.getString("ipNum","192.168.0.99");         // IP地址
            String dev_Num = sp.getString("devNum","");       //连接的pad设备号
            pass_Num = sp.getString("passNum","");              //通讯密码
            // For example, device "P1", terminal "3", password "abc" and operator "007" give
            // "P1|3|abc|007", which the task wraps as "0|update|P1|3|abc|007|0".
            String sendData = dev_Num+"|"+madid+"|"+pass_Num+"|"+czy_Id;
            // An AsyncTask instance can run only once, so each click builds a new one.
            SocketClientTask send = new SocketClientTask();
            send.execute(sendData);
        }
    }

    /**
     * A null where clause deletes every row of the table but keeps its schema.
     */
    private void DeleteTateData(String tabe) {
        db = myDBHelper.getWritableDatabase();
        db.delete(tabe, null, null);
        db.close();
    }

    /**
     * Splits one '|' record and inserts it with a column order fixed per table. For example, table
     * "splb" with record "Drinks|2" stores sp_lb "Drinks" and px_id 2. A numeric field that does
     * not parse throws NumberFormatException, which ends the whole task with "". A table name not
     * listed inserts nothing.
     */
    private void addTateData(String table, String infostr) {
        db = myDBHelper.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        //获取更新文本数据
        String[] info_list = infostr.split("\\|");

        switch (table) {
            case "ctb":
                contentValues.put("ct_bh", info_list[0]);
                contentValues.put("ct_mc", info_list[1]);
                contentValues.put("ct_qy", info_list[2]);
                contentValues.put("ct_zt", info_list[3]);
                contentValues.put("yj_sd", info_list[4]);
                contentValues.put("ct_zw", Integer.parseInt(info_list[5]));
                contentValues.put("bk_rs", Integer.parseInt(info_list[6]));
                contentValues.put("hb_zt", info_list[7]);
                contentValues.put("sf_zt", info_list[8]);
                // Only this last field is trimmed; every other field is stored exactly as
                // received.
                contentValues.put("zt_bh", info_list[9].trim());
                db.insert("ctb", null, contentValues);
                contentValues.clear();
                break;
            case "splb":
                contentValues.put("sp_lb", info_list[0]);
                contentValues.put("px_id", Integer.parseInt(info_list[1]));
                db.insert("splb", null, contentValues);
                contentValues.clear();
                break;

            case "spb":
                contentValues.put("sp_bh", info_list[0]);
                contentValues.put("sp_mc", info_list[1]);
                contentValues.put("sp_jp", info_list[2]);
                contentValues.put("sp_lb", info_list[3]);
                contentValues.put("sp_dw", info_list[4]);
                contentValues.put("xs_dj", Double.parseDouble(info_list[5]));
                contentValues.put("dz_bl", Double.parseDouble(info_list[6]));
                contentValues.put("cp_tp", info_list[7]);
                contentValues.put("px_id", Integer.parseInt(info_list[8]));
                db.insert("spb", null, contentValues);
                contentValues.clear();
                break;
            case "tccf":
                contentValues.put("tc_bh", info_list[0]);
                contentValues.put("sp_bh", info_list[1]);
                contentValues.put("sp_mc", info_list[2]);
                contentValues.put("sp_jp", info_list[3]);
                contentValues.put("sp_lb", info_list[4]);
                contentValues.put("sp_dw", info_list[5]);
                contentValues.put("xs_dj", Double.parseDouble(info_list[6]));
                contentValues.put("s_l", Double.parseDouble(info_list[7]));
                contentValues.put("sp_th", info_list[8]);
                contentValues.put("th_cf", info_list[9]);
                contentValues.put("th_bh", info_list[10]);
                contentValues.put("j_j", Double.parseDouble(info_list[11]));

                db.insert("tccf", null, contentValues);
                contentValues.clear();
                break;
            case "zflx":
                contentValues.put("lx_mc", info_list[0]);
                db.insert("zflx", null, contentValues);
                contentValues.clear();
                break;
            case "tyzf":
                contentValues.put("zf_bh", info_list[0]);
                contentValues.put("zf_mc", info_list[1]);
                contentValues.put("zf_jp", info_list[2]);
                contentValues.put("lx_mc", info_list[3]);
                contentValues.put("sf_jj", info_list[4]);
                contentValues.put("jj_je", Double.parseDouble(info_list[5]));
                contentValues.put("jj_fs", info_list[6]);
                db.insert("tyzf", null, contentValues);
                contentValues.clear();
                break;
            case "spzf":
                contentValues.put("sp_bh", info_list[0]);
                contentValues.put("zf_bh", info_list[1]);
                contentValues.put("zf_mc", info_list[2]);
                contentValues.put("zf_jp", info_list[3]);
                contentValues.put("lx_mc", info_list[4]);
                contentValues.put("sf_jj", info_list[5]);
                contentValues.put("jj_je", Double.parseDouble(info_list[6]));
                contentValues.put("jj_fs", info_list[7]);

                db.insert("spzf", null, contentValues);
                contentValues.clear();
                break;
            case "zcbz":
                contentValues.put("bz_mc", info_list[0]);
                db.insert("zcbz", null, contentValues);
                contentValues.clear();
                break;
            case "tcly":
                contentValues.put("ly_bh", info_list[0]);
                contentValues.put("ly_mc", info_list[1]);
                contentValues.put("ly_jp", info_list[2]);
                db.insert("tcly", null, contentValues);
                contentValues.clear();
                break;
            case "qyb":
                contentValues.put("qy_mc", info_list[0]);
                db.insert("qyb", null, contentValues);
                contentValues.clear();
                break;
        }
        // The database is opened and closed once per record.
        db.close();
    }

    //读取内部存储中的文本文件内容
    public String readFile(String filename) {
        // Decodes with the platform default charset and appends '\n' after every line, the last
        // one included, so a file holding "a;b" returns "a;b\n". If the file is missing or a read
        // fails, the error is only printed and the text gathered so far is returned, possibly
        // empty.
        File Dir = getFilesDir();
        StringBuilder content = new StringBuilder();
        try {
            File file = new File(Dir, filename);
            InputStream instream = new FileInputStream(file);
            BufferedReader buffreader = new BufferedReader(new InputStreamReader(instream));
            String line = null;
            while ((line = buffreader.readLine()) != null) {
                content.append(line);
                content.append('\n');

            }
            buffreader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return content.toString();
    }

    //创建SocketClientTask异步任务
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        /**
         * Runs the whole exchange on one socket: the update request, then for each file a size
         * query and a confirmation followed by raw bytes, then the rebuild of the tables. Any
         * IOException or NumberFormatException ends the task with "".
         */
        @Override
        protected String doInBackground(String... params) {
            //实例化相关
            Socket socket = null;
            PrintWriter out = null;
            BufferedReader in = null;
            int downlength;
            InputStream input = null;
            FileOutputStream fileout = null;

            String msg = params[0];
            String result = "";
            try {
                //这里传入的是IP地址和端口，5秒连接超时
                socket = new Socket();
                // The port is stored as text. A non-numeric value throws NumberFormatException
                // here, which ends the task like an IOException.
                socket.connect(new InetSocketAddress(ip_num, Integer.parseInt(port_num)), 5000);
                // A server that stays silent for 30 seconds makes readLine or read throw
                // SocketTimeoutException, an IOException, which ends the task.
                socket.setSoTimeout(30000);

                //数据请求
                out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                out.println("0|update|"+msg+"|0");
                out.flush();

                in =new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));
                msg = in.readLine();
                if (msg != null && !msg.isEmpty()) {
                    replyFields = msg.split("\\|");
                    // A reply whose first field is "T" starts the whole update. Any other reply
                    // falls through to the close block and the task returns "".
                    if (replyFields[0].equals("T")) {
                        soketzt = true;
                        runOnUiThread(() -> up_textview.setText("更新数据文件"));
                        up_progressBar.setMax(11);
                        //获取respond数据文件

                        for (int i = 1; i <=11; i++) {
                            //返回文件最大值
                            String FileName = getTabletxt(i);
                            // Asks the server for the size of one file. A reply such as "T|2048"
                            // announces 2048 bytes, and "1|ok|..." then asks for those bytes.
                            out.println("1|max|" + FileName + "|data|0");
                            msg = in.readLine();
                            // A null line means the server closed the connection, and
                            // EOFException, an IOException, ends the task.
                            if (msg == null) throw new EOFException();
                            replyFields = msg.split("\\|");
                            // On a reply other than "T", no file is fetched, any earlier copy
                            // stays on disk and the progress still advances.
                            if (replyFields[0].trim().equals("T")) {
                                downlength = Integer.parseInt(replyFields[1]);
                                //发送确认下载命令
                                out.println("1|ok|" + FileName + "|data|0");

                                //进入接收文件流程
                                input = socket.getInputStream();
                                byte[] buffer = new byte[1024];
                                int len = -1;
                                long upsize = 0;

                                File file = new File(getFilesDir(), FileName);
                                fileout = new FileOutputStream(file);
                                // Reading stops at end of stream or once the file on disk is
                                // larger than the announced size. For example, with a size of 1500
                                // and 1024-byte reads, the file holds 2048 bytes after the second
                                // read, which exceeds 1500 and stops the loop.
                                while ((len = input.read(buffer)) != -1) {
                                    fileout.write(buffer, 0, len);
                                    // FileOutputStream writes straight to the file, so its length
                                    // counts the bytes written so far.
                                    upsize = file.length();
                                    if (upsize > downlength) {
                                        break;
                                    }
                                }
                                fileout.close();
                            }
                            up_progressBar.setProgress(i);
                            TimeSleep(10);
                        }

                        //清空图片准备下载
                        deleteAllJpgImages();
                        //获取图片文件
                        runOnUiThread(() -> up_textview.setText("更新产品图片"));
                        msg = readFile("cptp.txt");
                        // Record 0 of cptp.txt is skipped, and the first '|' field of each later
                        // record is taken as an image file name.
                        records = msg.split("\\;");
                        up_progressBar.setProgress(0);
                        up_progressBar.setMax(records.length - 3);
                        for (int i = 1; i < records.length; i++) {
                            recordFields = records[i].split("\\|");
                            String FileName = recordFields[0];        //文件名称
                            if (FileName.equals("end"))
                                break;
                            // Names that resolve outside internal storage give null and are
                            // skipped without a request.
                            File imgFile = getInternalFile(FileName);
                            if (imgFile == null)
                                continue;
                            out.println("1|max|" + FileName + "|img|0");
                            msg = in.readLine();
                            if (msg == null) throw new EOFException();
                            replyFields = msg.split("\\|");
                            if (replyFields[0].trim().equals("T")) {
                                downlength = Integer.parseInt(replyFields[1]);

                                //发送确认下载命令
                                out.println("1|ok|" + FileName + "|img|0");

                                //进入接收文件流程
                                input = socket.getInputStream();
                                byte[] buffer = new byte[1024];
                                int len = -1;
                                long upsize = 0;

                                // Overwrites any existing image of the same name.
                                fileout = new FileOutputStream(imgFile);
                                while ((len = input.read(buffer)) != -1) {
                                    fileout.write(buffer, 0, len);
                                    upsize = imgFile.length();
                                    if (upsize > downlength) {
                                        break;
                                    }
                                }
                                fileout.close();
                            }
                            up_progressBar.setProgress(i);
                            TimeSleep(10);
                        }

                        //更新数据同步到数据库
                        runOnUiThread(() -> up_textview.setText("整理数据"));
                        up_progressBar.setProgress(0);
                        up_progressBar.setMax(1);
                        // These two tables are emptied and are not refilled from any downloaded
                        // file.
                        DeleteTateData("xfzd");//清空消费指单表
                        DeleteTateData("xfsp");//清空消费商品表

                        // Indices 1 to 10 give matching table names, file names and labels; index
                        // 11, the image list, is left out here.
                        for (int j = 1; j <= 10; j++) {
                            //更新内容集
                            String TabeName = getTableName(j);
                            String TabeStr = getTableStr(j);
                            // The table is emptied before its file is read, so a missing or empty
                            // file leaves the table empty.
                            DeleteTateData(TabeName);
                            msg = readFile(TabeName + ".txt");
                            records = msg.split("\\;");
                            up_progressBar.setMax(records.length - 2);
                            runOnUiThread(() -> up_textview.setText("更新" + TabeStr));
                            //更新 Table 表
                            for (int i = 1; i < records.length; i++) {
                                recordFields = records[i].split("\\|");
                                // Parsing stops at a record whose first field is exactly "end";
                                // otherwise it runs through the last record.
                                if (recordFields[0].equals("end"))
                                    break;
                                // The whole record string is passed on and split again inside
                                // addTateData.
                                addTateData(TabeName, records[i]);
                                up_progressBar.setProgress(i);
                                TimeSleep(10);
                            }
                            TimeSleep(10);
                        }
                        up_progressBar.setProgress(0);
                        up_progressBar.setMax(0);
                        runOnUiThread(() -> up_textview.setText("更新完毕!"));

                        soketzt = false;
                        // "T" is set only after all the steps above finish without an exception.
                        result = "T";
                    }
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return "";
            } catch (IOException | NumberFormatException e) {
                e.printStackTrace();
                return "";
            } finally {
                //关闭流操作，出错返回时也关闭
                try {
                    // The finally block also runs on the early return paths, so each stream and
                    // the socket get closed on failure too. Closing the FileOutputStream a second
                    // time after a normal download has no further effect.
                    if (fileout != null) {
                        fileout.close();
                    }
                    if (input != null) {
                        input.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                    if (in != null) {
                        in.close();
                    }
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The result is "T" once the update has run, and "" after a refusal or a connect or IO
            // failure.
            AcResultValue = result;

            Toast.makeText(UpdateActivity.this, result.equals("T") ? "数据更新完成!" : "数据更新失败!", Toast.LENGTH_SHORT).show();
        }
    }


    //主程序延时函数
    private void TimeSleep(int Tim) {
        try {
            // Pauses the background thread for the given number of milliseconds between steps; an
            // interruption is silently ignored.
            Thread.sleep(Tim);
        } catch (Exception err) {

        }
    }

    //获取内部存储目录中的文件，不在该目录内时返回null
    private File getInternalFile(String fileName) throws IOException {
        // Both paths are made canonical, so ".." segments and links are resolved before the prefix
        // check. For example, "a.jpg" resolves inside the directory and is returned, while
        // "../x.jpg" resolves to the parent and gives null. Adding the separator to the prefix
        // stops a sibling directory whose name begins with the same text from passing.
        File dir = getFilesDir().getCanonicalFile();
        File file = new File(dir, fileName).getCanonicalFile();
        if (!file.getPath().startsWith(dir.getPath() + File.separator)) {
            return null;
        }
        return file;
    }

    //删除内存中所有的JPG图片
    private void deleteAllJpgImages() {
        // listFiles returns null if the directory cannot be listed. Only top-level files are
        // checked, the suffix test ignores case, and a failed delete is ignored.
        File[] files = getFilesDir().listFiles();
        if (files != null) {
            for (File file : files) {
                String fileName = file.getName().toLowerCase();
                if (fileName.endsWith(".jpg")) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Same index order as getTableStr and getTabletxt; any index outside 1 to 10 returns "".
     */
    private String getTableName(int I) {
        String TabeName = "";
        switch (I) {
            case 1:
                TabeName = "qyb";            //区域表
                break;
            case 2:
                TabeName = "ctb";           //台位表
                break;
            case 3:
                TabeName = "splb";           //商品类别表
                break;

            case 4:
                TabeName = "spb";           //商品表
                break;
            case 5:
                TabeName = "tccf";           //套餐成份表
                break;
            case 6:
                TabeName = "zflx";           //做法类型
                break;
            case 7:
                TabeName = "tyzf";           //通用做法
                break;
            case 8:
                TabeName = "spzf";           //商品做法
                break;
            case 9:
                TabeName = "zcbz";           //赠送备注
                break;
            case 10:
                TabeName = "tcly";           //退单原因
                break;
        }
        return TabeName;
    }

    /**
     * Display label shown while each table is rebuilt; any index outside 1 to 10 returns "".
     */
    private String getTableStr(int I) {
        String TabeName = "";
        switch (I) {
            case 1:
                TabeName = "区域表";
                break;
            case 2:
                TabeName = "台位表";
                break;
            case 3:
                TabeName = "商品类别";
                break;
            case 4:
                TabeName = "商品表";
                break;
            case 5:
                TabeName = "套餐成份";
                break;
            case 6:
                TabeName = "做法类型";
                break;
            case 7:
                TabeName = "通用做法";
                break;
            case 8:
                TabeName = "商品做法";
                break;
            case 9:
                TabeName = "赠送备注";
                break;
            case 10:
                TabeName = "退单理由";
                break;
        }
        return TabeName;
    }

    /**
     * File names fetched from the server in index order. Index 11 adds the image list, and any
     * other index returns "".
     */
    private String getTabletxt(int I) {
        String TabeName = "";
        switch (I) {
            case 1:
                TabeName = "qyb.txt";            //区域表
                break;
            case 2:
                TabeName = "ctb.txt";           //台位表
                break;
            case 3:
                TabeName = "splb.txt";           //商品类别表
                break;

            case 4:
                TabeName = "spb.txt";           //商品表
                break;
            case 5:
                TabeName = "tccf.txt";           //套餐成份表
                break;
            case 6:
                TabeName = "zflx.txt";           //做法类型
                break;
            case 7:
                TabeName = "tyzf.txt";           //通用做法
                break;
            case 8:
                TabeName = "spzf.txt";           //商品做法
                break;
            case 9:
                TabeName = "zcbz.txt";           //赠送备注
                break;
            case 10:
                TabeName = "tcly.txt";           //退单原因
                break;
            case 11:
                TabeName = "cptp.txt";           //产品图片
                break;
        }
        return TabeName;
    }
}
