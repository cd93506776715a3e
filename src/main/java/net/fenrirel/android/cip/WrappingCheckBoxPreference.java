package net.fenrirel.android.cip;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Special checkbox preference Class.
 * The purpose of using this class is to break the text in checkbox label to multiple lines.
 */
public class WrappingCheckBoxPreference extends CheckBoxPreference {
    public WrappingCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Walks the whole view tree recursively and changes only TextView leaves, so title and summary
     * text can wrap at any depth.
     */
    protected void applyWrapping(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int c = 0; c < group.getChildCount(); c++) {
                applyWrapping(group.getChildAt(c));
            }
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            textView.setSingleLine(false);
            textView.setEllipsize(null);
        }
    }


    @Override
    protected void onBindView(View view) {
        // Runs after super.onBindView, so the views it changes are the ones that were just bound.
        super.onBindView(view);
        applyWrapping(view);
    }
}
