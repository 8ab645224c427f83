/*
 * A compound control that inflates a FrameLayout box, an extended floating action button and a
 * text label, styled from XML attributes in the three-argument constructor. It keeps its own
 * disabled flag apart from the button's enabled state: applyDisabledState sets both and can
 * recolor icon, label and background, while the wrapper installed by setOnClickListener drops
 * clicks whenever the flag is set. The box can carry a foreground drawable that is started when
 * set and stopped when cleared.
 */
package com.bridalin.microphone.cast;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import kotlin.Unit;

@SuppressLint("UseCompatLoadingForColorStateLists")
public final class LabeledFloatingActionButton extends ConstraintLayout {
  /**
   * The label's color from before any custom color, captured on the first non-null call to
   * setTextColor; null until then.
   */
  private Integer defaultTextColor;
  /**
   * Read by the click wrapper and written only by applyDisabledState, never by setEnabled.
   */
  private boolean disabled;
  private FrameLayout box;
  private ExtendedFloatingActionButton fab;
  private TextView label;

  public LabeledFloatingActionButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  private final void setIconTint(int resourceId) {
    fab.setIconTint(getResources().getColorStateList(resourceId));
  }

  public static final boolean isDisabled(LabeledFloatingActionButton labeledFloatingActionButton) {
    return labeledFloatingActionButton.disabled;
  }

  /**
   * When bit 2 of mask is set, colors are updated whatever updateColors says: mask 2 with
   * updateColors false still recolors the button.
   */
  public static void applyDisabledStateWithDefaults(LabeledFloatingActionButton labeledFloatingActionButton, boolean disabled, boolean updateColors, int mask, Object marker) {
    if ((mask & 2) != 0) {
      updateColors = true;
    }
    labeledFloatingActionButton.applyDisabledState(disabled, updateColors);
  }

  public final FrameLayout getBox() {
    return box;
  }

  public final ExtendedFloatingActionButton getFab() {
    return fab;
  }

  public final TextView getLabel() {
    return label;
  }

  /**
   * Enabled state lives only on the inner button, and the disabled flag is left alone, so a button
   * enabled here still ignores clicks while that flag is set.
   */
  @Override
  public boolean isEnabled() {
    return fab.isEnabled();
  }

  public final void setBox(final FrameLayout frameLayout) {
    box = frameLayout;
  }

  @Override
  public void setEnabled(boolean enabled) {
    fab.setEnabled(enabled);
  }

  public final void setFab(final ExtendedFloatingActionButton extendedFloatingActionButton) {
    fab = extendedFloatingActionButton;
  }

  /**
   * An animated foreground starts playing as soon as it is set.
   */
  public final void setForegroundDrawable(int drawableId) {
    AndroidExtensionsKt.setForegroundResource(box, drawableId);
    final Drawable foreground = box.getForeground();
    final Animatable animatable = (Animatable) (!(foreground instanceof Animatable) ? null : foreground);
    if (animatable != null) animatable.start();
  }

  public final void setIcon(final int resourceId) {
    fab.setIconResource(resourceId);
  }

  public final void setLabel(final TextView textView) {
    label = textView;
  }

  /**
   * Each call replaces the button's listener with a new wrapper; a null listener still installs a
   * wrapper, which then does nothing.
   */
  @Override
  public void setOnClickListener(final View.OnClickListener listener) {
    fab.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public final void onClick(View view) {
        if (!isDisabled(LabeledFloatingActionButton.this)) {
          if (listener != null) listener.onClick(view);
        }
      }
    });
  }

  public final void setText(final int resourceId) {
    label.setText(resourceId);
  }

  /**
   * The first non-null color caches the label's current color and later ones leave that cache
   * alone, so null restores the look from before any custom color. Null before any color was
   * applied changes nothing.
   */
  public final void setTextColor(final Integer colorResId) {
    if (colorResId != null) {
      if (defaultTextColor == null) {
        defaultTextColor = Integer.valueOf(label.getCurrentTextColor());
      }
      label.setTextColor(getResources().getColorStateList(colorResId));
    } else if (defaultTextColor != null) {
      label.setTextColor(defaultTextColor);
    }
  }

  /**
   * Failures while stopping the animation are ignored, so the foreground is still cleared
   * afterwards.
   */
  public final void clearForeground() {
    try {
      final Object foreground = box.getForeground();
      final Animatable animatable = (Animatable) (!(foreground instanceof Animatable) ? null : foreground);
      Unit result;
      if (animatable != null) {
        animatable.stop();
        result = Unit.INSTANCE;
      } else {
        result = null;
      }
    } catch (Throwable t) {
    }
    box.setForeground(null);
  }

  /**
   * Disabling greys the icon and label and darkens the background; enabling turns them white on
   * the primary color, not back to the cached label color.
   */
  public final void applyDisabledState(boolean disabled, boolean updateColors) {
    this.disabled = disabled;
    fab.setEnabled(!disabled);
    if (updateColors) {
      if (disabled) {
        setIconTint(R.color.slateGrey);
        setTextColor(R.color.slateGrey);
        AndroidExtensionsKt.applyBackgroundTint(fab, R.color.darkGrey);
      } else {
        setIconTint(R.color.colorWhite);
        setTextColor(R.color.colorWhite);
        AndroidExtensionsKt.applyBackgroundTint(fab, R.color.primary);
      }
    }
  }

  public LabeledFloatingActionButton(Context context, AttributeSet set, int defStyleAttr) {
    super(context, set, defStyleAttr);
    inflate(context, R.layout.labeled_fab, this);
    final View boxView = findViewById(R.id.fab_button_box);
    box = (FrameLayout) boxView;
    final View fabView = findViewById(R.id.fab_button);
    fab = (ExtendedFloatingActionButton) fabView;
    final View labelView = findViewById(R.id.fab_button_label);
    label = (TextView) labelView;
    // Indices into extraAttrIds: 0 background tint, 1 elevation, 2 icon, 3 icon size, 4 icon tint,
    // 5 label text, 6 label color, 7 label text size.
    final TypedArray typedArray = context.obtainStyledAttributes(set, AttributeIds.extraAttrIds);
    try {
      // Zero or -1 means the attribute is not set.
      final int backgroundTint = typedArray.getResourceId(0, 0);
      if (backgroundTint != 0) {
        AndroidExtensionsKt.applyBackgroundTint(fab, backgroundTint);
      }
      // Elevation is always set, so without the attribute it becomes zero.
      fab.setElevation(typedArray.getDimension(1, 0.0f));
      final int iconSize = typedArray.getDimensionPixelSize(3, -1);
      if (iconSize != -1) {
        fab.setIconSize(iconSize);
      }
      final int iconResource = typedArray.getResourceId(2, 0);
      if (iconResource != 0) {
        fab.setIconResource(iconResource);
      }
      final ColorStateList colorStateList = typedArray.getColorStateList(4);
      if (colorStateList != null) {
        fab.setIconTint(colorStateList);
      }
      // Assigned even when the attribute is absent, which leaves the label empty.
      label.setText(typedArray.getString(5));
      // Read as a plain float and given to setTextSize, which takes scaled pixels; zero keeps the
      // layout's size.
      final float textSize = typedArray.getFloat(7, 0.0f);
      if (textSize != 0.0f) {
        label.setTextSize(textSize);
      }
      final int textColor = typedArray.getResourceId(6, 0);
      if (textColor != 0) {
        label.setTextColor(getResources().getColorStateList(textColor));
      }
    } finally {
      // Recycled in finally so the array is released even if a setter throws.
      typedArray.recycle();
    }
  }
}
