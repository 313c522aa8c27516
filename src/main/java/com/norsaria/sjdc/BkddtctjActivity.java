/*
 * Adds one set item and its component dishes to a table's order. onCreate reads the item, price
 * and ratio from the intent extras. It loads the default components (tccf rows with th_cf 'F')
 * into datas and the note tags (tyzf) into bzxxdatas. It also wires two dialogs: one swaps a
 * component for another row of the same th_bh group, the other edits notes from typed text or tag
 * taps. The field mposition tells both dialogs and the note watchers which component they act on,
 * with -1 meaning the set as a whole. Tc_add_button runs addTateData, which writes an xfzd row
 * when the table has none, one xfsp row for the set and one per component, then CloseMy returns
 * the result.
 */
package com.norsaria.sjdc;

import adapter.Dataconn;
import adapter.DecimalInputTextWatcher;
import adapter.GridBzxxBean;
import adapter.RecyclerviewZfbzAdapter;
import adapter.TccfDialogListviewAdapter;
import adapter.TccfListviewAdapter;
import adapter.TccfListviewBean;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import sqlite.MyDBOpenHelper;

/**
 * Serves as the one click listener for the screen's buttons and both dialogs' close buttons;
 * onClick dispatches on the view id.
 */
public class BkddtctjActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Reassigned by getmaxdcid, addTateData and addTcData each time they need the database;
     * addTcData closes it after its insert.
     */
    private SQLiteDatabase db;
    private EditText spdptj_num_sl; //份
    private EditText spdptj_bzxx;
    private TextView spdptj_dzbl; //折扣比例
    private TextView spdptj_yhje; //优惠金额
    private CheckBox spdptj_dj; //等叫
    private CheckBox spdptj_zs; //赠送

    private String spbh, spmc, spdw, cptp, splb;
    /**
     * xsdj is the price of one set and dzbl the ratio passed in; while the gift box is checked the
     * ratio shown in spdptj_dzbl differs from dzbl, and addTateData uses the shown one.
     */
    private double xsdj, dzbl;

    private EditText bzxx_dialog_EditText;
    private ImageView dp_recyclegrid_image;
    private MyDBOpenHelper myDBHelper;
    private Context mContext;
    private ListView gridView;
    private RecyclerView bzxx_gridview;

    private RecyclerviewZfbzAdapter gridViewSPbzAdapter;


    private TccfListviewAdapter tccfListviewAdapter;
    private TccfDialogListviewAdapter tccfDialogListviewAdapter;
    private Dialog tccf_dialog;
    private Dialog bzxx_dialog;
    private TextView tccf_dialog_spname;
    private ImageView closeButton_tccf_dialog;
    private ImageView bzxx_closeButton;
    private ListView tccfdialog_gridView;

    /**
     * UPDATE_CODE is the result code CloseMy sends back, so the caller receives 106 as resultCode
     * rather than RESULT_OK.
     */
    private int REQUEST_CODE = 1, UPDATE_CODE = 106;
    /**
     * tccfdialog_datas holds the alternatives shown in the swap dialog; datas holds the set's
     * components, one bean per list row, and is what addTateData writes out.
     */
    private List<TccfListviewBean> tccfdialog_datas = new ArrayList<>();
    private List<TccfListviewBean> datas = new ArrayList<>();
    /**
     * Note tags read from tyzf; tapping one toggles it in the note dialog's text.
     */
    private List<GridBzxxBean> bzxxdatas = new ArrayList<>();
    private Dataconn dataconn = new Dataconn();

    private String czy_Id = "";
    private String madid = "";
    private String ctbh = "";
    private String ctmc = "";
    private int bkrs = 0;
    /**
     * Only the exact value "T" disables the gift checkbox.
     */
    private String Jzwxzdzs = "F";
    /**
     * Index into datas that the swap dialog and the note dialog act on; -1 stands for the
     * set-level note, for which setcfbz writes to every component.
     */
    private int mposition = -1;

    private TextView textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bkddtctj);

        // All values come from the starting intent; with no extras the fields keep their initial
        // values and the item fields stay null or 0.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            czy_Id = bundle.getString("czyId");
            madid = bundle.getString("madid");
            ctbh = bundle.getString("ctbh");
            ctmc = bundle.getString("ctmc");
            bkrs = bundle.getInt("bkrs");
            Jzwxzdzs = bundle.getString("Jzwxzdzs");
            splb = bundle.getString("splb");
            spbh = bundle.getString("spbh");
            spmc = bundle.getString("spmc");
            spdw = bundle.getString("spdw");
            xsdj = bundle.getDouble("xsdj");
            dzbl = bundle.getDouble("dzbl");
            cptp = bundle.getString("cptp");
        }

        spdptj_num_sl = (EditText) findViewById(R.id.spdptj_num_sl);
        spdptj_num_sl.addTextChangedListener(new DecimalInputTextWatcher(spdptj_num_sl, 6, 3));

        ImageView ad_recyclegrid_jiandan = (ImageView) findViewById(R.id.ad_recyclegrid_jiandan);
        ImageView ad_recyclegrid_jiadan = (ImageView) findViewById(R.id.ad_recyclegrid_jiadan);
        TextView dptc_close_menu = (TextView) findViewById(R.id.dptc_close_menu);
        Button Tc_add_button = (Button) findViewById(R.id.Tc_add_button);
        ad_recyclegrid_jiandan.setOnClickListener(this);
        ad_recyclegrid_jiadan.setOnClickListener(this);
        dptc_close_menu.setOnClickListener(this);
        Tc_add_button.setOnClickListener(this);


        TextView spdptj_spmc = (TextView) findViewById(R.id.spdptj_spmc);
        TextView spdptj_spdj = (TextView) findViewById(R.id.spdptj_spdj);
        spdptj_bzxx = (EditText) findViewById(R.id.spdptj_bzxx);
        spdptj_dzbl = (TextView) findViewById(R.id.spdptj_dzbl);
        spdptj_yhje = (TextView) findViewById(R.id.spdptj_yhje);
        spdptj_dj = (CheckBox) findViewById(R.id.spdptj_dj);
        spdptj_zs = (CheckBox) findViewById(R.id.spdptj_zs);

        //Jzwxzdzs为T时禁用赠送
        if (Jzwxzdzs.equals("T")) {
            spdptj_zs.setEnabled(false);
        } else {
            spdptj_zs.setEnabled(true);
        }

        spdptj_spmc.setText(spmc);
        // Concatenates the double as Java prints it, so a price of 28 shows as "￥28.0/" followed
        // by the unit.
        spdptj_spdj.setText("￥" + xsdj + "/" + spdw);
        DecimalFormat df2 = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // "#.00" drops the leading zero below 1, e.g. 0.8 becomes ".80". Double.parseDouble
        // accepts that form when addTateData reads it back; the separator is '.' in any locale.
        String spdl = df2.format(dzbl);
        spdptj_dzbl.setText(spdl);

        Button sptc_tcbz_button = (Button) findViewById(R.id.sptc_tcbz_button);
        sptc_tcbz_button.setOnClickListener(this);

        //加载套餐快捷操作
        tccf_dialog = new Dialog(this);
        tccf_dialog.setContentView(R.layout.tccf_dialog);
        tccfdialog_gridView = (ListView) tccf_dialog.findViewById(R.id.tccf_listview_dialog);
        tccf_dialog_spname = (TextView) tccf_dialog.findViewById(R.id.tccf_dialog_spname);
        closeButton_tccf_dialog = (ImageView) tccf_dialog.findViewById(R.id.closeButton_tccf_dialog);
        closeButton_tccf_dialog.setOnClickListener(this);

        tccfDialogListviewAdapter = new TccfDialogListviewAdapter(this, tccfdialog_datas);
        tccfdialog_gridView.setAdapter(tccfDialogListviewAdapter);

        // Helper used for the writes in addTateData, addTcData and getmaxdcid; the reads in the
        // load methods go through dataconn.getMyQuery.
        myDBHelper = dataconn.getMyDBHelper(this);
        gridView = (ListView) findViewById(R.id.tccf_listview);
        tccfListviewAdapter = new TccfListviewAdapter(this, datas);
        gridView.setAdapter(tccfListviewAdapter);

        bzxx_dialog = new Dialog(this);
        bzxx_dialog.setContentView(R.layout.bzxx_dialog);
        bzxx_dialog_EditText = (EditText) bzxx_dialog.findViewById(R.id.bzxx_dialog_EditText);
        bzxx_gridview = (RecyclerView) bzxx_dialog.findViewById(R.id.bzxx_gridview);
        bzxx_closeButton = (ImageView) bzxx_dialog.findViewById(R.id.closeButton);
        bzxx_closeButton.setOnClickListener(this);

        // 创建一个GridLayoutManager，指定列数
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4, RecyclerView.VERTICAL, false);
        bzxx_gridview.setLayoutManager(layoutManager);
        gridViewSPbzAdapter = new RecyclerviewZfbzAdapter(this, bzxxdatas);
        bzxx_gridview.setAdapter(gridViewSPbzAdapter);
        // getspbzdata empties datas, so it has to run before gettccfdata fills the component list.
        getspbzdata();

        gettccfdata(spbh);

        tccfdialog_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Copies every field of the chosen alternative onto the component at mposition,
                // which the image click set before opening the dialog; mTcbh is kept. The
                // alternative's note is always "" from gettccfthdata, so a swap clears that
                // component's note.
                datas.get(mposition).setmThbh(tccfdialog_datas.get(i).getmThbh());
                datas.get(mposition).setmTcmc(tccfdialog_datas.get(i).getmTcmc());
                datas.get(mposition).setmSpth(tccfdialog_datas.get(i).getmSpth());
                datas.get(mposition).setmSpmc(tccfdialog_datas.get(i).getmSpmc());
                datas.get(mposition).setmSplb(tccfdialog_datas.get(i).getmSplb());
                datas.get(mposition).setmSpdw(tccfdialog_datas.get(i).getmSpdw());
                datas.get(mposition).setmXsdj(tccfdialog_datas.get(i).getmXsdj());
                datas.get(mposition).setmXssl(tccfdialog_datas.get(i).getmXssl());
                datas.get(mposition).setmSpbh(tccfdialog_datas.get(i).getmSpbh());
                datas.get(mposition).setmThcf(tccfdialog_datas.get(i).getmThcf());
                datas.get(mposition).setmSpjj(tccfdialog_datas.get(i).getmSpjj());
                datas.get(mposition).setmBzxx(tccfdialog_datas.get(i).getmBzxx());
                tccfListviewAdapter.notifyDataSetChanged();
                tccf_dialog.dismiss();
            }
        });


        tccfListviewAdapter.setOnItemImgClickLitener(new TccfListviewAdapter.OnItemImgClickLitener() {
            @Override
            public Void onItemImgClick(View view, int position) {
                // Sizes the swap dialog to the screen width, records the row in mposition and
                // reloads the alternatives for that row's mTcbh and mThbh; the list fills after
                // show() and is redrawn by notifyDataSetChanged.
                int mWidth = getResources().getDisplayMetrics().widthPixels;
                // 设置Dialog的宽度为屏幕宽度，高度自适应内容
                tccf_dialog.getWindow().setLayout(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT); // 设置Dialog的大小
                tccf_dialog.show();
                tccf_dialog_spname.setText(datas.get(position).getmSpmc());
                mposition = position;
                gettccfthdata(datas.get(position).getmTcbh(), datas.get(position).getmThbh());
                return null;
            }
        });


        spdptj_zs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checking the gift box makes the whole amount the discount: xsdj 28 and quantity
                // 2 show 56.00 and a ratio of 0.00, which addTateData turns into xf_je 0 and yh_je
                // 56.
                if (b) {
                    // An empty quantity would make parseDouble throw, so it becomes 1 first.
                    if (spdptj_num_sl.getText().toString().trim().equals("")) {
                        spdptj_num_sl.setText("1");
                    }
                    //优惠金额
                    Double yhslValue = Double.parseDouble(spdptj_num_sl.getText().toString());
                    Double YHJEValue = xsdj * yhslValue;
                    DecimalFormat df2 = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                    String slTextYH = df2.format(YHJEValue);
                    spdptj_yhje.setText(slTextYH);
                    spdptj_dzbl.setText("0.00");
                } else {
                    // Unchecking restores the dzbl value passed in.
                    spdptj_yhje.setText("0.00");
                    spdptj_dzbl.setText(new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(dzbl));
                }
            }
        });


        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // mposition is set before setText so the dialog's watcher, fired by that setText,
                // writes back to this component only.
                mposition = i;
                bzxx_dialog_EditText.setText(datas.get(i).getmBzxx());
                opnbzxxdialog();
            }
        });


        gridViewSPbzAdapter.setOnItemClickLitener(new RecyclerviewZfbzAdapter.OnItemClickLitener() {
            @Override
            public Void onItemClick(View view, int position) {
                // Toggles the tapped tag in the dialog text, keeping tags separated by ';'.
                String bzxxText = bzxx_dialog_EditText.getText().toString().trim();
                String mzfmc = bzxxdatas.get(position).getmZfmc();
                int sdcs = BkddtctjActivity.countOccurrences(bzxxText, ";");
                // Wrapping both sides in ';' matches only whole tags: tag "A" is found in "A;B"
                // but not in "AB;C".
                if ((";" + bzxxText + ";").contains(";" + mzfmc + ";")) {
                    // Handled apart because the replace path would leave just ";" and substring(1,
                    // 0) would throw.
                    if (bzxxText.equals(mzfmc)) {
                        bzxx_dialog_EditText.setText("");
                    } else {
                        // Removes the whole tag together with one adjacent separator, whether it
                        // is first, in the middle or last; a longer tag that contains it stays.
                        String modifiedString = (";" + bzxxText + ";").replace(";" + mzfmc + ";", ";");
                        // For "A;B;C" without B, ";A;B;C;" becomes ";A;C;" and dropping one
                        // character at each end leaves "A;C".
                        bzxx_dialog_EditText.setText(modifiedString.substring(1, modifiedString.length() - 1));
                    }
                } else {
                    if (bzxxText.equals("")) {
                        bzxx_dialog_EditText.setText("" + mzfmc);
                    } else {
                        // Appends only while the text has fewer than 4 separators, so at most five
                        // tags; a tap that would add a sixth is ignored. sdcs counts every ';' in
                        // the trimmed text, including any the user typed.
                        if (sdcs < 4) {
                            bzxx_dialog_EditText.setText(bzxxText + ";" + mzfmc);
                        }
                    }
                }
                return null;
            }
        });

        bzxx_dialog_EditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                String bzxxText = bzxx_dialog_EditText.getText().toString().trim();
                // -1 means the set-level note. A changed one is copied into spdptj_bzxx, whose own
                // watcher then applies it to every component. Any other value changes only the
                // chosen component.
                if (mposition == -1) {
                    if (!bzxxText.equals(spdptj_bzxx.getText().toString().trim())) {
                        spdptj_bzxx.setText(bzxxText);
                    }
                } else {
                    setcfbz(mposition, bzxxText);
                }
            }
        });

        spdptj_bzxx.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any change to the set-level note, typed or copied from the dialog, sets
                // mposition to -1 and overwrites the note of every component, replacing notes set
                // one by one.
                String bzxxText = spdptj_bzxx.getText().toString().trim();
                mposition = -1;
                setcfbz(mposition, bzxxText);
            }
        });
    }


    /**
     * Fills the swap dialog with every tccf row whose tc_bh and th_bh match, whatever its th_cf,
     * after clearing the previous list.
     */
    private void gettccfthdata(String tcbh, String spth) {
        tccfdialog_datas.clear();
        Cursor cursor = dataconn.getMyQuery("tccf", null, "tc_bh='" + tcbh + "' AND th_bh='" + spth + "'", null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                TccfListviewBean tccfBean = new TccfListviewBean();
                String sp_bh = cursor.getString(cursor.getColumnIndex("sp_bh"));
                String sp_mc = cursor.getString(cursor.getColumnIndex("sp_mc"));
                String sp_lb = cursor.getString(cursor.getColumnIndex("sp_lb"));
                String sp_dw = cursor.getString(cursor.getColumnIndex("sp_dw"));
                Double xs_dj = cursor.getDouble(cursor.getColumnIndex("xs_dj"));
                // Column s_l is this component's quantity within one set; addTateData multiplies
                // it by the set quantity.
                Double xs_sl = cursor.getDouble(cursor.getColumnIndex("s_l"));
                String sp_th = cursor.getString(cursor.getColumnIndex("sp_th"));
                String th_cf = cursor.getString(cursor.getColumnIndex("th_cf"));
                String th_bh = cursor.getString(cursor.getColumnIndex("th_bh"));
                Double j_j = cursor.getDouble(cursor.getColumnIndex("j_j"));

                // The set code and name come from the activity's spbh and spmc rather than from
                // the row, and the note starts empty.
                tccfBean.setmTcbh(spbh);
                tccfBean.setmTcmc(spmc);
                tccfBean.setmSpbh(sp_bh);
                tccfBean.setmSpmc(sp_mc);
                tccfBean.setmSplb(sp_lb);
                tccfBean.setmSpdw(sp_dw);
                tccfBean.setmXsdj(xs_dj);
                tccfBean.setmXssl(xs_sl);
                tccfBean.setmSpth(sp_th);
                tccfBean.setmThcf(th_cf);
                tccfBean.setmThbh(th_bh);
                tccfBean.setmSpjj(j_j);
                tccfBean.setmBzxx("");
                tccfdialog_datas.add(tccfBean);
            } while (cursor.moveToNext());
            tccfDialogListviewAdapter.notifyDataSetChanged();
        }
        cursor.close();
    }

    /**
     * Loads only rows with th_cf 'F' for this set code, one per component, into datas, which backs
     * the main list.
     */
    private void gettccfdata(String tcbh) {
        datas.clear();
        Cursor cursor = dataconn.getMyQuery("tccf", null, "tc_bh='" + tcbh + "' AND th_cf='F'", null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                TccfListviewBean tccfBean = new TccfListviewBean();
                String sp_bh = cursor.getString(cursor.getColumnIndex("sp_bh"));
                String sp_mc = cursor.getString(cursor.getColumnIndex("sp_mc"));
                String sp_lb = cursor.getString(cursor.getColumnIndex("sp_lb"));
                String sp_dw = cursor.getString(cursor.getColumnIndex("sp_dw"));
                Double xs_dj = cursor.getDouble(cursor.getColumnIndex("xs_dj"));
                Double xs_sl = cursor.getDouble(cursor.getColumnIndex("s_l"));
                String sp_th = cursor.getString(cursor.getColumnIndex("sp_th"));
                String th_cf = cursor.getString(cursor.getColumnIndex("th_cf"));
                String th_bh = cursor.getString(cursor.getColumnIndex("th_bh"));
                Double j_j = cursor.getDouble(cursor.getColumnIndex("j_j"));

                tccfBean.setmTcbh(spbh);
                tccfBean.setmTcmc(spmc);
                tccfBean.setmSpbh(sp_bh);
                tccfBean.setmSpmc(sp_mc);
                tccfBean.setmSplb(sp_lb);
                tccfBean.setmSpdw(sp_dw);
                tccfBean.setmXsdj(xs_dj);
                tccfBean.setmXssl(xs_sl);
                tccfBean.setmSpth(sp_th);
                tccfBean.setmThcf(th_cf);
                tccfBean.setmThbh(th_bh);
                tccfBean.setmSpjj(j_j);
                tccfBean.setmBzxx("");
                datas.add(tccfBean);
            } while (cursor.moveToNext());
            tccfListviewAdapter.notifyDataSetChanged();
        }
        cursor.close();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ad_recyclegrid_jiadan:
                sljiashao();
                break;
            case R.id.ad_recyclegrid_jiandan:
                sljianshao();
                break;
            case R.id.dptc_close_menu:
                CloseMy("F");
                break;
            // The rows are written before CloseMy finishes with "T"; dptc_close_menu returns "F"
            // without writing anything.
            case R.id.Tc_add_button:
                //执行添加信息
                addTateData();
                CloseMy("T");
                break;
            case R.id.sptc_tcbz_button:
                // Opens the note dialog on the set-level note.
                String bzxxText = spdptj_bzxx.getText().toString().trim();
                // Set before setText, which fires the dialog's watcher, as for a component.
                mposition = -1;
                bzxx_dialog_EditText.setText(bzxxText);
                opnbzxxdialog();
                break;
            case R.id.closeButton_tccf_dialog:
                tccf_dialog.dismiss();
                break;
            case R.id.closeButton:
                bzxx_dialog.dismiss();
                break;
        }
    }

    /**
     * Sizes the note dialog to the full screen width each time before showing it; callers load the
     * dialog text first.
     */
    private void opnbzxxdialog() {
        int mWidth = getResources().getDisplayMetrics().widthPixels;
        // 设置Dialog的宽度为屏幕宽度，高度自适应内容
        bzxx_dialog.getWindow().setLayout(mWidth, ViewGroup.LayoutParams.WRAP_CONTENT); // 设置Dialog的大小
        bzxx_dialog.show();
    }

    //关闭当前页面并返回结果
    public void CloseMy(String mAcValue) {
        // Returns "value" ("T" after adding, "F" when closed) and the table code as mtwbh with
        // result code 106, then finishes.
        Intent intent = new Intent();
        intent.putExtra("value", mAcValue);
        intent.putExtra("mtwbh", ctbh);
        setResult(UPDATE_CODE, intent);
        //close this
        this.finish();
    }

    private void addTateData() {
        // Taken before any insert so the set row and its components share one numbering base.
        int dyjcmax = getmaxdcid();
        db = myDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        // Inserts the table header row in xfzd only when none exists for ctbh, so repeated adds to
        // the same table keep a single header.
        Cursor cursor = db.query("xfzd", null, "ct_bh=?", new String[]{String.valueOf(ctbh)}, null, null, null);
        // 检查cursor是否返回了结果
        boolean mhaveRow = cursor.moveToFirst();
        cursor.close();
        if (!mhaveRow) {
            values.put("ct_bh", ctbh);   //餐台编号
            values.put("ct_mc", ctmc);   //餐台名称
            values.put("bk_rs", bkrs);   //人数
            db.insert("xfzd", null, values);
            values.clear();
        }

        // Reads the displayed ratio, not the dzbl field, so the gift checkbox's 0.00 takes effect
        // here. An empty quantity defaults to 1, as on the single-item screen.
        if (spdptj_num_sl.getText().toString().trim().equals("")) {
            spdptj_num_sl.setText("1");
        }
        Double dzblValue = Double.parseDouble(spdptj_dzbl.getText().toString());
        Double slSValue = Double.parseDouble(spdptj_num_sl.getText().toString());
        // Example: xsdj 38, quantity 2 and shown ratio ".90" (0.9) give xf_je 68.40 and yh_je
        // 7.60; with the gift box checked the ratio is 0 and the full 76.00 moves to yh_je.
        Double xfjeValue = xsdj * slSValue * dzblValue;       //消费金额
        Double yhjeValue = xsdj * slSValue * (1 - dzblValue); //优惠金额

        DecimalFormat df2 = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        String slText = spdptj_num_sl.getText().toString().trim();
        String xsdjText = "" + xsdj;
        String dzblText = spdptj_dzbl.getText().toString().trim();
        // Amounts are rounded to two places by the formatter and parsed back before insert; a zero
        // amount formats as ".00", which parseDouble reads as 0.
        String xfjeText = df2.format(xfjeValue);
        String yhjeText = df2.format(yhjeValue);
        String spztText = "";
        if (spdptj_zs.isChecked()) {
            spztText = "赠送";
        } else {
            spztText = "";
        }
        String bzxxText = spdptj_bzxx.getText().toString().trim();
        String cpztText = "";
        if (spdptj_dj.isChecked()) {
            cpztText = "等叫";
        } else {
            cpztText = "即起";
        }

        // Set row: zh_sp "是", tc_nr "F", empty tc_bh and tc_mc, dc_id from getmaxdcid and tcdc_id
        // 0.
        values.put("ct_bh", ctbh);
        values.put("sp_lb", splb);
        values.put("sp_bh", spbh);
        values.put("sp_mc", spmc);
        values.put("sp_dw", spdw);
        values.put("xf_sl", Double.parseDouble(slText));
        values.put("sp_dj", Double.parseDouble(xsdjText));
        values.put("dz_bl", Double.parseDouble(dzblText));
        values.put("xf_je", Double.parseDouble(xfjeText));
        values.put("yh_je", Double.parseDouble(yhjeText));
        values.put("sp_zt", spztText);
        values.put("bz_xx", bzxxText);
        values.put("zh_sp", "是");
        values.put("tc_nr", "F");
        values.put("tc_bh", "");
        values.put("tc_mc", "");
        values.put("dc_id", dyjcmax);
        values.put("tcdc_id", 0);
        values.put("cp_zt", cpztText);
        db.insert("xfsp", null, values);
        values.clear();

        // Each component gets dc_id dyjcmax+1, +2 and so on, and tcdc_id dyjcmax, which ties it to
        // the set row; a base of 5 with three components gives 6, 7 and 8.
        int timecm = 0;
        for (int i = 0; i < datas.size(); i++) {
            timecm++;
            int j = dyjcmax + timecm;
            // Builds a '|'-separated record in the order addTcData reads it: quantity is set
            // quantity times mXssl (2 × 1.5 = 3.0), the ratio is the set's, xf_je and yh_je are 0,
            // zh_sp is "否" and tc_nr "T".
            String tcdata = ctbh + "|" + datas.get(i).getmSplb() + "|" + datas.get(i).getmSpbh() + "|" + datas.get(i).getmSpmc()
                    + "|" + datas.get(i).getmSpdw() + "|" + (Double.parseDouble(slText) * datas.get(i).getmXssl()) + "|"
                    + datas.get(i).getmXsdj() + "|" + dzblText + "|0|0| |"
                    + datas.get(i).getmBzxx() + "|" + "否|" + "T|" + datas.get(i).getmTcbh()
                    + "|" + datas.get(i).getmTcmc() + "|" + j + "|" + dyjcmax + "|" + cpztText + "|0";
            addTcData(tcdata);
            // Shown once per component, so a set with no components inserts only its set row and
            // shows no toast.
            Toast.makeText(this, spmc + " 添加成功！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Splits the record on '|' and inserts it as one xfsp row; positions 0 to 18 map to the
     * columns below, so no name, unit or note may contain '|'. It closes the database afterwards.
     */
    private void addTcData(String mdataStr) {
        db = myDBHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        String[] ps = mdataStr.split("\\|");
        values.put("ct_bh", ps[0]);
        values.put("sp_lb", ps[1]);
        values.put("sp_bh", ps[2]);
        values.put("sp_mc", ps[3]);
        values.put("sp_dw", ps[4]);
        values.put("xf_sl", Double.parseDouble(ps[5]));
        values.put("sp_dj", Double.parseDouble(ps[6]));
        values.put("dz_bl", Double.parseDouble(ps[7]));
        values.put("xf_je", Double.parseDouble(ps[8]));
        values.put("yh_je", Double.parseDouble(ps[9]));
        // The space placed in sp_zt and any padding around the note are trimmed away here.
        values.put("sp_zt", ps[10].trim());
        values.put("bz_xx", ps[11].trim());
        values.put("zh_sp", ps[12]);
        values.put("tc_nr", ps[13]);
        values.put("tc_bh", ps[14]);
        values.put("tc_mc", ps[15]);
        values.put("dc_id", Integer.parseInt(ps[16]));
        values.put("tcdc_id", Integer.parseInt(ps[17]));
        values.put("cp_zt", ps[18]);

        db.insert("xfsp", null, values);
        values.clear();
        db.close();
    }

    /**
     * Returns one more than the largest dc_id already stored in xfsp for ctbh; addTateData uses it
     * for the set row and counts up from it for the components.
     */
    private int getmaxdcid() {
        db = myDBHelper.getWritableDatabase();
        int maxDCID = 0; // 默认无记录时为0
        // 执行查询以获取DC_ID的最大值
        Cursor cursor = db.query("xfsp", new String[]{"MAX(dc_id) AS dc_id"}, "ct_bh = ?", new String[]{String.valueOf(ctbh)}, null, null, null);
        // 移动到结果的第一行并获取DC_ID的最大值
        if (cursor.moveToFirst()) {
            maxDCID = cursor.getInt(cursor.getColumnIndex("dc_id"));
        }
        cursor.close();
        int newDCID = maxDCID + 1;
        return newDCID;
    }


    /**
     * Lowers the quantity by one only while it is above 1, so 1 stays 1 but 1.5 becomes 0.5.
     * "#.######" drops a zero fraction and hides double error: 2.3 - 1 = 1.2999999999999998 shows
     * as 1.3.
     */
    private void sljianshao() {
        String slText = spdptj_num_sl.getText().toString().trim();
        if (slText.equals("")) {
            spdptj_num_sl.setText("1");
            slText = "1";
        }
        Double slValue = Double.parseDouble(slText);
        DecimalFormat df2 = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ROOT));

        if (slValue > 1) {
            slValue = slValue - 1;
            slText = df2.format(slValue);
            spdptj_num_sl.setText(slText);
            // Only the gift case refreshes the discount shown; the ratio is left alone, and
            // addTateData computes its own yh_je rather than reading spdptj_yhje.
            if (spdptj_zs.isChecked()) {
                //优惠金额
                Double ZSJEValue = xsdj * slValue;
                DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
                String ZSJEText = df.format(ZSJEValue);
                spdptj_yhje.setText(ZSJEText);
            }
        }
    }

    /**
     * Raises the quantity by one with no upper limit; an empty field counts as 1 and so becomes 2.
     */
    private void sljiashao() {
        String slText = spdptj_num_sl.getText().toString().trim();
        if (slText.equals("")) {
            spdptj_num_sl.setText("1");
            slText = "1";
        }
        Double slValue = Double.parseDouble(slText);
        DecimalFormat df3 = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.ROOT));

        slValue = slValue + 1;
        slText = df3.format(slValue);
        spdptj_num_sl.setText(slText);
        if (spdptj_zs.isChecked()) {
            //优惠金额
            Double ZSJEValue = xsdj * slValue;
            DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
            String ZSJEText = df.format(ZSJEValue);
            spdptj_yhje.setText(ZSJEText);
        }
    }


    /**
     * 获取商品备注信息关键字
     */
    private void getspbzdata() {
        datas.clear();
        // Every tyzf row becomes one tag in the four-column note grid, in cursor order; bzxxdatas
        // is appended to, not cleared.
        Cursor cursor = dataconn.getMyQuery("tyzf", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                GridBzxxBean bzxxBean = new GridBzxxBean();
                String zf_mc = cursor.getString(cursor.getColumnIndex("zf_mc"));
                bzxxBean.setmZfmc(zf_mc);
                bzxxdatas.add(bzxxBean);
            } while (cursor.moveToNext());
            gridViewSPbzAdapter.notifyDataSetChanged();
        }
        cursor.close();
    }


    /**
     * Counts matches by restarting one character after each hit, so overlapping ones count: "aaa"
     * holds "aa" twice. The tag handler uses it with ";" to count separators.
     */
    public static int countOccurrences(String str, String substring) {
        int mcount = 0;
        int index = str.indexOf(substring);
        while (index != -1) {
            mcount++;
            index = str.indexOf(substring, index + 1);
        }
        return mcount;
    }

    /**
     * Writes the note to one component or, for -1, to every component, then redraws the list; the
     * parameter hides the field of the same name.
     */
    private void setcfbz(int mposition, String mbzxx) {
        if (mposition == -1) {
            for (int i = 0; i < datas.size(); i++) {
                datas.get(i).setmBzxx(mbzxx);
            }
        } else {
            datas.get(mposition).setmBzxx(mbzxx);
        }
        tccfListviewAdapter.notifyDataSetChanged();
    }


}
