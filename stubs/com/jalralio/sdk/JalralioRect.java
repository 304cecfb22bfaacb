// Stand-in for com.jalralio.sdk.JalralioRect (native face SDK, not available here):
// a face box in pixels.
package com.jalralio.sdk;

public class JalralioRect {

    public int x;
    public int y;
    public int width;
    public int height;

    public JalralioRect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
