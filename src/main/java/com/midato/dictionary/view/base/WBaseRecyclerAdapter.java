/*
 * Base RecyclerView adapter that shows one list of items using a single row layout for every
 * position. onCreateViewHolder inflates that layout into a ViewHolder, and onBindViewHolder
 * attaches the optional click listener and then calls convert so a subclass can fill the row.
 * ViewHolder caches child views by id, so repeated lookups during binding skip findViewById.
 */
package com.midato.dictionary.view.base;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public abstract class WBaseRecyclerAdapter<T> extends RecyclerView.Adapter<WBaseRecyclerAdapter.ViewHolder>{

    private Context mContext ;
    /**
     * Held by reference and never copied: setList stores the caller's list and getList returns
     * that same object, so outside edits only appear after a notify call.
     */
    private ArrayList<T> mdatas ;
    private int mLayoutId ;

    private OnItemClickListener mOnItemClickListener ;

    public interface OnItemClickListener{
        void onClick(int position);
    }

    public WBaseRecyclerAdapter(Context context, ArrayList list, int layoutId){
        this.mContext = context;
        this.mLayoutId = layoutId;
        setList(list);
    }

    /**
     * Negative positions are ignored, while a position at or past the size throws from
     * ArrayList.remove. notifyItemRemoved lets RecyclerView animate that single row instead of
     * rebinding everything.
     */
    public void removeItem(int position){
        if(position >= 0){
            mdatas.remove(position);
            notifyItemRemoved(position);
        }
    }

    public ArrayList<T> getList() {
        return mdatas ;
    }

    public void setList(ArrayList<T> list){
        mdatas = list ;
    }

    @Override
    public int getItemCount() {
        return mdatas.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = ViewHolder.get(mContext, parent, mLayoutId);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        if(null != mOnItemClickListener){
            // The click reads getAdapterPosition at click time rather than the bound position, so
            // it reports the row's current index even after removeItem shifts rows. A listener
            // registered later only reaches rows bound after that.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.onClick(holder.getAdapterPosition());
                }
            });
        }

        convert(holder, mdatas, position);
    }

    /**
     * Receives the whole list and the row index rather than one item. Subclasses override it to
     * fill the row, and by default it does nothing.
     */
    public void convert(ViewHolder holder, ArrayList<T> datas, int selectIndex){

    }

    public void setOnItemClickListener(OnItemClickListener listener){
        mOnItemClickListener = listener ;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        private SparseArray<View> mViews = null;
        private View mConvertView;

        public ViewHolder(Context context, View itemView, ViewGroup parent){
            super(itemView);
            mConvertView = itemView;
            mViews = new SparseArray<>();
        }

        public static ViewHolder get(Context context, ViewGroup parent, int layoutId){
            View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            return new ViewHolder(context, itemView, parent);
        }

        /**
         * Each lookup is cached by id in mViews, so the row's hierarchy is searched once per id.
         * An id that is not found caches null and is searched again next time. The cast is
         * unchecked, so a wrong type fails where the result is assigned.
         */
        public <T extends View>T getView(int viewId){
            View view = mViews.get(viewId);
            if(null == view){
                view = mConvertView.findViewById(viewId);
                mViews.put(viewId, view);
            }
            return (T)view;
        }
    }

}
