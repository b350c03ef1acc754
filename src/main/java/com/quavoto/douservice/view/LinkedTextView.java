/*
 * Lets a text view send taps on its http and https links to a callback. interceptHyperLink must be
 * called after the linked text is set. It reads that text's URLSpans, swaps each web link for a
 * LinkedUrlSpan that carries the callback, and sets the rebuilt copy back as the text.
 */
package com.quavoto.douservice.view;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.AttributeSet;

public class LinkedTextView extends AppCompatTextView {

    public LinkedTextView(Context context) {
        super(context);
    }

    public LinkedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void interceptHyperLink(LinkedCallBack callBack) {
        setMovementMethod(LinkMovementMethod.getInstance());// 必须加，否则不响应点击事件。
        CharSequence text = getText();
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable)getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            if (urls.length == 0) {//如果是没有超链接的话就返回了
                return;
            }
            // The new spans go on a copy, in place of the original spans, which setText then
            // installs; a link left with both spans would open with the original one.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan url : urls) {
                String link = url.getURL();
                // Only URLs that begin with these schemes are swapped; a mailto: or tel: link
                // keeps its original URLSpan.
                if (link.indexOf("http://") == 0 || link.indexOf("https://") == 0) {//http的，需要截取
                    style.removeSpan(url);
                    LinkedUrlSpan  myURLSpan = new LinkedUrlSpan(link,callBack);
                    // Start and end are read from sp, the untouched original, because the span has
                    // just been removed from the copy and no longer has a position there.
                    style.setSpan(myURLSpan, sp.getSpanStart(url),
                            sp.getSpanEnd(url),
                            Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }
            setText(style);
        }
    }

}
