package com.jaltatec.cardstorage.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltatec.cardstorage.R;

public class ToastHelper {

    /**
     * Toast message type
     */
    public static enum ToastType {
        OK(R.drawable.icon_sucsess),
        ERROR(R.drawable.icon_unsucsess);

        private int icon;

        public int getIcon() {
            return icon;
        }

        private ToastType(int icon) {
            this.icon = icon;
        }
    }

    /**
     * One shared Toast and view are reused, so a new message replaces the text of one still
     * showing instead of queuing.
     */
    private static Toast mToast;
    private static View mViewToastLayout;
    private static int mColorToastOk;
    private static int mColorToastError;
    private static TextView mTextToastMessage;
    private static ImageView mImageToastIcon;

    /**
     * Initialize toast message.
     * Use once in the application life cycle
     *
     * @param context Context of application
     */
    public static void init(Context context) {
        mViewToastLayout = LayoutInflater.from(context).inflate(R.layout.toast_layout, null);
        mTextToastMessage = (TextView) mViewToastLayout
                .findViewById(R.id.lblToastText);
        mImageToastIcon = (ImageView) mViewToastLayout
                .findViewById(R.id.ivToastPicture);
        mToast = new Toast(context);
        mToast.setDuration(Toast.LENGTH_LONG);
        mToast.setView(mViewToastLayout);

        Resources res = context.getResources();
        mColorToastOk = res.getColor(R.color.blue_button_color);
        mColorToastError = res
                .getColor(R.color.pink_button_color);
    }

    /**
     * Shows toast message; icon and background color depend on selected {@link ToastType type}
     *
     * @param type      Type of toast message
     * @param messageId Message to display
     */
    public static void showToast(ToastType type, int messageId) {
        mTextToastMessage.setText(messageId);
        mImageToastIcon.setImageResource(type.getIcon());
        // Any type other than OK gets the error colour.
        mViewToastLayout
                .setBackgroundColor((type.equals(ToastType.OK) ? mColorToastOk
                        : mColorToastError));
        mToast.show();
    }

    /**
     * Clears used resources
     */
    public static void dispose() {
        // Only the toast is cleared; the view fields stay set, and showToast after this throws
        // NullPointerException.
        mToast = null;
    }

}
