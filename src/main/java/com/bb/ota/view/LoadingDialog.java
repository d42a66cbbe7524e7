/*
 * Shows a cancelable dialog in the Transparentdialog style with a message label and an image that
 * spins with the loading_rotate animation. Callers can set the message from a string resource id
 * or a String, or hide the label.
 */
package com.bb.ota.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bb.ota.R;

/**
 * @Description ：加载框
 */

public class LoadingDialog extends Dialog {
    private TextView mLoadingMessage;
    private ImageView mLoadingImg;

    public LoadingDialog(Context context) {
        super(context, R.style.Transparentdialog);

        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.dialog_loading, null);

        mLoadingMessage = view.findViewById(R.id.loading_message);
        mLoadingImg = view.findViewById(R.id.loading_img);
        Animation loadingAnim = AnimationUtils.loadAnimation(context, R.anim.loading_rotate);
        mLoadingImg.startAnimation(loadingAnim);

        setCancelable(true);
        setContentView(view);
    }

    /**
     * The int must be a string resource id, because TextView.setText(int) looks it up and throws
     * Resources.NotFoundException for an unknown id.
     */
    public void setLoadingMsg(int msg) {
        mLoadingMessage.setText(msg);
    }

    public void setLoadingMsg(String msg) {
        mLoadingMessage.setText(msg);
    }

    /**
     * GONE also removes the label from layout. No method here makes it visible again, so a later
     * setLoadingMsg changes text that stays hidden.
     */
    public void setMsgGone() {
        mLoadingMessage.setVisibility(View.GONE);
    }

}
