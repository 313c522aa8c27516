/*
 * Looks up one member over a plain TCP socket and shows the returned record. The query button
 * opens a full-width dialog. Its submit button builds a pipe-separated CHY request from the typed
 * card number or phone, the stored connection settings and the ids from the launching intent, then
 * hands it to a background task. That task reads one reply line and fills the member fields on
 * success. onPostExecute then copies them into the text views, or shows a toast with the mapped
 * error code. Closing returns result code 104 with the value and ctbh to the caller.
 */
package com.norsaria.sjdc;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import java.text.DecimalFormat;

public class HycxActivity extends AppCompatActivity implements View.OnClickListener{

    private int REQUEST_CODE = 1;
    /**
     * Result code passed to setResult in CloseMy, so the caller receives 104 rather than
     * RESULT_OK.
     */
    private int UPDATE_CODE = 104;

    private String czy_Id = "";
    private String madid = "";

    /**
     * Read from the intent and sent back as mtwbh when the screen closes.
     */
    private String ctbh = "";
    /**
     * Member text fields, written by sethyxx on the background thread and read by onPostExecute;
     * they stay empty until a lookup succeeds.
     */
    private String hybh = "";
    private String hyxm = "";
    private String lxdh = "";
    private String klx = "";
    private String hylx = "";

    /**
     * Parsed from reply fields 5 to 7 and shown through a DecimalFormat with at most six decimals.
     */
    private Double dqjf = 0.0;
    private Double ljxf = 0.0;
    private Double knye = 0.0;

    private TextView hycx_close_menu; //关闭菜单定义
    private Button hycx_xhy_button;

    private TextView hycx_hybh_txt;
    private TextView hycx_hyxm_txt;
    private TextView hycx_lxdh_txt;
    private TextView hycx_klx_txt;
    private TextView hycx_hylx_txt;
    private TextView hycx_dqjf_txt;
    private TextView hycx_ljxf_txt;
    private TextView hycx_knye_txt;

    private Dialog hycx_dialog;
    private ImageView hycx_closeButton;
    private EditText Emp_bh_EditText;
    private Button gethycx_button;
    /**
     * Reloaded from shared preferences on every getchy call, so values saved in the settings
     * screen apply to the next lookup.
     */
    private String ip_num;
    private String port_num;

    private Context mContext;
    /**
     * Last reply line split on '|', written by the background task.
     */
    private String[] replyFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hycx);

        // Without extras the three ids keep their empty defaults.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            czy_Id = bundle.getString("czyId");
            madid  = bundle.getString("madid");
            ctbh = bundle.getString("ctbh");
        }

        hycx_hybh_txt = this.findViewById(R.id.hycx_hybh_txt);
        hycx_hyxm_txt = this.findViewById(R.id.hycx_hyxm_txt);
        hycx_lxdh_txt = this.findViewById(R.id.hycx_lxdh_txt);
        hycx_klx_txt = this.findViewById(R.id.hycx_klx_txt);
        hycx_hylx_txt = this.findViewById(R.id.hycx_hylx_txt);
        hycx_dqjf_txt = this.findViewById(R.id.hycx_dqjf_txt);
        hycx_ljxf_txt = this.findViewById(R.id.hycx_ljxf_txt);
        hycx_knye_txt = this.findViewById(R.id.hycx_knye_txt);

        hycx_close_menu = this.findViewById(R.id.hycx_close_menu);//加载顶部关闭按钮
        hycx_close_menu.setOnClickListener(this);

        hycx_xhy_button = this.findViewById(R.id.hycx_xhy_button); //加载查询会员按钮
        hycx_xhy_button.setOnClickListener(this);

        Button hycx_qx_button = this.findViewById(R.id.hycx_qx_button); //加载取消按钮
        hycx_qx_button.setOnClickListener(this);

        // The member fields are still empty at this point, so these calls clear the views; the
        // numeric views are cleared with empty text because the doubles would show as 0.0.
        hycx_hybh_txt.setText(hybh);
        hycx_hyxm_txt.setText(hyxm);
        hycx_lxdh_txt.setText(maskPhoneNumberRegex(lxdh));
        hycx_klx_txt.setText(klx);
        hycx_hylx_txt.setText(hylx);

        hycx_dqjf_txt.setText("");
        hycx_ljxf_txt.setText("");
        hycx_knye_txt.setText("");

        //初始化dialog
        hycx_dialog = new Dialog(this);
        // Built once and reused; its close icon and submit button are routed through the same
        // onClick as the activity's own views.
        hycx_dialog.setContentView(R.layout.hycx_dialog);
        hycx_closeButton = (ImageView) hycx_dialog.findViewById(R.id.login_closeButton);
        hycx_closeButton.setOnClickListener(this);
        gethycx_button = (Button) hycx_dialog.findViewById(R.id.gethycx_button);
        gethycx_button.setOnClickListener(this);
        Emp_bh_EditText = (EditText) hycx_dialog.findViewById(R.id.Emp_bh_EditText);

    }

    //手机号码屏蔽，使用正则表达式
    public static String maskPhoneNumberRegex(String phoneNumber) {
        // Only an 11-character value matching three, four and four digits is masked, e.g.
        // 12345678901 becomes 123****8901. Null or any other length is returned unchanged, so null
        // stays null.
        if (phoneNumber != null && phoneNumber.length() == 11) {
            return phoneNumber.replaceAll("(\\d{3})\\d{4}(\\d{4})", "$1****$2");
        } else {
            return phoneNumber;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.hycx_close_menu:
                this.CloseMy("F");
                break;
            case R.id.hycx_qx_button:
                this.CloseMy("F");
                break;

            case R.id.hycx_xhy_button:
                this.opnhycxdialog();
                break;
            // Dismisses only the dialog; the activity stays open.
            case R.id.login_closeButton:
                hycx_dialog.dismiss();
                break;
            case R.id.gethycx_button:
                this.getchy();
                break;
        }
    }

    //提交返回值
    public void CloseMy(String mAcValue ) {
        // The result carries the given flag under value and ctbh under mtwbh, then the activity
        // finishes with UPDATE_CODE.
        Intent intent = new Intent();  //定义Intent对象，该对象用于返回数据给函数返回处调用者
        intent.putExtra("value",mAcValue);  //将数据封装到
        intent.putExtra("mtwbh",ctbh);  //将数据封装到
        setResult(this.UPDATE_CODE, intent);
        finish();
    }


    private void opnhycxdialog() {
        // Clears the previous input each time the dialog opens.
        Emp_bh_EditText.setText("");//清空前台输入框
        DisplayMetrics display = getResources().getDisplayMetrics();
        int width = display.widthPixels;// 屏幕全宽
        // The size must be set on the dialog's window to stretch it to full screen width; height
        // wraps the content.
        hycx_dialog.getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);//显示
        hycx_dialog.show();
    }

    public void getchy() {
        String mInputNum = Emp_bh_EditText.getText().toString().trim();
        // Input that is blank after trimming is refused with a toast, and no request is sent.
        if (!mInputNum.equals("")) {
            //连接远程服务器查询会员
            SharedPreferences mUTopGPre = getSharedPreferences("norsaria", Context.MODE_PRIVATE);
            this.port_num = mUTopGPre.getString("portNum", "6688");
            this.ip_num = mUTopGPre.getString("ipNum", "192.168.0.99");
            String dev_numStr = mUTopGPre.getString("devNum", "");
            String pass_numStr = mUTopGPre.getString("passNum", "");//获取设置数据
            // Fields in order: 0, CHY, device number, madid, password, czy_Id, input, with a
            // trailing '|'; the task appends end|0. With device 101, madid A, password 1000,
            // czy_Id 7 and input 888 the line sent is 0|CHY|101|A|1000|7|888|end|0.
            String mySendStr = "0|CHY|" + dev_numStr + "|" + this.madid + "|" + pass_numStr + "|" + this.czy_Id + "|" + mInputNum + "|";
            new SocketClientTask().execute(mySendStr, "CHY");
        } else {
            Toast.makeText(HycxActivity.this, "请输入会员卡号或手机号码！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns the text between the first '{' and the next '}', e.g. T|x|{a^b}| gives a^b. With no
     * '{', or '{' as the last character, it returns empty; with "{}" the leading empty piece is
     * returned; with no closing brace it returns the rest of the line.
     */
    private String getsoketsp(String mtdspstr) {
        String[] afterBrace = mtdspstr.split("\\{");
        if (afterBrace.length < 2) {
            return "";
        }
        String[] braceParts = afterBrace[1].split("\\}");
        if (braceParts.length < 1) {
            return "";
        }
        return braceParts[0];
    }

    /**
     * Accepts a record only when it has at least eight '^'-separated fields and fields 5, 6 and 7
     * parse as doubles, so sethyxx can index and parse without throwing. split drops trailing
     * empty fields, so a record ending in empty fields can fall below eight.
     */
    private boolean isHyxx(String mhyxxstr) {
        String[] hyxxFields = mhyxxstr.split("\\^");
        if (hyxxFields.length < 8) {
            return false;
        }
        try {
            for (int i = 5; i < 8; i++) {
                Double.parseDouble(hyxxFields[i]);
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Call only after isHyxx has accepted the same string; fields past index 7 are ignored.
     */
    private void sethyxx(String mhyxxstr) {
        String[] hyxxFields = mhyxxstr.split("\\^");
        this.hybh = hyxxFields[0];
        this.hyxm = hyxxFields[1];
        this.lxdh = hyxxFields[2];
        this.klx = hyxxFields[3];
        this.hylx = hyxxFields[4];
        this.dqjf = Double.parseDouble(hyxxFields[5]);
        this.ljxf = Double.parseDouble(hyxxFields[6]);
        this.knye = Double.parseDouble(hyxxFields[7]);
    }

    /**
     * Maps the server's error code (reply field 2) to display text. Codes 1 to 4 are known; any
     * other value falls to the default text, including the empty string left by a failed
     * connection.
     */
    private String getChyErr(String errId) {
        String errText;
        switch (errId){
            case "1":
                errText = "设备未登记";
                break;
            case "2":
                errText = "设备未授权";
                break;
            case "3":
                errText = "操作员未登记";
                break;
            case "4":
                errText = "会员不存在或已停用";
                break;
            default:
                errText = "未知错误";
        }
        return errText;
    }


    /**
     * 子线程执行socket通讯，远程数据获取
     */
    private class SocketClientTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... strings) {
            // Only the first argument is used.
            String request = strings[0];
            String RecStr = "";
            try (Socket socket = new Socket()) {
                int mport = Integer.parseInt(HycxActivity.this.port_num);
                SocketAddress sock_add = new InetSocketAddress(HycxActivity.this.ip_num, mport);
                // The connect waits up to 5 s. After that, a read waiting over 30 s throws an
                // IOException and RecStr stays empty.
                socket.connect(sock_add, 5 * 1000);
                socket.setSoTimeout(30 * 1000);
                // Autoflush is on, so println sends the request at once; both directions use
                // GB2312.
                PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "gb2312"), true);
                out.println(request + "end|0");
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "gb2312"));
                String line = in.readLine();
                if (line != null && !line.isEmpty()) {
                    HycxActivity.this.replyFields =line.split("\\|");
                    // A reply starting with T holds the record in braces, and it counts as success
                    // only if the record validates; otherwise RecStr stays empty. A non-T reply
                    // with at least three fields returns field 2 as the error code, e.g. F|CHY|4
                    // gives 4.
                    if (HycxActivity.this.replyFields[0].equals("T")) {
                        String mhyxxstr = HycxActivity.this.getsoketsp(line); //截取{} 内容返回数据
                        if (HycxActivity.this.isHyxx(mhyxxstr)) {
                            HycxActivity.this.sethyxx(mhyxxstr);
                            RecStr = "T";
                        }
                    } else if (HycxActivity.this.replyFields.length > 2) {
                        RecStr = HycxActivity.this.replyFields[2];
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
            // Runs on the UI thread and reads what sethyxx set in the background. The format drops
            // trailing zeros and keeps at most six decimals, e.g. 12.50 shows as 12.5 and 3.0 as
            // 3.
            if (RecStr.equals("T")) {
                DecimalFormat df = new DecimalFormat("#.######");
                HycxActivity.this.hycx_hybh_txt.setText(HycxActivity.this.hybh);
                HycxActivity.this.hycx_hyxm_txt.setText(HycxActivity.this.hyxm);
                HycxActivity.this.hycx_lxdh_txt.setText(maskPhoneNumberRegex(HycxActivity.this.lxdh));
                HycxActivity.this.hycx_klx_txt.setText(HycxActivity.this.klx);
                HycxActivity.this.hycx_hylx_txt.setText(HycxActivity.this.hylx);
                String zdqjf = df.format(HycxActivity.this.dqjf);
                HycxActivity.this.hycx_dqjf_txt.setText(zdqjf);
                String zljxf = df.format(HycxActivity.this.ljxf);
                HycxActivity.this.hycx_ljxf_txt.setText(zljxf);
                String zknye = df.format(HycxActivity.this.knye);
                HycxActivity.this.hycx_knye_txt.setText(zknye);
                // The dialog is dismissed only on success; on failure it stays open so the input
                // can be corrected.
                HycxActivity.this.hycx_dialog.dismiss();
            } else {
                String errstr = HycxActivity.this.getChyErr(RecStr);
                Toast.makeText(HycxActivity.this, "会员查询失败，原因：" + errstr, Toast.LENGTH_SHORT).show();
            }
        }


    }


}
