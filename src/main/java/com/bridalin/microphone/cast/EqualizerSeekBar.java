/*
 * A compound slider that inflates a layout holding a text label and a VerticalSeekBar, then
 * forwards progress, enabled state and change listeners to that bar. Its starting label, tick
 * style and progress are read from XML attributes once, in the three-argument constructor that the
 * two-argument one delegates to.
 */
package com.bridalin.microphone.cast;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

public final class EqualizerSeekBar extends ConstraintLayout {
  private TextView label;
  private VerticalSeekBar seekBar;

  public EqualizerSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public final int getProgress() {
    return seekBar.getProgress();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // The inner bar is switched too, because touches are handled by the bar, which checks its own
    // enabled state.
    seekBar.setEnabled(enabled);
  }

  public final void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
    seekBar.setOnSeekBarChangeListener(listener);
  }

  public final void setProgress(final int value) {
    seekBar.setProgress(value);
  }

  public EqualizerSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    inflate(context, R.layout.vertical_seek_bar, this);
    final View textView = findViewById(R.id.text);
    label = (TextView) textView;
    final View barView = findViewById(R.id.bar);
    seekBar = (VerticalSeekBar) barView;
    // Read by index into themeAttrIds: 0 is the starting progress (50 when absent), 1 the label
    // text and 2 the tick style, where only the exact string "both" turns on ticks along both
    // edges.
    final TypedArray attributes = context.obtainStyledAttributes(attrs,
        AttributeIds.themeAttrIds);
    try {
      label.setText(attributes.getString(1));
      seekBar.setBothSides("both".equals(attributes.getString(2)));
      seekBar.setProgress(attributes.getInteger(0, 50));
    } finally {
      // Recycled in finally so the array is released even if a setter throws.
      attributes.recycle();
    }
  }
}
