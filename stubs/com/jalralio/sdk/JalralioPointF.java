// Stand-in for com.jalralio.sdk.JalralioPointF (native face SDK, not available here):
// a landmark in pixels.
package com.jalralio.sdk;

public class JalralioPointF {

    public double x;
    public double y;

    public JalralioPointF(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
