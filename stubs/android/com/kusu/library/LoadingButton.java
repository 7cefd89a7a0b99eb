// Stand-in for the outside LoadingButton library (served by no registry here): a button that
// shows a waiting state between showLoading() and hideLoading() and takes no taps meanwhile.
package com.kusu.library;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

public class LoadingButton extends AppCompatButton {
    private CharSequence text;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showLoading() {
        if (text == null) {
            text = getText();
            setText("…");
            setEnabled(false);
        }
    }

    public void hideLoading() {
        if (text != null) {
            setText(text);
            text = null;
            setEnabled(true);
        }
    }
}
