/*
 * Runnable that holds a MainActivity.BasmallaNative with an int, five doubles, a boolean and a
 * second int. On run, it passes these eight values in constructor order to that object's
 * showOfflineGalleryVideo.
 */
package id.telnevio.jwstv;

public final class OfflineGalleryVideoTask implements Runnable {
    public final MainActivity.BasmallaNative bridge;
    public final int slot;
    public final double x;
    public final double y;
    public final double width;
    public final double height;
    public final double scale;
    public final boolean sound;
    public final int request;

    /**
     * Values are stored once in final fields, so repeated runs always forward identical arguments.
     */
    public OfflineGalleryVideoTask(MainActivity.BasmallaNative bridge, int slot, double x, double y, double width, double height, double scale, boolean sound, int request) {
        this.bridge = bridge;
        this.slot = slot;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.sound = sound;
        this.request = request;
    }

    @Override
    public final void run() {
        this.bridge.showOfflineGalleryVideo(this.slot, this.x, this.y, this.width, this.height, this.scale, this.sound, this.request);
    }
}
