// Stand-in for the capture SDK's camera preview view (com.netease.LSMediaCapture.lsSurfaceView): a plain SurfaceView.
package com.netease.LSMediaCapture;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class lsSurfaceView extends SurfaceView {

    public lsSurfaceView(Context context) {
        super(context);
    }

    public lsSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
