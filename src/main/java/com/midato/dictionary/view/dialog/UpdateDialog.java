/*
 * Shows a version update prompt whose text comes from a VersionUpdateResult passed to showDialog.
 * Confirming notifies the optional OnUpdateListener and closes the dialog. Cancelling stores the
 * current time in SPUser and, when the ignore box is checked, also stores the ignore flag and the
 * version to skip.
 */
package com.midato.dictionary.view.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.midato.dictionary.R;
import com.midato.dictionary.model.VersionUpdateResult;
import com.midato.dictionary.view.sp.SPUser;

public class UpdateDialog extends BaseDialog {

    Button btnCancel, btnUpdate;
    TextView tvContent;
    CheckBox cbIgnore;
    private VersionUpdateResult mVersion;

    public UpdateDialog(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_update;
    }

    @Override
    protected void showView(View view) {
        btnCancel = view.findViewById(R.id.btn_cancel);
        tvContent = view.findViewById(R.id.tv_content);
        btnUpdate = view.findViewById(R.id.btn_update);
        cbIgnore = view.findViewById(R.id.cb_ignore);
        btnUpdate.setOnClickListener(view1 -> {
            if (null != mOnUpdateListener) {
                mOnUpdateListener.onUpdateConfirm();
            }
            cancel();
        });

        // The timestamp is saved as a string of epoch milliseconds on every cancel, whether or not
        // the box is checked. The ignored version is saved only when both mVersion and its version
        // are non-null.
        btnCancel.setOnClickListener(view1 -> {
            // 记录系统当前时间
            SPUser.setSystemtime(mContext, System.currentTimeMillis() + "");
            if (cbIgnore.isChecked()) {
                SPUser.setUpdateIgnore(mContext, true);
                if (null != mVersion && null != mVersion.getVersion()) {
                    // 保存用户选择忽略更新的版本号
                    SPUser.setUpdateVersion(mContext, mVersion.getVersion());
                }
            }
            cancel();
        });
        // A null version leaves the layout's own text in place.
        if (null != mVersion) {
            tvContent.setText(mVersion.getMsg());
        }
    }

    /**
     * Showing is skipped when the dialog is already visible, so a repeat call only replaces
     * mVersion, which the cancel handler reads at click time. Exceptions from the base show are
     * printed and swallowed.
     */
    public void showDialog(ViewGroup mViewGroup, VersionUpdateResult version) {
        this.mVersion = version;
        try {
            if (!isShowing()) super.showDialog(mViewGroup);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The listener is optional; without one, the update button just closes the dialog.
     */
    private OnUpdateListener mOnUpdateListener;

    public void setOnUpdateListener(OnUpdateListener listener) {
        mOnUpdateListener = listener;
    }

    public interface OnUpdateListener {
        void onUpdateConfirm();
    }
}
