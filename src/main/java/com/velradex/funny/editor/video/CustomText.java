/*
 * A TextView that, as it is constructed, applies a shared static typeface when one is set and the
 * White colour resource; CustomButton reads the same field.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomText extends TextView {

    /**
     * Read only at construction, so views built before it is assigned keep the default typeface.
     */
    public static Typeface typeface;

    public CustomText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle();
    }

    public CustomText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public CustomText(Context context) {
        super(context);
        applyStyle();
    }

    private void applyStyle() {
        if (typeface != null) {
            this.setTypeface(typeface);
        }
        this.setTextColor(getResources().getColor(R.color.White));
    }
}
