/*
 * A text view that treats every string passed through setText as HTML, using the compact mode on
 * API 24 and later and the legacy parser below that. setFormattedText builds text from a resource
 * and format arguments through getHtmlText and passes it straight to the parent setter.
 */
package com.bridalin.microphone.cast;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.Arrays;

public final class HtmlTextView extends AppCompatTextView {
  public HtmlTextView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public final void setFormattedText(int resourceId, Object... formatArgs) {
    final Context context = getContext();
    // Calling super.setText skips this class's override, so the built text is not parsed as HTML a
    // second time; with no context the text becomes null.
    super.setText(context != null ? AndroidExtensionsKt.getHtmlText(context, resourceId, Arrays.copyOf(formatArgs, formatArgs.length))
        : null, TextView.BufferType.NORMAL);
  }

  @Override
  public void setText(CharSequence text, TextView.BufferType type) {
    // Null stays null; other text is flattened with toString, so any spans it already carries are
    // lost before parsing.
    super.setText(text != null ? Build.VERSION.SDK_INT >= 24
        ? Html.fromHtml(text.toString(), Html.FROM_HTML_MODE_COMPACT)
        : Html.fromHtml(text.toString()) : null, type);
  }

  public HtmlTextView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
