/*
 * Runnable that holds a MainActivity.BasmallaNative with an int, five doubles, a boolean and a
 * second int. On run, it passes these eight values in constructor order to that object's
 * _lambda$playOfflineGalleryVideo$15$id_telnevio_jwstv_MainActivity$BasmallaNative.
 */
package id.telnevio.jwstv;

public final class MainActivity$BasmallaNative$$ExternalSyntheticLambda15 implements Runnable {
    public final MainActivity.BasmallaNative f$0;
    public final int f$1;
    public final double f$2;
    public final double f$3;
    public final double f$4;
    public final double f$5;
    public final double f$6;
    public final boolean f$7;
    public final int f$8;

    /**
     * Values are stored once in final fields, so repeated runs always forward identical arguments.
     */
    public MainActivity$BasmallaNative$$ExternalSyntheticLambda15(MainActivity.BasmallaNative basmallaNative, int i, double d, double d2, double d3, double d4, double d5, boolean z, int i2) {
        this.f$0 = basmallaNative;
        this.f$1 = i;
        this.f$2 = d;
        this.f$3 = d2;
        this.f$4 = d3;
        this.f$5 = d4;
        this.f$6 = d5;
        this.f$7 = z;
        this.f$8 = i2;
    }

    @Override
    public final void run() {
        this.f$0._lambda$playOfflineGalleryVideo$15$id_telnevio_jwstv_MainActivity$BasmallaNative(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
