/*
 * Backs the cart ListView with CartListviewBean rows. getView inflates cart_listview_item once per
 * recycled view and keeps its child views in a static ViewHolder on the tag. Each bind fills in
 * the name, the trimmed quantity with unit, the amount in yuan and the remark. The package flag
 * decides the delete button's visibility and the text colours. Button presses go to an optional
 * listener that receives the row position, and the caller's list is read live.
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

public class CartListviewAdapter extends BaseAdapter {
    private Context context;
    private List<CartListviewBean> datas;
    private int screenWidth;

    //获取每一项的宽度，包含上下左右边距
    private int imageLayoutWidth;
    private int imageLayoutHeight;

    /**
     * Optional. Rows bound while it is null get no click handling on their delete button.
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
         * Since the return type is Void, implementations must return null.
         */
        Void onItemImgClick(View view, final int position);
    }

    public CartListviewAdapter(Context context, List<CartListviewBean> datas) {
        this.context = context;
        // Kept by reference, so edits to the caller's list appear once the list redraws.
        this.datas=  datas;
        //获取屏幕宽度
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        //获取每一项的宽度，包含上下左右边距
        imageLayoutWidth=(screenWidth-context.getResources().getDimensionPixelOffset(R.dimen.grid_padding)*3)/2;
        // Example: for a 1440 px screen and a 24 px grid_padding, the width is (1440 - 72) / 2 =
        // 684 and the height is (int)(684 * 2 / 3.0f) = 456.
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
        // The id mirrors the position, so it is not tied to a particular cart item.
        return position;
    }

    /**
     * 实现自己的ViewHolder类
     */
    static class ViewHolder
    {
        /**
         * Refreshed on every bind, so the holder always points at the bean currently shown.
         */
        CartListviewBean cartListviewBean;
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
                    .inflate(R.layout.cart_listview_item, parent, false);
            //根据绑定好的v，findViewByid
            holder.spmcTXT = v.findViewById(R.id.cart_name_textview);
            holder.spslTxt = v.findViewById(R.id.cart_sl_textview);
            holder.spjeTxt = v.findViewById(R.id.cart_je_textview);
            holder.spbzTxt = v.findViewById(R.id.cart_bz_textview);

            holder.spdelbutton = v.findViewById(R.id.cart_del_button);

            //设置tag
            v.setTag(holder);
        } else {
            // This cast requires that recycled views come from this adapter with a ViewHolder tag.
            holder = (ViewHolder) v.getTag();
        }

        holder.cartListviewBean = datas.get(position);
        holder.spmcTXT.setText(holder.cartListviewBean.getmSpmc());
        // Example: a quantity of 1.25 formats as "1.25" with nothing to trim, giving "X1.25/unit".
        // A quantity of 2 becomes "2.00", then "2.", then "X2/unit".
        String sl="X"+String.format("%.2f", holder.cartListviewBean.getmXfsl()).
                replaceAll("0*$","").replaceAll("\\.$","")
                + "/" + holder.cartListviewBean.getmSpdw();
        holder.spslTxt.setText(sl);
        // Example: 36.80 formats as "36.80", trims to "36.8" and shows "￥36.8".
        String je="￥"+String.format("%.2f", holder.cartListviewBean.getmXfje()).
                replaceAll("0*$","").replaceAll("\\.$","");
        holder.spjeTxt.setText(je);
        // Concatenating with "" makes a null remark show as "null".
        holder.spbzTxt.setText(holder.cartListviewBean.getmBzxx()+"");

        // equals is called on the flag, so it must be non-null. Only "F" rows get a visible delete
        // button, black002 text and a redcolor001 amount.
        if(holder.cartListviewBean.getmTcnr().equals("F")){
            holder.spdelbutton.setVisibility(View.VISIBLE);
            holder.spmcTXT.setTextColor(ContextCompat.getColor(context,R.color.black002));
            holder.spslTxt.setTextColor(ContextCompat.getColor(context,R.color.black002));
            holder.spjeTxt.setTextColor(ContextCompat.getColor(context,R.color.redcolor001));
        }else{
            // INVISIBLE keeps the button's space, so package rows stay aligned with other rows.
            // Invisible views also receive no clicks, so the listener below cannot fire for them.
            holder.spdelbutton.setVisibility(View.INVISIBLE);
            holder.spmcTXT.setTextColor(ContextCompat.getColor(context,R.color.black003));
            holder.spslTxt.setTextColor(ContextCompat.getColor(context,R.color.black003));
            holder.spjeTxt.setTextColor(ContextCompat.getColor(context,R.color.black003));
        }

        if (mOnItemImgClickLitener != null) {
            // The listener is attached whether or not the button is visible, and it captures this
            // bind's position.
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
