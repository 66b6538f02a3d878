/*
 * Shows a text view whose background swaps between a normal and a pressed theme bitmap while it is
 * touched. onFinishInflate loads both drawables, and onTouchEvent sets isDown and requests a
 * redraw. onDraw then installs the matching drawable as the background. showImage reloads both
 * drawables through a different BitmapUtil method and resets the background to the normal one.
 */
package com.telnono.flashlight.ui.home;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telnono.flashlight.R;
import com.telnono.flashlight.util.BitmapUtil;

public class ButtonView extends TextView {

    /**
     * True from ACTION_DOWN until the next ACTION_UP or ACTION_CANCEL; onDraw reads it to pick the
     * background.
     */
    private boolean isDown = false;

    private BitmapDrawable bdNormal;
    private BitmapDrawable bdPress;

    public ButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        // Both drawables are loaded before the first draw because onDraw installs one of them as
        // the background every time.
        bdNormal = BitmapUtil.parsingThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_n);
        bdPress = BitmapUtil.parsingThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_p);

        /* 设置背景 */
        setBackgroundDrawable(bdNormal);
    }

    public void showImage() {
        // Replaces both cached drawables, so later onDraw calls use the newly loaded images.
        bdNormal = BitmapUtil.getThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_n);
        bdPress = BitmapUtil.getThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_p);
        setBackgroundDrawable(bdNormal);
    }

    public void loadThemeImage() {
        BitmapUtil.getThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_n);
        BitmapUtil.getThemeBitmapDrawable(getContext(), R.drawable.ic_home_find_p);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isDown) {
            setBackgroundDrawable(bdPress);
        } else {
            setBackgroundDrawable(bdNormal);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN, UP and CANCEL change isDown; postInvalidate then triggers the onDraw that
        // swaps images.
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isDown = false;
                postInvalidate();
                break;
            case MotionEvent.ACTION_DOWN:
                isDown = true;
                postInvalidate();
                break;
        }

        return super.onTouchEvent(event);
    }

    public interface OnFlashLightSwitchListener {
        public void switchState(boolean isOpen);
    }
}
