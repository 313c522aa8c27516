/*
 * Lists BktdBean return lines in a ListView using the bktd_listview_item layout, whose child ids
 * share the cart_ prefix. getView reuses views through a tag-held ViewHolder. On each bind it
 * shows the name, the quantity left after returns, the trimmed amount in yuan and the remark.
 * Presses on each row's delete button go to an optional listener along with the position.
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

public class BktdListviewAdapter extends BaseAdapter {
    private Context context;
    private List<BktdBean> datas;
    private int screenWidth;

    //获取每一项的宽度，包含上下左右边距
    private int imageLayoutWidth;
    private int imageLayoutHeight;

    /**
     * Optional. When it is null, the delete buttons have no click handling attached.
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
         * The return type is java.lang.Void, so implementations return null.
         */
        Void onItemImgClick(View view, final int position);
    }

    public BktdListviewAdapter(Context context, List<BktdBean> datas) {
        this.context = context;
        // The list reference is kept, so any changes the caller makes to it are seen by getCount
        // and getView.
        this.datas=  datas;
        //获取屏幕宽度
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        //获取每一项的宽度，包含上下左右边距
        imageLayoutWidth=(screenWidth-context.getResources().getDimensionPixelOffset(R.dimen.grid_padding)*3)/2;
        imageLayoutHeight=(int)(imageLayoutWidth*2/3.0f);
    }

    @Override
    public int getCount() { return datas.size(); }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so the id shifts when the list changes.
        return position;
    }

    /**
     * 实现自己的ViewHolder类
     */
    class ViewHolder
    {
        BktdBean bktdBean;
        TextView spmcTXT;
        TextView spslTxt;
        TextView spjeTxt;
        TextView spbzTxt;
        TextView spdelbutton;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        View v = convertView;
        if (convertView == null)
        {
            //新建ViewHolder类
            holder = new ViewHolder();
            //动态绑定layout中的控件，获取当前视图 v
            v = LayoutInflater.from(context)
                    .inflate(R.layout.bktd_listview_item, parent, false);
            //根据绑定好的v，findViewByid
            holder.spmcTXT = v.findViewById(R.id.cart_name_textview);
            holder.spslTxt = v.findViewById(R.id.cart_sl_textview);
            holder.spjeTxt = v.findViewById(R.id.cart_je_textview);
            holder.spbzTxt = v.findViewById(R.id.cart_bz_textview);

            holder.spdelbutton = v.findViewById(R.id.cart_del_button);

            //设置tag
            v.setTag(holder);
        } else {
            // The cast relies on every recycled view having been inflated here with a ViewHolder
            // tag.
            holder = (ViewHolder) v.getTag();
        }

        holder.bktdBean = datas.get(position);
        holder.spmcTXT.setText(holder.bktdBean.getmSpmc());
        // Shows the bought quantity minus the returned quantity. For example, 5 - 2 = 3 formats as
        // "3.00" and trims to "X3/unit". If more is returned than bought, the result is negative,
        // for example "X-0.5/unit".
        String sl="X"+String.format("%.2f", holder.bktdBean.getmXfsl()-holder.bktdBean.getmTdsl()).
                replaceAll("0*$","").replaceAll("\\.$","")
                + "/" + holder.bktdBean.getmSpdw();
        holder.spslTxt.setText(sl);
        // Uses the same trimming as the quantity. For example, 12.50 shows as "￥12.5" and 8.00 as
        // "￥8".
        String ye="￥"+String.format("%.2f", holder.bktdBean.getmXfje()).
                replaceAll("0*$","").replaceAll("\\.$","");
        holder.spjeTxt.setText(ye);
        // A null remark prints as "null" because of the string concatenation.
        holder.spbzTxt.setText(holder.bktdBean.getmBzxx()+"");

        if (mOnItemImgClickLitener != null) {
            // Rebinding attaches a new listener that captures the current position, so a recycled
            // row reports the item it shows now.
            holder.spdelbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemImgClickLitener.onItemImgClick(view,position);
                }
            });
        }

        return v;
    }
}
