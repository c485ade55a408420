// Stands in for the vendor's call engine video surface: a plain black view (media is not rendered).
package com.tencent.cloud.tuikit.engine.common;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;

public class TUIVideoView extends FrameLayout {
    public TUIVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
    }
}
