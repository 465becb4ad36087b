/*
 * Generic BaseQuickAdapter over BaseViewHolder whose convert binds nothing, so rows show the item
 * layout as inflated unless a subclass overrides convert.
 */
package com.midato.dictionary.view.base;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;

import java.util.List;

public class NewBaseRecyclerAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {

    public NewBaseRecyclerAdapter(List<T> data, int layoutResId) {
        super(layoutResId, data);
    }

    public NewBaseRecyclerAdapter(List<T> data) {
        super(data);
    }

    public NewBaseRecyclerAdapter(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void convert(BaseViewHolder vh, T data) {

    }
}
