/*
 * Backs a list of plain text tabs and highlights one of them. Each string is bound to a row whose
 * label, underline and background take an orange-red, gray and white scheme when its position
 * equals the current index, and black and gray otherwise. Callers move the highlight with
 * setmCurrentItem, and the list redraws to show it.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.norsaria.sjdc.R;

import java.util.List;

/**
 * 适配器
 */

public class TabListviewAdapter extends BaseAdapter {

    private Context context;
    private List<String> datas;
    /**
     * Index of the highlighted row; starting at 0 marks the first row before any selection is
     * made, and an index outside the list highlights nothing.
     */
    private int mCurrentItem = 0;
    private boolean isClick = false;

    public TabListviewAdapter(Context context, List<String> datas) {
        this.context = context;
        this.datas = datas;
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
        return position;
    }

    /**
     * Inflates a row only when no recycled view is given, and otherwise reuses the holder stored
     * in the view's tag, so the three lookups by id happen once per row view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.splb_listview_item, parent, false);
            holder.name = convertView.findViewById(R.id.textviewprojectname);
            holder.textviewline = convertView.findViewById(R.id.textviewline);
            holder.linearlayoutproductnamelist = convertView.findViewById(R.id.linearlayoutproductnamelist);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String name = datas.get(position);
        holder.name.setText(name);

        // Both branches set all three colors because a recycled row keeps whatever colors it last
        // had; without the else branch a reused row could stay highlighted.
        if (mCurrentItem == position) {
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.colorOrangeRed));
            holder.textviewline.setBackgroundColor(ContextCompat.getColor(context, R.color.colorOrangeRed));
            holder.linearlayoutproductnamelist.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        } else {
            holder.name.setTextColor(ContextCompat.getColor(context, R.color.black));
            holder.textviewline.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGray));
            holder.linearlayoutproductnamelist.setBackgroundColor(ContextCompat.getColor(context, R.color.colorGray));
        }
        return convertView;
    }

    /**
     * Only stores the index; rows already on screen keep their old colors until the list redraws
     * them, for example after notifyDataSetChanged.
     */
    public void setmCurrentItem(int currentItem) {
        mCurrentItem = currentItem;
    }

    public void setClick(boolean click) {
        isClick = click;
    }

    class ViewHolder {
        LinearLayout linearlayoutproductnamelist;
        TextView textviewline;
        TextView name;
    }

}
