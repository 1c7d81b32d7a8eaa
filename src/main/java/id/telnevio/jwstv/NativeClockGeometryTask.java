/*
 * Runnable that holds a MainActivity with two booleans and six doubles. On run, it passes these
 * eight values in constructor order to that activity's applyNativeClockGeometry.
 */
package id.telnevio.jwstv;

public final class NativeClockGeometryTask implements Runnable {
    public final MainActivity activity;
    public final boolean visible;
    public final double x;
    public final double y;
    public final double width;
    public final double height;
    public final double textSize;
    public final double scale;
    public final boolean seconds;

    /**
     * Each argument is kept unchanged in a final field, so every run forwards the same values.
     */
    public NativeClockGeometryTask(MainActivity activity, boolean visible, double x, double y, double width, double height, double textSize, double scale, boolean seconds) {
        this.activity = activity;
        this.visible = visible;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.textSize = textSize;
        this.scale = scale;
        this.seconds = seconds;
    }

    @Override
    public final void run() {
        this.activity.applyNativeClockGeometry(this.visible, this.x, this.y, this.width, this.height, this.textSize, this.scale, this.seconds);
    }
}
