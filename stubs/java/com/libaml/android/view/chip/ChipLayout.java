// Stand-in for the chip-layout library's ChipLayout (com.libaml.android.view.chip): a wrapping row of chips, one
// TextView per text, followed by a text field; typing a text and pressing done/enter adds a chip, tapping a chip
// removes it, and the ChipItemChangeListener is told of each such change.
package com.libaml.android.view.chip;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChipLayout extends ViewGroup {

    public interface ChipItemChangeListener {
        void onChipAdded(int position, String text);

        void onChipRemoved(int position, String text);
    }

    private final List<String> texts = new ArrayList<>();
    private final AutoCompleteTextView input;
    private ChipItemChangeListener listener;
    private float textSize = 14;
    private final int gap;

    public ChipLayout(Context context) {
        this(context, null);
    }

    public ChipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) (4 * context.getResources().getDisplayMetrics().density);
        input = new AutoCompleteTextView(context);
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setMinWidth((int) (80 * context.getResources().getDisplayMetrics().density));
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String text = v.getText().toString().trim();
                if (text.isEmpty()) {
                    return false;
                }
                v.setText("");
                addChip(text);
                return true;
            }
        });
        addView(input);
    }

    public void setText(List<String> newTexts) {
        texts.clear();
        texts.addAll(newTexts);
        removeViews(0, getChildCount() - 1);
        for (int i = 0; i < texts.size(); i++) {
            addView(makeChip(texts.get(i)), i);
        }
    }

    public List<String> getText() {
        return new ArrayList<>(texts);
    }

    public void setOnChipItemChangeListener(ChipItemChangeListener listener) {
        this.listener = listener;
    }

    public void setTextSize(float size) {
        textSize = size;
        input.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        for (int i = 0; i < getChildCount() - 1; i++) {
            ((TextView) getChildAt(i)).setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
        }
    }

    private void addChip(String text) {
        int position = texts.size();
        texts.add(text);
        addView(makeChip(text), position);
        if (listener != null) {
            listener.onChipAdded(position, text);
        }
    }

    private TextView makeChip(final String text) {
        final TextView chip = new TextView(getContext());
        chip.setText(text);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        chip.setPadding(gap * 2, gap, gap * 2, gap);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.LTGRAY);
        background.setCornerRadius(gap * 4);
        chip.setBackground(background);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = indexOfChild(chip);
                texts.remove(position);
                removeView(chip);
                if (listener != null) {
                    listener.onChipRemoved(position, text);
                }
            }
        });
        return chip;
    }

    // lays the chips and the text field out left to right, wrapping to a new row when one is full
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, rowHeight = 0, height = 0, width = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                height += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth() + gap;
            width = Math.max(width, x - gap);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        width += getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxWidth = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x > 0 && x + child.getMeasuredWidth() > maxWidth) {
                y += rowHeight + gap;
                x = 0;
                rowHeight = 0;
            }
            child.layout(getPaddingLeft() + x, y, getPaddingLeft() + x + child.getMeasuredWidth(),
                    y + child.getMeasuredHeight());
            x += child.getMeasuredWidth() + gap;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
