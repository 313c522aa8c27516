/*
 * Lists GridTcbzBean entries in a RecyclerView as bzxx_gridview_item text cells, each showing
 * getmTcbz. A tap on a cell's itemlayout passes that cell's bind-time position to the
 * OnItemClickLitener, provided one was set before binding.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.norsaria.sjdc.R;

import java.util.List;

public class RecyclerviewTdbzAdapter extends RecyclerView.Adapter<RecyclerviewTdbzAdapter.CustomViewHolder> {
    private Context context;
    private List<GridTcbzBean> datas;
    private int padding;
    /**
     * Read only in onBindViewHolder, so a listener set after binding reaches only cells bound
     * later.
     */
    private OnItemClickLitener mOnItemClickLitener;

    public void setOnItemClickLitener(OnItemClickLitener mOnItemClickLitener) {
        this.mOnItemClickLitener = mOnItemClickLitener;
    }

    public RecyclerviewTdbzAdapter(Context context, List<GridTcbzBean> datas) {
        this.context = context;
        this.datas = datas;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.Recygrid_padding);
    }

    @Override
    public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.bzxx_gridview_item, parent, false);
        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(CustomViewHolder holder, int position) {

        GridTcbzBean gridBean=datas.get(position);
        holder.bzmc.setText(gridBean.getmTcbz());

        if (mOnItemClickLitener != null) {
            // The position is captured at bind time; moved items report their old index until they
            // are rebound.
            final int po=position;
            holder.constraintlayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickLitener.onItemClick(view,po);
                }
            });
        }


    }

    @Override
    public int getItemCount() {

        return datas.size();

    }

    /**
     * Holds the text view and the clickable itemlayout found once per inflated cell.
     */
    public class CustomViewHolder extends RecyclerView.ViewHolder{
        ConstraintLayout constraintlayout;
        TextView bzmc;

        public CustomViewHolder(View itemView) {
            super(itemView);

            bzmc = (TextView) itemView.findViewById(R.id.bzxx_item_text);

            constraintlayout=(ConstraintLayout)itemView.findViewById(R.id.itemlayout);

        }
    }

    public interface OnItemClickLitener
    {
        /**
         * Returns the boxed Void, so implementations must return null.
         */
        Void onItemClick(View view, int position);

    }
}
