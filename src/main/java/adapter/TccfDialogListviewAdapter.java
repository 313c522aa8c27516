/*
 * Shows a read-only list of set-meal items, each row giving the item name and a trimmed quantity
 * followed by its unit. The rows are built from TccfListviewBean objects in the order of the given
 * list.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norsaria.sjdc.R;

import java.util.List;

public class TccfDialogListviewAdapter extends BaseAdapter {

    //屏幕的宽度
    private int screenWidth;
    //图片的宽度
    private int imageLayoutWidth;
    //图片的高度
    private int imageLayoutHeight;
    private Context context;
    private List<TccfListviewBean> datas;

    public TccfDialogListviewAdapter(Context context, List<TccfListviewBean> datas) {
        this.context = context;
        this.datas = datas;
        //获取屏幕的宽度
        this.screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        this.imageLayoutWidth = (screenWidth - context.getResources().getDimensionPixelOffset(R.dimen.grid_padding) * 3) / 2;
        //图片的高度是宽度的2/3
        this.imageLayoutHeight = (int) (imageLayoutWidth * 2f / 3);
    }

    @Override
    public int getCount() {
        return this.datas.size();
    }

    @Override
    public Object getItem(int position) {
        return this.datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Reuses the holder kept in the view tag when a recycled row is given, so lookups by id run
     * only for newly inflated rows.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.tccf_dialog_listview_item, parent, false);
            holder.spmcTXT = convertView.findViewById(R.id.tccf_name_textview);
            holder.spslTxt = convertView.findViewById(R.id.tccf_sl_textview);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TccfListviewBean data = (TccfListviewBean) getItem(position);
        holder.spmcTXT.setText(data.getmSpmc());
        // The quantity is first formatted with two decimals, then trailing zeros and a dangling
        // dot are removed and "/" plus the unit is appended: 2.50 becomes "2.5", 3.00 becomes "3."
        // and then "3", and 12.25 stays "12.25".
        String text = String.format("%.2f", data.getmXssl()).replaceAll("0*$", "").replaceAll("\\.$", "") + "/" + data.getmSpdw();
        holder.spslTxt.setText(text);

        return convertView;
    }

    class ViewHolder {
        TextView spmcTXT;
        TextView spslTxt;
    }
}
