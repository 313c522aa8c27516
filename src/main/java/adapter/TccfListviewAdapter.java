/*
 * Lists set-meal items with name, trimmed quantity and unit, a remark, and a button that appears
 * only for items flagged "T". Rows come from TccfListviewBean objects, and a click on a row's
 * button is passed to the registered OnItemImgClickLitener with that row's position. The listener
 * must be set before rows are bound; rows built while it is null get no click handler until they
 * are bound again.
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

public class TccfListviewAdapter extends BaseAdapter {

    private Context context;
    private List<TccfListviewBean> datas;
    private OnItemImgClickLitener mOnItemImgClickLitener;

    //屏幕的宽度
    private int screenWidth;
    //图片的宽度
    private int imageLayoutWidth;
    //图片的高度
    private int imageLayoutHeight;

    /**
     * Stores the callback that row buttons report to; it is read each time a row is bound, not
     * when it is clicked.
     */
    public void setOnItemImgClickLitener(OnItemImgClickLitener mOnItemImgClickLitener) {
        this.mOnItemImgClickLitener = mOnItemImgClickLitener;
    }

    /**
     * Callback for the per-row button, given the clicked view and the position of the bean in the
     * list.
     */
    public interface OnItemImgClickLitener {
        Void onItemImgClick(View view, int position);
    }

    public TccfListviewAdapter(Context context, List<TccfListviewBean> datas) {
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
     * Inflates and caches the four views in a holder only for new rows, then binds the bean at the
     * given position on every call, recycled or not.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.tccf_listview_item, parent, false);
            holder.spmcTXT = convertView.findViewById(R.id.tccf_name_textview);
            holder.spslTxt = convertView.findViewById(R.id.tccf_sl_textview);
            holder.spbzTxt = convertView.findViewById(R.id.tccf_bz_textview);
            holder.spthbutton = convertView.findViewById(R.id.tccf_th_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        TccfListviewBean data = (TccfListviewBean) getItem(position);
        // Keeps the bean currently shown in this row view on its holder, replacing the one from
        // any earlier binding.
        holder.tccfListviewBean = data;
        holder.spmcTXT.setText(data.getmSpmc());
        // Two-decimal formatting with trailing zeros and a trailing dot removed, then "/" and the
        // unit: 1.50 gives "1.5", and 2.00 gives "2".
        String text = String.format("%.2f", data.getmXssl()).replaceAll("0*$", "").replaceAll("\\.$", "") + "/" + data.getmSpdw();
        holder.spslTxt.setText(text);
        // A remark that was never set shows as empty text.
        text = data.getmBzxx() == null ? "" : data.getmBzxx();
        holder.spbzTxt.setText(text);

        // Only the exact value "T" shows the button; an unset (null) flag hides it.
        if ("T".equals(data.getmSpth())) {
            holder.spthbutton.setVisibility(View.VISIBLE);
        } else {
            holder.spthbutton.setVisibility(View.INVISIBLE);
        }

        // 监听处理
        if (mOnItemImgClickLitener != null) {
            // A new listener is set on every binding so a recycled button reports this binding's
            // position and not the one the view showed before.
            holder.spthbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemImgClickLitener.onItemImgClick(v, position);
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        TccfListviewBean tccfListviewBean;
        TextView spmcTXT;
        TextView spslTxt;
        TextView spbzTxt;
        TextView spthbutton;
    }
}
