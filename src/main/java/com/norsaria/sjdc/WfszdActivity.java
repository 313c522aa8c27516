/*
 * Lists the locally stored order groups with their summed amounts, lets the user delete one group
 * or all of them after confirmation, and opens BkddActivity for a tapped row. onCreate reads the
 * extras, wires the views and fills datas through getxfzd. The adapter holds the same datas list,
 * so clearing and refilling it and then calling notifyDataSetChanged refreshes the screen. Every
 * delete opens a writable database, removes rows from xfsp and then xfzd, closes it, and then
 * reloads the list through getxfzd. Leaving goes through CloseMy, which returns UPDATE_CODE with
 * the "value" and "mtwbh" extras.
 */
package com.norsaria.sjdc;

import adapter.Dataconn;
import adapter.WfszdBean;
import adapter.WfszdListviewAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import sqlite.MyDBOpenHelper;

public class WfszdActivity extends AppCompatActivity implements View.OnClickListener {

  /**
   * REQUEST_CODE tags the BkddActivity launch; UPDATE_CODE is the result code handed back by
   * CloseMy.
   */
  private int REQUEST_CODE = 1,
      UPDATE_CODE = 104;
  private Context mContext;
  private SQLiteDatabase db;
  private MyDBOpenHelper myDBHelper;
  private ListView gridView;
  private WfszdListviewAdapter wfszdListviewAdapter;
  private TextView wfszd_close_menu,

      wfszd_delall_button;

  /*服务器链接地址及端口*/
  private String ip_num;
  private String port_num;

  private int bkrs = 0;

  private String[] replyFields;

  private Dataconn dataconn = new Dataconn();

  /**
   * Shared with wfszdListviewAdapter, so this list must be changed in place rather than replaced,
   * or the adapter keeps showing the old list.
   */
  private List<WfszdBean> datas = new ArrayList<>();

  private String czy_Id = "", madid = "", ctbh = "";

  /**
   * Index into datas of the last clicked row; gobkddActivity reads it, so it must be set first.
   */
  private int mposition;
  
  /**
   * Starts as "F", but if the bundle exists without this key, getString returns null and replaces
   * the default.
   */
  private String Jzwxzdzs = "F";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wfszd);

    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      czy_Id = extras.getString("czyId");
      madid = extras.getString("madid");
      ctbh = extras.getString("ctbh");
      bkrs = extras.getInt("bkrs");
      Jzwxzdzs = extras.getString("Jzwxzdzs");
    }
    wfszd_close_menu = (TextView) findViewById(R.id.wfszd_close_menu);
    wfszd_close_menu.setOnClickListener(this);

    wfszd_delall_button = (TextView) findViewById(R.id.wfszd_delall_button);
    wfszd_delall_button.setOnClickListener(this);

    myDBHelper = dataconn.getMyDBHelper(this);

    gridView = (ListView) findViewById(R.id.wfszd_listview);
    wfszdListviewAdapter = new WfszdListviewAdapter(this, datas);
    gridView.setAdapter(wfszdListviewAdapter);

    getxfzd();

    wfszdListviewAdapter.setOnItemImgClickLitener(new WfszdListviewAdapter.OnItemImgClickLitener() {
      @Override
      public Void onItemImgClick(View view, int position) {
        // The table number is captured as final at click time, so the confirm callback deletes the
        // row that was tapped even if datas is reloaded before OK is pressed.
        final String mctbh = datas.get(position).getmCtbh();
        mposition = position;

        AlertDialog.Builder builder = new AlertDialog.Builder(WfszdActivity.this);
        builder.setMessage("您是否删除台位"+mctbh+"的点单商品？")
                .setTitle("提示")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    delctxfsp(mctbh);
                    // Reloads from the database so the deleted group disappears from the list.
                    getxfzd();
                    Toast.makeText(WfszdActivity.this, "所有点单已清空！", Toast.LENGTH_SHORT).show();
                  }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                  }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
        return null;
      }
    });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // mposition is set before gobkddActivity because that method reads datas.get(mposition);
          // CloseMy then finishes this screen right after launching the next one.
          mposition = position;
          gobkddActivity();
          CloseMy("F");
      }
    });
    }
  private void getxfzd() {
    datas.clear();
    Double mzdsl = 0.0,mzdje = 0.00;
    // The sum is aliased as xf_je so getColumnIndex("xf_je") below can find it.
    String[] columns = {"xfsp.ct_bh", "sum(xfsp.xf_je) AS xf_je", "xfzd.ct_mc","xfzd.bk_rs"};
    // 初始化Cursor
    Cursor cursor = dataconn.getMyQuery("xfzd LEFT JOIN xfsp ON xfzd.ct_bh = xfsp.ct_bh",
            columns,
            null,
            null,
            "xfsp.ct_bh",
            null,
            null);
    // 使用Cursor
    if (cursor.moveToFirst()) {
      do {
        WfszdBean wfszdBean = new WfszdBean();
        String ctbh = cursor.getString(cursor.getColumnIndex("ct_bh"));
        String ctmc = cursor.getString(cursor.getColumnIndex("ct_mc"));
        String bkrs = cursor.getString(cursor.getColumnIndex("bk_rs"));
        Double zdje = cursor.getDouble(cursor.getColumnIndex("xf_je"));

        wfszdBean.setmCtbh(ctbh);
        wfszdBean.setmCtmc(ctmc);
        wfszdBean.setmBkrs(bkrs);
        wfszdBean.setmZdje(zdje);

        datas.add(wfszdBean);

      } while (cursor.moveToNext());
    }
    // Runs even when the cursor is empty, so deleting everything leaves a visibly empty list.
    wfszdListviewAdapter.notifyDataSetChanged();
    cursor.close();
  }
  /*删除单一台位的待送商品与按人数*/
  private void delctxfsp(String mctbh){
    // Each call opens and closes its own connection; xfsp and xfzd are both cleared for the same
    // ct_bh.
    db = myDBHelper.getWritableDatabase();
    db.delete("xfsp", "ct_bh = ?", new String[]{mctbh});
    db.delete("xfzd", "ct_bh = ?", new String[]{mctbh});
    db.close();
  }
  /*删除所有待送商品与按人数*/
  private void delAllxfsp(){
    // With a null where clause, every row of both tables is removed.
    db = myDBHelper.getWritableDatabase();
    db.delete("xfsp", null, null);
    db.delete("xfzd", null, null);
    db.close();
  }

  /**
   * Sends back the ctbh received in this activity's extras, not the ctbh of a tapped row.
   */
  public void CloseMy(String mAcValue){
    Intent intent = new Intent();
    // 写入数据
    intent.putExtra("value",mAcValue);
    intent.putExtra("mtwbh",ctbh);
    // 设置返回状态码及相关数据
    setResult(UPDATE_CODE, intent);
    // finish当前Activity
    finish();
  }
private void gobkddActivity(){
  // This local ctbh shadows the field; only the table number and name come from the row, and the
  // other values are passed through from this activity's own extras.
  String ctbh = datas.get(mposition).getmCtbh();
  String ctmc = datas.get(mposition).getmCtmc();
  // 创建Bundle对象
  Bundle bdl = new Bundle();
  // 往Bundle中存放数据
  bdl.putString("madid", madid);
  bdl.putString("czyId", czy_Id);
  bdl.putString("ctbh", ctbh);
  bdl.putString("ctmc", ctmc);
  // bkrs travels as an int here, matching how onCreate read it.
  bdl.putInt("bkrs", bkrs);
  bdl.putString("Jzwxzdzs", Jzwxzdzs);
  // 创建Intent对象
  Intent it = new Intent(this, BkddActivity.class);
  // 将Bundle添加到 Intent中
  it.putExtras(bdl);
  // 启动Activity
  startActivityForResult(it, REQUEST_CODE);

}
  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.wfszd_close_menu:
        CloseMy("F");
        break;
      // Uses the same confirm-then-delete-then-reload pattern as the per-row delete, but for all
      // rows.
      case R.id.wfszd_delall_button:
        AlertDialog.Builder builder = new AlertDialog.Builder(WfszdActivity.this);
        builder.setMessage("您是否清空全部点单？")
                .setTitle("提示")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                    delAllxfsp();
                    getxfzd();
                    Toast.makeText(WfszdActivity.this, "所有点单已清空！", Toast.LENGTH_SHORT).show();
                  }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                  }
                });
        // Create the AlertDialog object and show it
        builder.create().show();
        break;
    }
  }

}
