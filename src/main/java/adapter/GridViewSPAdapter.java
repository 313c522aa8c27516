/*
 * Backs a two-column goods grid in which each cell shows a GridSpBean's name, a trimmed price and
 * an image from app-private storage, with the nullimg drawable as the fallback. Tapping a cell's
 * image fills one shared dialog with a larger view of that item. Tapping the ad_recyclegrid_jd
 * text adds the item to its table's order in SQLite. An add reserves the next dc_id for the ct_bh,
 * makes sure an xfzd row exists, inserts one xfsp row (plus one per tccf component for 套餐 items),
 * then re-sums quantity and amount into the caller's sptext label.
 */
package adapter;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.norsaria.sjdc.R;

import java.io.File;
import java.util.List;

import sqlite.MyDBOpenHelper;

public class GridViewSPAdapter extends BaseAdapter {
    /**
     * Backing list read by position in getCount, getItem and getView; the field holds the caller's
     * list itself, not a copy.
     */
    private List<GridSpBean> datas; //商品集合
    private Context context;
    private int screenWidth; //实际宽高
    private int imageLayoutWidth;
    private int imageLayoutHeight;
    private Dialog cpdt_dialog;
    /**
     * Label supplied by the caller; getxfsp overwrites it with the table's item count and total
     * after every add.
     */
    private TextView sptext; //商品记价文字信息

    /**
     * Every ViewHolder shares this field, and each database helper method reassigns it from
     * myDBHelper before use.
     */
    private SQLiteDatabase db; //获取数据库对象
    private MyDBOpenHelper myDBHelper;
    private Dataconn dataconn = new Dataconn();

    public GridViewSPAdapter(Context context, List<GridSpBean> datas, TextView sptext) {
        this.context = context;
        this.datas = datas;
        this.sptext = sptext;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Two columns separated by three gaps of grid_padding: a 1080 px screen with 20 px padding
        // gives (1080 - 60) / 2 = 510 px.
        imageLayoutWidth = (screenWidth - context.getResources().getDimensionPixelOffset(R.dimen.grid_padding) * 3) / 2;
        // Keeps a 3:2 ratio, so 510 px wide gives 340 px high.
        imageLayoutHeight = (int) (imageLayoutWidth * 2 / 3.0f);

        // One dialog serves the whole adapter; every image tap refills and reshows it instead of
        // building a new one.
        cpdt_dialog = new Dialog(context);
        cpdt_dialog.setContentView(R.layout.cptp_img_dialog);

        myDBHelper = dataconn.getMyDBHelper(context); //获取数据库对象
    }


    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id follows the slot, not the item, if the list is
        // reordered.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // Views are inflated and listeners wired only for a fresh cell; a recycled cell reuses the
        // holder stored in its tag.
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.spb_gridview_item, viewGroup, false);
            holder.spmcTXT = view.findViewById(R.id.ad_recyclegrid_name);
            holder.spdjTxt = view.findViewById(R.id.ad_recyclegrid_money);
            holder.imageView = view.findViewById(R.id.ad_recyclegrid_image);
            holder.imageView.setOnClickListener(holder.setimgClickListener);

            // The close button belongs to the shared dialog, so each newly inflated cell re-sets
            // its listener there; whichever holder set it last handles the tap, and every one of
            // them only dismisses the dialog.
            holder.spdt_closeButton = (ImageView) cpdt_dialog.findViewById(R.id.closeButton);
            holder.spdt_closeButton.setOnClickListener(holder.setcloseClickListener);

            holder.ad_recyclegrid_jd=view.findViewById(R.id.ad_recyclegrid_jd);
            holder.ad_recyclegrid_jd.setOnClickListener(holder.addSptjClickListener);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        GridSpBean spbean = datas.get(i);
        // A recycled cell's listeners read this field at click time, so rebinding points the image
        // tap and the add at the item the cell now shows.
        holder.gridSpBean = spbean;
        holder.spmcTXT.setText(spbean.getmSpmc());

        // The price is rounded to two decimals, then trailing zeros and a bare point are removed:
        // 12.50 shows as 12.5, 8.00 as 8, and 3.25 stays 3.25.
        String formattedDouble = String.format("%.2f", spbean.getmSpdj()).replaceAll("0*$", "").replaceAll("\\.$", "");
        holder.spdjTxt.setText("￥"+formattedDouble);

        // Three cases fall back to nullimg: an empty path, no such file under getFilesDir(), or a
        // file that decodeFile cannot read, for which it returns null.
        if (spbean.getmCptp().equals("")) {
            Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.nullimg);
            holder.imageView.setImageBitmap(img);
        } else {
            File cptpFile = new File(context.getFilesDir(), spbean.getmCptp());
            if (cptpFile.exists()) {
                Bitmap decodebitmap = BitmapFactory.decodeFile(cptpFile.getAbsolutePath());
                if (decodebitmap != null) {
                    holder.imageView.setImageBitmap(decodebitmap);
                } else {
                    Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.nullimg);
                    holder.imageView.setImageBitmap(img);
                }
            } else {
                Bitmap img = BitmapFactory.decodeResource(context.getResources(), R.drawable.nullimg);
                holder.imageView.setImageBitmap(img);
            }
        }

        return view;
    }


    /**
     * Caches one cell's views together with its bound bean; the listeners are inner classes, so
     * they read gridSpBean when clicked rather than when created.
     */
    class ViewHolder {
        TextView spmcTXT, spdjTxt;
        ImageView imageView;
        TextView ad_recyclegrid_jd;
        GridSpBean gridSpBean;
        ImageView spdt_closeButton;

        //添加监听事件
        SetimgClickListener setimgClickListener = new SetimgClickListener();
        SetcloseClickListener setcloseClickListener = new SetcloseClickListener();
        AddSptjClickListener addSptjClickListener=new AddSptjClickListener();

        class SetimgClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // A cell tapped before any bind has no item, so nothing is shown.
                if(gridSpBean==null)
                    return;

                ImageView cpdt_img = (ImageView) cpdt_dialog.findViewById(R.id.cpdt_recyclegrid_image);
                TextView cpdt_mc = (TextView) cpdt_dialog.findViewById(R.id.ad_recyclegrid_name);
                TextView cpdt_dj = (TextView) cpdt_dialog.findViewById(R.id.ad_recyclegrid_money);

                String mcptpStr = gridSpBean.getmCptp();

                int cptp_width = context.getResources().getDisplayMetrics().widthPixels;
                // The dialog spans the full screen width, and its height follows its content.
                cpdt_dialog.getWindow().setLayout(cptp_width, ViewGroup.LayoutParams.WRAP_CONTENT);

                if (!mcptpStr.equals("")) {
                    File cptpFile = new File(context.getFilesDir(), mcptpStr);
                    if (cptpFile.exists()) {
                        Bitmap decodebitmap = BitmapFactory.decodeFile(cptpFile.getAbsolutePath());
                        if (decodebitmap != null) {
                            cpdt_img.setImageBitmap(decodebitmap);
                            ViewGroup.LayoutParams cptp_layoutParams = cpdt_img.getLayoutParams();
                            // Image height is 76% of screen width, so 1080 px gives 820 px; the
                            // height is only set when a bitmap actually decoded.
                            cptp_layoutParams.height = (int) (cptp_width * 0.76);
                            cpdt_img.requestLayout();
                        } else {
                            cpdt_img.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.nullimg));
                        }
                    } else {
                        cpdt_img.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.nullimg));
                    }
                } else {
                    cpdt_img.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.nullimg));
                }

                cpdt_mc.setText(gridSpBean.getmSpmc());
                // Unlike the grid cell, the price here uses the default number-to-string form, so
                // 8 shows as 8.0.
                cpdt_dj.setText("￥" + gridSpBean.getmSpdj());
                cpdt_dialog.show();
            }
        }

        class SetcloseClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                cpdt_dialog.dismiss();
            }
        }


        //--------------------- 商品点菜 开始 ---------------------

        class AddSptjClickListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {

                addTateData();

            }

        }


        /**
         * Order matters: getmaxdcid runs before any xfsp insert, so the new line and its
         * components take ids above every dc_id already stored for this ct_bh.
         */
        private void addTateData() {

            //添加数据

            int maxdcid = getmaxdcid();

            db = myDBHelper.getWritableDatabase(); //获取数据库对象
            ContentValues values = new ContentValues();

            Cursor cx_ctbh = db.query("xfzd", null,
                    "ct_bh=?",
                    new String[]{String.valueOf(gridSpBean.getmCtbh())}, null, null, null);
            // Only existence matters here, so the cursor is closed right after moveToFirst.
            boolean isHaveCtbh = cx_ctbh.moveToFirst();
            cx_ctbh.close();


            //是否有相应订单
            if (!isHaveCtbh) {
                // The xfzd header for a ct_bh is created on the first item ordered for that table;
                // later adds find it and skip this step.
                values.put("ct_bh", gridSpBean.getmCtbh());
                values.put("ct_mc", gridSpBean.getmCtmc());
                values.put("bk_rs", gridSpBean.getmBkrs());
                db.insert("xfzd", null, values);
                // Clearing the values stops the header columns from carrying over into the xfsp
                // insert below.
                values.clear();
            }

            // A top-level line starts at quantity 1 with a discount ratio of 1, an amount equal to
            // the unit price and a discount amount of 0.
            values.put("ct_bh", gridSpBean.getmCtbh());
            values.put("sp_lb", gridSpBean.getmSplb());
            values.put("sp_bh", gridSpBean.getmSpbh());
            values.put("sp_mc", gridSpBean.getmSpmc());
            values.put("sp_dw", gridSpBean.getmSpdw());
            values.put("xf_sl", 1);
            values.put("sp_dj", gridSpBean.getmSpdj());
            values.put("dz_bl", 1);
            values.put("xf_je", gridSpBean.getmSpdj());
            values.put("yh_je", 0);
            values.put("sp_zt", "");
            values.put("bz_xx", "");

            //套餐或非套餐
            if (gridSpBean.getmSplb().equals("套餐")) { //套餐
                values.put("zh_sp", "是");
            } else { //非套餐
                values.put("zh_sp", "否");
            }

            values.put("tc_nr", "F"); //不是套餐具体内容
            values.put("tc_bh", "");
            values.put("tc_mc", "");
            // Each component row inserted below points back to this value through tcdc_id, while
            // this row's own tcdc_id stays 0.
            values.put("dc_id", maxdcid);
            values.put("tcdc_id", 0);
            values.put("cp_zt", "即起"); //菜品状态

            db.insert("xfsp", null, values);
            values.clear();

            //如果选中的是套餐，插入套餐对应的商品
            if (gridSpBean.getmSplb().equals("套餐")) {

                // Only tccf rows with th_cf 'F' under this 套餐's sp_bh are copied.
                Cursor cursortc = db.query("tccf", null,
                        "tc_bh=? AND th_cf='F'",
                        new String[]{String.valueOf(gridSpBean.getmSpbh())}, null, null, null);

                // 判断游标是否为空
                if (cursortc.moveToFirst()) {
                    // Components take consecutive ids after the parent: with maxdcid 5 and three
                    // components, they get dc_id 6, 7 and 8, each with tcdc_id 5, and the next add
                    // then starts at 9.
                    int tcdcid = maxdcid;
                    //遍历游标
                    do {
                        tcdcid++;

                        String ctbh = gridSpBean.getmCtbh();

                        String splb = cursortc.getString(cursortc.getColumnIndex("sp_lb"));
                        String spbh = cursortc.getString(cursortc.getColumnIndex("sp_bh"));
                        String spmc = cursortc.getString(cursortc.getColumnIndex("sp_mc"));
                        String spdw = cursortc.getString(cursortc.getColumnIndex("sp_dw"));
                        String tcbh = gridSpBean.getmSpbh();
                        String tcmc = gridSpBean.getmSpmc();

                        //套餐内商品：dc_id 为各自的点菜ID，tcdc_id 为所属套餐的点菜ID
                        String all_spdata = ctbh + "|" + splb + "|" + spbh + "|" + spmc + "|" + spdw + "|" + cursortc.getDouble(cursortc.getColumnIndex("s_l")) + "|" + "0" + "|" + "1.00" + "|" + "0" + "|" + "0" + "| | " + "|" + "否" + "|" + "T" + "|" + tcbh + "|" + tcmc + "|" + tcdcid + "|" + maxdcid + "|" + "即起" + "|" + "0";

                        // The joined record has 20 fields in the order addTcData reads indexes 0
                        // to 18. Quantity comes from tccf's s_l, and price, amount and discount
                        // amount are 0. The discount is 1.00, followed by two single spaces that
                        // get trimmed to empty, zh_sp 否 and tc_nr T. No field may contain '|', or
                        // every later index shifts.
                        addTcData(all_spdata); //添加数据
                    } while (cursortc.moveToNext());
                }
                cursortc.close();

            }

            db.close();
            // Totals are re-read after the inserts, so sptext already includes the item just
            // added.
            getxfsp(gridSpBean.getmCtbh()); //重新获取点菜金额
            Toast.makeText(context, gridSpBean.getmSpmc() + " 添加成功！", Toast.LENGTH_SHORT).show();


        } //----------------------------private void addTateData() End--------------------------



        /**
         * Turns one '|'-delimited record into an xfsp row; fields 5 to 9 and 16 to 17 are parsed
         * back to numbers, so a non-numeric value there throws NumberFormatException.
         */
        private void addTcData(String mdataStr) {
            db = myDBHelper.getWritableDatabase(); //获取数据库对象
            ContentValues values = new ContentValues();

            String[] dataStr = mdataStr.split("\\|");

            //ct_bh=台单号；sp_lb=商品类别；sp_bh=商品编号；sp_mc=商品名称；sp_dw=商品单位；xf_sl=消费数量；sp_dj=单价；dz_bl=打折比例；xf_je=消费金额；
            //yh_je=优惠金额；zh_sp=是否为套餐；tc_nr=套餐具体内容是；tc_bh=套餐表编号；tc_mc=套餐名称；dc_id=点菜ID；tcdc_id=套餐点菜ID；cp_zt=菜品状态；

            values.put("ct_bh", dataStr[0]);
            values.put("sp_lb", dataStr[1]);
            values.put("sp_bh", dataStr[2]);
            values.put("sp_mc", dataStr[3]);
            values.put("sp_dw", dataStr[4]);
            values.put("xf_sl", Double.parseDouble(dataStr[5]));
            values.put("sp_dj", Double.parseDouble(dataStr[6]));
            values.put("dz_bl", Double.parseDouble(dataStr[7]));
            values.put("xf_je", Double.parseDouble(dataStr[8]));
            values.put("yh_je", Double.parseDouble(dataStr[9]));
            // Fields 10 and 11 arrive as single spaces and are stored as empty strings after trim.
            values.put("sp_zt", dataStr[10].trim());
            values.put("bz_xx", dataStr[11].trim());
            values.put("zh_sp", dataStr[12]);
            values.put("tc_nr", dataStr[13]);
            values.put("tc_bh", dataStr[14]);
            values.put("tc_mc", dataStr[15]);
            values.put("dc_id", Integer.parseInt(dataStr[16]));
            values.put("tcdc_id", Integer.parseInt(dataStr[17]));
            values.put("cp_zt", dataStr[18]);

            db.insert("xfsp", null, values);
            values.clear();
            db.close();

        }


        //获取最大点菜ID加一
        private int getmaxdcid() {
            db = myDBHelper.getWritableDatabase(); //获取数据库对象

            // The alias keeps the result column named dc_id, so getColumnIndex below finds it.
            String maxdc = "MAX(dc_id) AS dc_id";

            String[] colums = {maxdc};

            Cursor datacursor = db.query("xfsp", colums, "ct_bh = ?", new String[]{String.valueOf(gridSpBean.getmCtbh())}, null, null, null);

            int dcid = 0;
            //判断游标是否为空
            if (datacursor.moveToFirst()) {
                dcid = datacursor.getInt(datacursor.getColumnIndex("dc_id"));
            }
            datacursor.close();

            // An aggregate with no GROUP BY yields one row, so a highest stored dc_id of 8 for
            // this ct_bh comes back as 9.
            dcid = dcid + 1;

            return dcid;

        }


        /**
         * Only rows with tc_nr 'F' are summed, so 套餐 components, which carry tc_nr T and amount 0,
         * add to neither the count nor the total; a 套餐 counts once at its own price.
         */
        private void getxfsp(String mctbhStr) {

            db = myDBHelper.getWritableDatabase(); //获取数据库对象

            String xf_slStr = "SUM(xf_sl) AS xf_sl";
            String xf_jeStr = "SUM(xf_je) AS xf_je";
            String[] colums = {xf_slStr, xf_jeStr};
            Cursor xfcursor = db.query("xfsp", colums, "ct_bh = ? AND tc_nr='F'", new String[]{String.valueOf(mctbhStr)}, null, null, null);

            double num_sp = 0;
            double num_je = 0;

            //判断游标是否为空
            if (xfcursor.moveToFirst()) {

                num_sp = xfcursor.getDouble(xfcursor.getColumnIndex("xf_sl"));  //消费数量
                num_je = xfcursor.getDouble(xfcursor.getColumnIndex("xf_je"));  //消费金额

            }

            // The same trimming as the grid price, so a count of 3.00 and an amount of 45.50 show
            // as 3 and 45.5.
            String formattedsl = String.format("%.2f", num_sp).replaceAll("0*$", "").replaceAll("\\.$", "");

            String formattedje = String.format("%.2f", num_je).replaceAll("0*$", "").replaceAll("\\.$", "");

            //显示记价商品信息
            sptext.setText(formattedsl + "件商品 ￥" + formattedje);

            xfcursor.close();

        }


        //--------------------- 商品点菜 结束 ---------------------


    }


}
