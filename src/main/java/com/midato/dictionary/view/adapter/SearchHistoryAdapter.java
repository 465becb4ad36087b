/*
 * Shows a list of search-history strings, one row per entry with a title and a delete button. The
 * adapter keeps the caller's list by reference and reads it for the item count and the row text.
 * The caller changes that list and then calls removeItem to animate the removal. Row clicks and
 * delete clicks are passed by their current position to the registered OnItemClickLitener.
 */
package com.midato.dictionary.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.midato.dictionary.R;

import java.util.ArrayList;

public class SearchHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The caller's list is shared, not copied.
     */
    private ArrayList<String> mList;//列表数据集合
    private Context myContext;

    private SearchHistoryAdapter.OnItemClickLitener mOnItemClickLitener;//item点击监听对象

    public SearchHistoryAdapter(Context ct, ArrayList<String> list){
        this.myContext = ct;
        this.mList = list;
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(myContext).inflate(R.layout.item_history_list,parent,false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final ItemViewHolder itemViewHold = (ItemViewHolder) holder;

        itemViewHold.mTitle.setText(mList.get(position));

        // Listeners are attached only while binding, so a listener registered after rows are bound
        // takes effect only as those rows are rebound.
        if (mOnItemClickLitener != null) {
            itemViewHold.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 删除条目后只通知了移除，绑定时的 position 可能已过期，取当前位置
                    int pos = itemViewHold.getLayoutPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    mOnItemClickLitener.onItemClick(pos);
                }
            });
            itemViewHold.ivDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the same click-time position lookup as the row click, so a delete after
                    // an earlier removal reports the correct index.
                    int pos = itemViewHold.getLayoutPosition();
                    if (pos == RecyclerView.NO_POSITION) {
                        return;
                    }
                    mOnItemClickLitener.onItemDelete(pos);
                }
            });
        }
    }

    public void removeItem(int position){
        // Only notifies RecyclerView. The entry must already be removed from the list, so that
        // getItemCount drops by one. Other rows are not rebound, which is why the click handlers
        // look up their position when clicked.
        notifyItemRemoved(position);
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView mTitle;
        ImageView ivDelete;
        public ItemViewHolder(View itemView) {
            super(itemView);
            ivDelete = itemView.findViewById(R.id.btnClose);
            mTitle = itemView.findViewById(R.id.tv_name);
        }
    }

    public void setOnItemClickListener(SearchHistoryAdapter.OnItemClickLitener onItemClickListener) {
        this.mOnItemClickLitener = onItemClickListener;
    }

    /**
     * Positions passed here are layout positions taken at click time and are never NO_POSITION.
     */
    public interface OnItemClickLitener {
        void onItemClick(int position);
        void onItemDelete(int position);
    }
}
