/*
 * Gives dialogs a shared frame of a title, left and right buttons and a sub-content container, all
 * looked up by fixed ids in the layout the subclass returns from getLayoutRes. Setters return the
 * dialog so calls can be chained, and button taps go through onClick to optional left or right
 * listeners. Only the single-argument constructor builds this frame; the other two leave the view
 * fields null, which the null checks in the text and content setters tolerate.
 */
package com.zentaria.caa.ipebg.eprotal.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentaria.caa.ipebg.eprotal.R;

public abstract class BaseDialog extends Dialog implements View.OnClickListener{
    protected LayoutInflater mInflater;
    protected TextView mTitleTv;
    protected Button mLeftBtn, mRightBtn;
    protected LinearLayout mSubContainer;
    private LeftClickListener mLeftLinstener;
    private RightClickListener mRightLinstener;

    protected boolean isCancelable = true;

    protected boolean isCanceledOnOutSide = true;

    public BaseDialog(Context context) {
        super(context, R.style.basedialog);
        mInflater = LayoutInflater.from(context);
        // getLayoutRes is a subclass override called during construction, so it runs before the
        // subclass's own fields are initialized and should only return a constant.
        int layoutRes = getLayoutRes();
        setContentView(layoutRes);

        // The chosen layout must contain all four ids; findViewById returns null otherwise, and
        // the setOnClickListener calls below would then throw.
        mTitleTv = this.findViewById(R.id._basedialog_title);
        mLeftBtn = this.findViewById(R.id._basedialog_leftbutton);
        mRightBtn = this.findViewById(R.id._basedialog_rightbutton);
        mSubContainer = this.findViewById(R.id._basedialog_subcontainer);

        mLeftBtn.setOnClickListener(this);
        mRightBtn.setOnClickListener(this);

        // Both flags are true here because field initializers run before the constructor body, so
        // dialogs start cancelable and close on outside touches until setCancelabled or
        // setCancelOutSide changes that.
        setCancelable(isCancelable);

        setCanceledOnTouchOutside(isCanceledOnOutSide);
    }

    public BaseDialog setCancelabled(boolean isCacelable) {
        this.setCancelable(isCacelable);
        return this;
    }

    public BaseDialog setCancelOutSide(boolean isCancel) {
        setCanceledOnTouchOutside(isCancel);
        return this;
    }



    /**
     * The theme argument is not passed on: the base dialog style is applied, and no content view
     * or button wiring is set up.
     */
    public BaseDialog(Context context, int theme) {
        super(context, R.style.basedialog);
    }

    protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public BaseDialog setDialogTitle(CharSequence title) {
        if (mTitleTv != null) {
            mTitleTv.setText(title);
        }
        return this;
    }

    public BaseDialog setLeftText(CharSequence title) {
        if (mLeftBtn != null) {
            mLeftBtn.setText(title);
        }
        return this;
    }

    public BaseDialog setLeftClick(LeftClickListener linstener) {
        mLeftLinstener = linstener;
        return this;
    }

    public BaseDialog setRightText(CharSequence title) {
        if (mRightBtn != null) {
            mRightBtn.setText(title);
        }
        return this;
    }

    public BaseDialog setRightClick(RightClickListener linstener) {
        mRightLinstener = linstener;
        return this;
    }

    /**
     * Replaces rather than appends. Existing children are removed, subContent is wrapped in a
     * RelativeLayout that centers it, and the wrapper fills the container with weight 1. A view
     * that already has a parent would make addView throw.
     */
    public BaseDialog setSubContent(View subContent) {
        if (mSubContainer != null) {
            if (mSubContainer.getChildCount() > 0) {
                mSubContainer.removeAllViews();
            }
            mSubContainer.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

            RelativeLayout mRelativeLayout = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams centerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            centerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            mRelativeLayout.addView(subContent, centerParams);
            mSubContainer.addView(mRelativeLayout, params);
        }
        return this;
    }

    /**
     * Only changes visibility and leaves the children in place; a later setSubContent makes the
     * container visible again with new content.
     */
    public BaseDialog hideSubContent(View subContent) {
        if (mSubContainer != null) {
            mSubContainer.setVisibility(View.GONE);
        }
        return this;
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id, so only the two base buttons reach a listener. With no listener
        // set, a tap does nothing, and the dialog is never dismissed here.
        int id = v.getId();
        if (id == R.id._basedialog_leftbutton) {
            onClickLeft(v);

        } else if (id == R.id._basedialog_rightbutton) {
            onClickRight(v);

        }
    }

    private void onClickLeft(View v) {
        if (mLeftLinstener != null) {
            mLeftLinstener.onClickLeft(v);
        }
    }
    private void onClickRight(View v) {
        if (mRightLinstener != null) {
            mRightLinstener.onClickRight(v);
        }
    }


    protected abstract int getLayoutRes();

    public interface LeftClickListener {
        public void onClickLeft(View v);
    }

    public interface RightClickListener {
        public void onClickRight(View v);
    }

}
