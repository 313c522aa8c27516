/*
 * Feeds a ListView with consumed-item rows. getCount and getItem read directly from the list
 * passed in, which is kept by reference rather than copied. getView inflates or recycles a row,
 * fills it with the item's name, quantity with unit, and amount, then colours the row by the
 * item's set-meal flag.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norsaria.sjdc.R;

import java.util.List;

//已消费商品列表适配器
public class CxfListviewAdapter extends BaseAdapter {

    // 声明变量
    private Context context;
    private List<CxfListviewBean> datas;
    private int screenWidth;
    private int imageLayoutWidth;
    private int imageLayoutHeight;

    // 构造函数,传参
    public CxfListviewAdapter(Context context, List<CxfListviewBean> ary) {
        this.context = context;
        this.datas = ary;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels; // 获取屏幕宽度
        // 获取网格间距
        int gridViewPadding = context.getResources()
                .getDimensionPixelOffset(R.dimen.grid_padding);
        // Two columns share the screen width minus three paddings. For example, a width of 1080 px
        // with 20 px padding gives (1080 - 60) / 2 = 510 px, and the 2:3 ratio below gives 340 px
        // high.
        imageLayoutWidth = (screenWidth - (gridViewPadding * 3)) / 2;
        imageLayoutHeight = (int) (imageLayoutWidth * 2 / 3f);
    }

    @Override
    // 得到项条目总数
    public int getCount() {
        return datas.size();
    }

    @Override
    // 得到条目
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    // 根据每一项设置菜名 点菜数量 点菜金额
    public View getView(int position, View convertView, ViewGroup parent) {
        CartListviewAdapter.ViewHolder vh;
        View v;
        // With no recycled row, a new row is inflated and its holder is stored as the tag.
        // Otherwise the tag is cast back to the same holder type set here, so findViewById runs
        // only once per row.
        if (convertView == null) {
            vh = new CartListviewAdapter.ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.bkmd_listview_item, parent, false);
            vh.spmcTXT = (TextView) v.findViewById(R.id.xfsp_name_textview);
            vh.spslTxt = (TextView) v.findViewById(R.id.xfsp_sl_textview);
            vh.spjeTxt = (TextView) v.findViewById(R.id.xfsp_je_textview);
            v.setTag(vh);
        } else {
            v = convertView;
            vh = (CartListviewAdapter.ViewHolder) v.getTag();
        }
        CxfListviewBean ticket = datas.get(position);

        vh.spmcTXT.setText(ticket.getmSpmc());

        // Formats to two decimals, then strips trailing zeros and a trailing dot, so 1.50 with
        // unit "kg" reads "X1.5/kg". The dot stops the zero strip, so 10.00 becomes "10".
        String spsl = "X" + String.format( "%.2f", ticket.getmXfsl() ).replaceAll( "0*$", "" ).replaceAll( "\\.$", "" )+"/"+ticket.getmSpdw();
        vh.spslTxt.setText(spsl);

        double je=ticket.getmXfje();
        String zje="￥"+String.format( "%.2f", je ).replaceAll( "0*$", "" ).replaceAll( "\\.$", "" );
        vh.spjeTxt.setText(zje);

        // Only "F" rows get a red amount; any other value gives all three fields black003.
        if (ticket.getmTcnr().equals("F")) {
            vh.spmcTXT.setTextColor(ContextCompat.getColor(context, R.color.black002));
            vh.spslTxt.setTextColor(ContextCompat.getColor(context, R.color.black002));
            vh.spjeTxt.setTextColor(ContextCompat.getColor(context, R.color.redcolor001));
        } else {
            vh.spmcTXT.setTextColor(ContextCompat.getColor(context, R.color.black003));
            vh.spslTxt.setTextColor(ContextCompat.getColor(context, R.color.black003));
            vh.spjeTxt.setTextColor(ContextCompat.getColor(context, R.color.black003));
        }

        return v;
    }

    @Override
    // 得到项id
    public long getItemId(int position) {
        return position;
    }

    // 防止重复加载item中的布局,提高性能
    class ViewHolder {
        TextView spmcTXT,spslTxt,spjeTxt,zkyhTxt;
    }

}
