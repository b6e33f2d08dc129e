package me.evdanor.switchbutton;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.CompoundButton;

/**
 * Stand-in for the SwitchButton widget of me.evdanor.switchbutton, which no registry serves
 * (caller: PrintSetActivity, R.id.sb_notify in activity_print_set). A CompoundButton that a click
 * toggles, drawn as a rounded track (green when checked, grey when not) with a white round thumb
 * at the right or left end, and its text beside the track. setOnCheckedChangeListener and
 * setTypeface are CompoundButton's own.
 */
public class SwitchButton extends CompoundButton {

    private static final int TRACK_ON = Color.rgb(76, 175, 80);
    private static final int TRACK_OFF = Color.rgb(189, 189, 189);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SwitchButton(Context context) {
        this(context, null);
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setFocusable(true);
        setGravity(Gravity.CENTER_VERTICAL);
        setMinHeight(dp(28) + getPaddingTop() + getPaddingBottom());
    }

    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /** The text starts after the track and a gap; TextView measures and draws it there. */
    @Override
    public int getCompoundPaddingLeft() {
        return super.getCompoundPaddingLeft() + dp(52 + 8);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float right = left + dp(52);
        float height = dp(28);
        float top = (getHeight() - height) / 2f;
        float bottom = top + height;
        float radius = height / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isChecked() ? TRACK_ON : TRACK_OFF);
        rect.set(left, top, right, bottom);
        canvas.drawRoundRect(rect, radius, radius, paint);

        float inset = Math.max(1f, height / 10f);
        float thumbRadius = radius - inset;
        float cx = isChecked() ? right - radius : left + radius;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, top + radius, thumbRadius, paint);
        super.onDraw(canvas);
    }
}
