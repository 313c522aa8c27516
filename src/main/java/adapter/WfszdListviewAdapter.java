/*
 * Lists table entries from WfszdBean objects, showing number and name together, the diner count,
 * and the minimum amount trimmed of trailing zeros. Each row has a delete button whose clicks are
 * passed to the registered OnItemImgClickLitener with the row position. The listener must be
 * registered before rows are bound, because rows bound while it is null get no click handler.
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

public class WfszdListviewAdapter extends BaseAdapter {

    private Context context;
    private List<WfszdBean> datas;
    private OnItemImgClickLitener mOnItemImgClickLitener;

    //屏幕的宽度
    private int screenWidth;
    //图片的宽度
    private int imageLayoutWidth;
    //图片的高度
    private int imageLayoutHeight;

    /**
     * Stores the callback for the delete buttons; it is read when each row is bound.
     */
    public void setOnItemImgClickLitener(OnItemImgClickLitener mOnItemImgClickLitener) {
        this.mOnItemImgClickLitener = mOnItemImgClickLitener;
    }

    /**
     * Callback for a row's delete button, given the clicked view and the row's position in the
     * list.
     */
    public interface OnItemImgClickLitener {
        Void onItemImgClick(View view, int position);
    }

    public WfszdListviewAdapter(Context context, List<WfszdBean> datas) {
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
     * New rows are inflated and their four views cached in a holder in the view tag; recycled rows
     * reuse that holder, and every call rebinds all fields.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.wfszd_listview_item, parent, false);
            holder.WfzdTw = convertView.findViewById(R.id.wfszd_item_tw);
            holder.WfzdRs = convertView.findViewById(R.id.wfszd_item_rs);
            holder.WfzdJe = convertView.findViewById(R.id.wfszd_item_je);
            holder.delbutton = convertView.findViewById(R.id.wfszd_del_button);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        WfszdBean data = (WfszdBean) getItem(position);
        // Number and name are joined as number(name), so a number "A1" and a name "Hall" show as
        // "A1(Hall)".
        holder.WfzdTw.setText(data.getmCtbh() + "(" + data.getmCtmc() + ")");
        holder.WfzdRs.setText(data.getmBkrs());
        // Two-decimal formatting, then trailing zeros and a trailing dot are stripped: 150.00
        // shows "150", 99.50 shows "99.5".
        String text = String.format("%.2f", data.getmZdje()).replaceAll("0*$", "").replaceAll("\\.$", "");
        holder.WfzdJe.setText(text);

        // 监听处理
        if (mOnItemImgClickLitener != null) {
            // Set again on each binding so a recycled row's button reports the current position
            // rather than the position it held before.
            holder.delbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemImgClickLitener.onItemImgClick(v, position);
                }
            });
        }

        return convertView;
    }

    class ViewHolder {
        TextView WfzdTw;
        TextView WfzdRs;
        TextView WfzdJe;
        TextView delbutton;
    }
}
