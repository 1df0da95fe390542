/*
 * Wraps a Dialog styled with R.style.dialog around one inflated layout that has a title, a content
 * text and OK and cancel buttons. Texts can be set from strings or from resource ids. A single
 * click listener is shared by both buttons, and show and hide act only when the visible state
 * would change.
 */
package com.garririx.ticketing.common.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garririx.ticketing.R;

public class CommonDialog {

    protected Activity mActivity;
    protected Dialog mDialog;

    protected TextView mTvTitle;
    protected TextView mTvContent;

    protected Button mBtnOK;
    protected Button mBtnCancel;

    /**
     * Needs an Activity for its layout inflater and string lookups. The child views are looked up
     * once here and reused by every setter.
     */
    public CommonDialog(Activity activity) {
        mActivity = activity;
        mDialog = new Dialog(mActivity, R.style.dialog);
        View contentView = mActivity.getLayoutInflater().inflate(R.layout.dialog_common, null);
        mTvTitle = (TextView) contentView.findViewById(R.id.tv_title);
        mTvContent = (TextView) contentView.findViewById(R.id.tv_content);

        mBtnOK = (Button) contentView.findViewById(R.id.btn_ok);
        mBtnCancel = (Button) contentView.findViewById(R.id.btn_cancel);

        mDialog.setContentView(contentView);
    }

    public void setTitle(int titleResId){
        // Each resource-id overload resolves the string through the activity and delegates to its
        // String version.
        setTitle(mActivity.getString(titleResId));
    }

    public void setTitle(String title){
        mTvTitle.setText(title);
    }

    public void setContent(int contentResId){
        setContent(mActivity.getString(contentResId));
    }

    public void setContent(String content){
        mTvContent.setText(content);
    }

    public void setBtnOkLabel(int resId){
        setBtnOkLabel(mActivity.getString(resId));
    }

    public void setBtnOkLabel(String label){
        mBtnOK.setText(label);
    }

    public void setBtnCancelLabel(int resId){
        setBtnCancelLabel(mActivity.getString(resId));
    }

    public void setBtnCancelLabel(String label){
        mBtnCancel.setText(label);
    }

    /**
     * A null listener is ignored, so any earlier listener stays. Both buttons get the same
     * listener, so it must tell them apart by view id, btn_ok or btn_cancel.
     */
    public void setOnDialogClickListener(View.OnClickListener listener){
        if (listener != null){
            mBtnOK.setOnClickListener(listener);
            mBtnCancel.setOnClickListener(listener);
        }
    }

    public void show(){
        if (!mDialog.isShowing()){
            mDialog.show();
        }
    }

    /**
     * Uses dismiss rather than Dialog.hide. A later show() displays the same dialog again, with
     * the same views and texts.
     */
    public void hide(){
        if (mDialog.isShowing()){
            mDialog.dismiss();
        }
    }

}
