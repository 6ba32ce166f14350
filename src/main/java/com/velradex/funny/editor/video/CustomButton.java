/*
 * A Button that, in every constructor, applies the typeface stored in CustomText's static field
 * when one has been set, and always sets its text colour to the White colour resource.
 */
package com.velradex.funny.editor.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CustomButton extends Button {

    public CustomButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle();
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle();
    }

    public CustomButton(Context context) {
        super(context);
        applyStyle();
    }

    private void applyStyle() {
        if (CustomText.typeface != null) {
            this.setTypeface(CustomText.typeface);
        }
        this.setTextColor(getResources().getColor(R.color.White));
    }
}
