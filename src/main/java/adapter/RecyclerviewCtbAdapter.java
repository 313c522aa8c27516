/*
 * Binds each GridBean to an adapter_gridview cell in a RecyclerView, showing its number, name,
 * area, count over seats and status text, and colouring the image background from the bean. If an
 * OnItemClickLitener was set before binding, a tap on a cell's itemlayout reports that cell's
 * position to it. The adapter only reads the list.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norsaria.sjdc.R;

import java.util.List;

public class RecyclerviewCtbAdapter extends RecyclerView.Adapter<RecyclerviewCtbAdapter.CustomViewHolder> {
    private Context context;
    private List<GridBean> datas;
    private int padding;
    /**
     * Checked at bind time, so it must be set before items are bound; cells bound earlier get no
     * click handler until they are rebound.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }


    public RecyclerviewCtbAdapter(Context context, List<GridBean> datas) {
        this.context = context;
        this.datas = datas;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.Recygrid_padding);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_gridview, parent, false);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {
        GridBean gridBean = datas.get(position);
        holder.ctbhTxt.setText(gridBean.getmCtbh());
        holder.ctmcTXT.setText(gridBean.getmCtmc());
        holder.ctqyTxt.setText(gridBean.getmCtqy());
        // Shown as count/seats, so 4 and 6 give 4/6座.
        holder.bkrsTxt.setText(gridBean.getmBkrs() + "/" + gridBean.getmCtzw()+"座");
        holder.ctztTxt.setText(gridBean.getmCtztbs());

        // getResId must hold a colour string that Color.parseColor accepts, such as #RRGGBB;
        // anything else throws IllegalArgumentException.
        holder.imageView.setBackgroundColor(Color.parseColor(gridBean.getResId()));

        if (mOnItemClickLitener != null) {
            // The position is captured when the cell is bound; if items move without a rebind, the
            // click reports the old index.
            final int postion=position;
            holder.constraintlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickLitener.onItemClick(view,postion);
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        return datas.size();
    }

    /**
     * Looks up the cell's views once per inflated item, so binding only sets text and colour.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder{
        ConstraintLayout constraintlayout;
        TextView ctbhTxt,ctmcTXT,ctqyTxt,bkrsTxt,ctztTxt;
        ImageView imageView;
        public CustomViewHolder(View itemView) {
            super(itemView);

            ctbhTxt = (TextView) itemView.findViewById(R.id.ad_recyclegrid_ctbh);
            ctmcTXT=(TextView)itemView.findViewById(R.id.ad_recyclegrid_ctmc);
            ctqyTxt=(TextView)itemView.findViewById(R.id.ad_recyclegrid_ctqy);
            bkrsTxt=(TextView)itemView.findViewById(R.id.ad_recyclegrid_bkrs);
            ctztTxt=(TextView)itemView.findViewById(R.id.ad_recyclegrid_ctzt);
            imageView=(ImageView)itemView.findViewById(R.id.ad_recyclegrid_image);

            constraintlayout=(ConstraintLayout)itemView.findViewById(R.id.itemlayout);

        }
    }

    public interface OnItemClickLitener
    {
        /**
         * Declared to return the boxed Void, so implementations must end with return null.
         */
        Void onItemClick(View view, int position);

    }

}
