/*
 * A frame layout that holds a single inner sign-in view and rebuilds it whenever the size or color
 * scheme changes. The constructor reads both values from the SignInButton attributes and calls
 * configureButton. configureButton swaps the old inner view for one from a1.a, or for a b1
 * placeholder when a1.a throws s. Clicks on the inner view are routed through onClick to the
 * listener stored by setOnClickListener, which receives the outer button as the clicked view. The
 * scope-taking methods ignore their scopes.
 */
package app.playservices.common;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import c.b.a.a.g.s;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.a1;
import com.google.android.gms.common.internal.b1;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class SignInButton extends FrameLayout implements View.OnClickListener {
    public static final int SIZE_ICON_ONLY = 2;
    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;

    public static final int COLOR_DARK = 0;
    public static final int COLOR_LIGHT = 1;
    public static final int COLOR_AUTO = 2;

    /**
     * Current inner view; configureButton replaces it, and setEnabled and onClick rely on it being
     * set.
     */
    private View buttonView;
    /**
     * Listener kept here rather than given to the frame, so only clicks on the inner view reach
     * it.
     */
    private OnClickListener clickListener = null;
    private int buttonSize;
    private int colorScheme;

    @Retention(RetentionPolicy.SOURCE)
    public @interface ButtonSize {} // sizes

    @Retention(RetentionPolicy.SOURCE)
    public @interface ColorScheme {} // color

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray attributes = context.getTheme().obtainStyledAttributes(attrs, c.b.a.a.a_2.g.SignInButton,
                0, 0);

        try {
            // Missing attributes default to size 0, SIZE_STANDARD, and color scheme 2, COLOR_AUTO;
            // recycle in finally releases the TypedArray even when a read throws.
            this.buttonSize = attributes.getInt(c.b.a.a.a_2.g.SignInButton_buttonSize, 0);
            this.colorScheme = attributes.getInt(c.b.a.a.a_2.g.SignInButton_colorScheme, 2);
        } finally {
            attributes.recycle();
        }

        this.configureButton(this.buttonSize, this.colorScheme);
    }

    /**
     * Replaces the inner view on every call, even when nothing changed. The old view is removed
     * first so the frame never holds two, then the new one copies the frame's enabled state and
     * sends its clicks back to this button.
     */
    public final void configureButton(int buttonSizeIn, int colorSchemeIn) {
        this.buttonSize = buttonSizeIn;
        this.colorScheme = colorSchemeIn;
        Context context = this.getContext();
        if (this.buttonView != null) {
            this.removeView(this.buttonView);
        }

        try {
            this.buttonView = a1.a(context, this.buttonSize, this.colorScheme);
        } catch (s e) {
            Log.w("SignInButton", "Sign in button not found, using placeholder instead");
            int size = this.buttonSize;
            colorSchemeIn = this.colorScheme;
            b1 placeholder = new b1(context);
            placeholder.a(context.getResources(), size, colorSchemeIn);
            buttonView = placeholder;
        }

        this.addView(this.buttonView);
        this.buttonView.setEnabled(this.isEnabled());
        this.buttonView.setOnClickListener(this);
    }

    @Deprecated
    public final void configureButton(int buttonSize, int colorScheme, Scope[] scopes) {
        this.configureButton(buttonSize, colorScheme);
    }

    @Override
    public final void onClick(View view) {
        // Clicks from any view other than the current inner view are ignored, and the listener is
        // told the outer button was clicked.
        if (this.clickListener != null && view == this.buttonView) {
            this.clickListener.onClick(this);
        }

    }

    public final void setColorScheme(int colorScheme) {
        this.configureButton(this.buttonSize, colorScheme);
    }

    @Override
    public final void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabled state is copied to the inner view, which is what the user actually presses.
        this.buttonView.setEnabled(enabled);
    }

    @Override
    public final void setOnClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
        if (this.buttonView != null) {
            // Points the inner view back at this button, so the stored listener is reached through
            // onClick.
            this.buttonView.setOnClickListener(this);
        }

    }

    @Deprecated
    public final void setScopes(Scope[] scopes) {
        // The scopes are ignored; the button is only rebuilt with its current size and color
        // scheme.
        this.configureButton(this.buttonSize, this.colorScheme);
    }

    /**
     * Changing the size rebuilds the inner view through configureButton.
     */
    public final void setSize(int buttonSize) {
        this.configureButton(buttonSize, this.colorScheme);
    }
}
