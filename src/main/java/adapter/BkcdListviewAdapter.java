/*
 * Feeds a ListView with one row per BkcdBean. getView inflates bkcd_listview_item once per
 * recycled view and caches its child views in a ViewHolder stored as the view's tag. It then
 * rebinds the name, a trimmed quantity with unit, the sale date and colours chosen by the package
 * flag. Presses on the row button go to an optional listener, along with the row position. The
 * list is read live by reference, so later changes to it show on the next redraw.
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

public class BkcdListviewAdapter extends BaseAdapter {
    private Context context;
    private List<BkcdBean> datas;
    private int screenWidth;

    //获取每一项的宽度，包含上下左右边距
    private int imageLayoutWidth;
    private int imageLayoutHeight;

    /**
     * Optional. Rows are only wired during getView, so a listener set after rows are drawn reaches
     * them only when they are bound again.
     */
    private OnItemImgClickLitener mOnItemImgClickLitener;//需要实现这个监听器

    public void setOnItemImgClickLitener(OnItemImgClickLitener mOnItemImgClickLitener) {
        this.mOnItemImgClickLitener = mOnItemImgClickLitener;
    }

    /**
     * 一个对外暴露的item按下事件的监听器.
     */
    public interface OnItemImgClickLitener {
        /**
         * The return type is java.lang.Void, so implementations must end with return null.
         */
        Void onItemImgClick(View view, final int position);
    }

    public BkcdListviewAdapter(Context context, List<BkcdBean> datas) {
        this.context = context;
        // Stored by reference, not copied, so getCount and getItem always see the caller's current
        // list contents.
        this.datas = datas;
        //获取屏幕宽度
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        //获取每一项的宽度，包含上下左右边距
        imageLayoutWidth = (screenWidth - context.getResources().getDimensionPixelOffset(R.dimen.grid_padding) * 3) / 2;
        // Worked example: with a 1080 px screen and a 20 px grid_padding, the width is (1080 - 60)
        // / 2 = 510 and the height is (int)(510 * 2 / 3.0f) = 340.
        imageLayoutHeight = (int) (imageLayoutWidth * 2 / 3.0f);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever items are inserted or removed before
        // this row.
        return position;
    }

    /**
     * 实现自己的ViewHolder类
     */
    class ViewHolder {
        BkcdBean bkcdBean;
        TextView spmcTXT;
        TextView spslTxt;
        TextView spsjTxt;
        TextView cdpbutton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View v = convertView;
        if (convertView == null) {
            //新建ViewHolder类
            holder = new ViewHolder();
            //动态绑定layout中的控件，获取当前视图 v
            v = LayoutInflater.from(context)
                    .inflate(R.layout.bkcd_listview_item, parent, false);
            //根据绑定好的v，findViewByid
            holder.spmcTXT = v.findViewById(R.id.bkcd_name_textview);
            holder.spslTxt = v.findViewById(R.id.bkcd_sl_textview);
            holder.spsjTxt = v.findViewById(R.id.bkcd_sj_textview);
            holder.cdpbutton = v.findViewById(R.id.bkcd_cdp_button);

            //设置tag
            v.setTag(holder);
        } else {
            // A recycled view is assumed to have been inflated by this adapter, so its tag holds a
            // ViewHolder.
            holder = (ViewHolder) v.getTag();
        }

        holder.bkcdBean = datas.get(position);
        holder.spmcTXT.setText(holder.bkcdBean.getmSpmc());
        // Formats to two decimals, strips trailing zeros, then a bare dot. For example, 2.5
        // becomes "2.50", then "2.5", giving "X2.5/unit", and 10 becomes "10.00", then "10.", then
        // "10". The dot stops the zeros of 10 from being stripped.
        String sl="X"+String.format("%.2f", holder.bkcdBean.getmXfsl()).
                replaceAll("0*$","").replaceAll("\\.$","")
                + "/" + holder.bkcdBean.getmSpdw();
        holder.spslTxt.setText(sl);
        // Concatenating with "" turns a null date into the text "null" instead of throwing.
        holder.spsjTxt.setText(holder.bkcdBean.getmXsrq()+"");

        // Both branches set all three colours, so a recycled row never keeps the colours of the
        // item it showed before.
        if(holder.bkcdBean.getmTcnr().equals("F")){
            holder.spmcTXT.setTextColor(ContextCompat.getColor(context,R.color.orange));
            holder.spslTxt.setTextColor(ContextCompat.getColor(context,R.color.black002));
            holder.spsjTxt.setTextColor(ContextCompat.getColor(context,R.color.black002));
        }else{
            holder.spmcTXT.setTextColor(ContextCompat.getColor(context,R.color.black003));
            holder.spslTxt.setTextColor(ContextCompat.getColor(context,R.color.black003));
            holder.spsjTxt.setTextColor(ContextCompat.getColor(context,R.color.black003));
        }

        if (mOnItemImgClickLitener != null) {
            // A fresh listener is made on each bind so that it captures this bind's position
            // rather than the position the recycled view first showed.
            holder.cdpbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemImgClickLitener.onItemImgClick(view, position);
                }
            });
        }

        return v;
    }
}
