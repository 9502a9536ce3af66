/*
 * Draws a text field as a row of underlined slots, with one character centred above each line, in
 * place of the usual background. Sizes written in dp are scaled to pixels once at construction.
 * onDraw then divides the padded width into charCount slots separated by charSpacing. A click
 * always moves the cursor to the end of the text before any listener given through
 * setOnClickListener runs.
 */
package com.pridevio.insight_school.MobileLogin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.pridevio.insight_school.R;

public class OtpEditText extends AppCompatEditText {
    private View.OnClickListener userClickListener;
    private Paint borderPaint;

    private float charSpacing = 24f;
    private float charCount = 5f;
    private float textBottomPadding = 8f;

    private int maxLength = 5;
    private float borderWidth = 2f;

    public OtpEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        float density = context.getResources().getDisplayMetrics().density;
        borderWidth *= density;
        borderPaint = new Paint(getPaint());
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(getResources().getColor(R.color.loginbtn_bg));
        // Removing the background drops the default underline, so only the slot lines show.
        setBackgroundResource(0);
        charSpacing *= density;
        textBottomPadding *= density;
        // The slot count always follows maxLength (5), so the initial value of charCount has no
        // effect, and only the first charCount characters are ever drawn.
        charCount = maxLength;
        // This calls super because this class's own setOnClickListener only stores the user's
        // listener, which this wrapper then calls after moving the cursor.
        super.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                setSelection(getText().length());
                if (userClickListener != null) {
                    userClickListener.onClick(view);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float charWidth;
        int availableWidth = getWidth()-getPaddingRight()-getPaddingLeft();
        if (charSpacing < 0) {
            // A negative spacing makes each gap as wide as a slot: n slots and n-1 gaps give 2n-1
            // equal units, so 5 slots over 360 px are 40 px each.
            charWidth = availableWidth/(charCount*2-1);
        } else {
            // Spacing is subtracted first, then the rest is shared: with 300 px free, 24 px
            // spacing and 5 slots, (300 - 4*24) / 5 = 40.8 px per slot.
            charWidth = (availableWidth-(charSpacing*(charCount-1)))/charCount;
        }
        int startX = getPaddingLeft();
        int bottom = getHeight()-getPaddingBottom();

        Editable text = getText();
        int textLength = text.length();
        float[] textWidths = new float[textLength];
        // Per-character widths let each glyph be centred in its own slot instead of using one
        // average width.
        getPaint().getTextWidths(getText(), 0, textLength, textWidths);

        for (int i = 0; i<charCount; i++) {
            canvas.drawLine(startX, bottom, startX+charWidth, bottom, borderPaint);            
            if (getText().length()>i) {
                // The left edge of the glyph is the slot centre minus half its width; a 10 px
                // glyph in a 40 px slot starting at 0 is drawn at x = 15.
                float x = startX+charWidth/2-textWidths[i]/2;
                canvas.drawText(text, i, i+1, x, bottom-textBottomPadding, getPaint());
            }
            if (charSpacing<0) {
                startX += charWidth*2;
            } else {
                startX += charWidth+charSpacing;
            }
        }
    }

    /**
     * Stores the listener instead of replacing the internal one, so cursor placement always
     * happens before it runs.
     */
    public void setOnClickListener(View.OnClickListener l) {
        userClickListener = l;
    }

    /**
     * Always throws, so no custom selection menu can be attached to this field.
     */
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {
        throw new RuntimeException("setCustomSelectionActionModeCallback() not supported.");
    }
}
