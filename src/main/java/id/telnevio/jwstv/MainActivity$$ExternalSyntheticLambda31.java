/*
 * Runnable that holds a MainActivity with two booleans and six doubles. On run, it passes these
 * eight values in constructor order to that activity's
 * _lambda$updateNativeClockGeometry$1$id_telnevio_jwstv_MainActivity.
 */
package id.telnevio.jwstv;

public final class MainActivity$$ExternalSyntheticLambda31 implements Runnable {
    public final MainActivity f$0;
    public final boolean f$1;
    public final double f$2;
    public final double f$3;
    public final double f$4;
    public final double f$5;
    public final double f$6;
    public final double f$7;
    public final boolean f$8;

    /**
     * Each argument is kept unchanged in a final field, so every run forwards the same values.
     */
    public MainActivity$$ExternalSyntheticLambda31(MainActivity mainActivity, boolean z, double d, double d2, double d3, double d4, double d5, double d6, boolean z2) {
        this.f$0 = mainActivity;
        this.f$1 = z;
        this.f$2 = d;
        this.f$3 = d2;
        this.f$4 = d3;
        this.f$5 = d4;
        this.f$6 = d5;
        this.f$7 = d6;
        this.f$8 = z2;
    }

    @Override
    public final void run() {
        this.f$0._lambda$updateNativeClockGeometry$1$id_telnevio_jwstv_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8);
    }
}
