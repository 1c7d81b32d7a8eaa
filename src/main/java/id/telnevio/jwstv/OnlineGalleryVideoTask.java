/*
 * Runnable that binds a MainActivity.BasmallaNative to two strings, five doubles, a boolean, an
 * int and another boolean. run forwards all ten in constructor order to that object's
 * showOnlineGalleryVideo.
 */
package id.telnevio.jwstv;

public final class OnlineGalleryVideoTask implements Runnable {
    public final MainActivity.BasmallaNative bridge;
    public final String url;
    public final String labels;
    public final double x;
    public final double y;
    public final double width;
    public final double height;
    public final double scale;
    public final boolean sound;
    public final int request;
    public final boolean restart;

    /**
     * The fields are final and set only here, so each call made by run carries exactly the
     * arguments given at construction, however often it runs.
     */
    public OnlineGalleryVideoTask(MainActivity.BasmallaNative bridge, String url, String labels, double x, double y, double width, double height, double scale, boolean sound, int request, boolean restart) {
        this.bridge = bridge;
        this.url = url;
        this.labels = labels;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.scale = scale;
        this.sound = sound;
        this.request = request;
        this.restart = restart;
    }

    @Override
    public final void run() {
        this.bridge.showOnlineGalleryVideo(this.url, this.labels, this.x, this.y, this.width, this.height, this.scale, this.sound, this.request, this.restart);
    }
}
