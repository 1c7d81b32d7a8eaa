/*
 * Runnable that binds a MainActivity.BasmallaNative to two strings, five doubles, a boolean, an
 * int and another boolean. run forwards all ten in constructor order to that object's
 * _lambda$playOnlineGalleryVideo$21$id_telnevio_jwstv_MainActivity$BasmallaNative.
 */
package id.telnevio.jwstv;

public final class MainActivity$BasmallaNative$$ExternalSyntheticLambda20 implements Runnable {
    public final MainActivity.BasmallaNative f$0;
    public final String f$1;
    public final String f$2;
    public final double f$3;
    public final double f$4;
    public final double f$5;
    public final double f$6;
    public final double f$7;
    public final boolean f$8;
    public final int f$9;
    public final boolean f$10;

    /**
     * The fields are final and set only here, so each call made by run carries exactly the
     * arguments given at construction, however often it runs.
     */
    public MainActivity$BasmallaNative$$ExternalSyntheticLambda20(MainActivity.BasmallaNative basmallaNative, String str, String str2, double d, double d2, double d3, double d4, double d5, boolean z, int i, boolean z2) {
        this.f$0 = basmallaNative;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = d;
        this.f$4 = d2;
        this.f$5 = d3;
        this.f$6 = d4;
        this.f$7 = d5;
        this.f$8 = z;
        this.f$9 = i;
        this.f$10 = z2;
    }

    @Override
    public final void run() {
        this.f$0._lambda$playOnlineGalleryVideo$21$id_telnevio_jwstv_MainActivity$BasmallaNative(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10);
    }
}
