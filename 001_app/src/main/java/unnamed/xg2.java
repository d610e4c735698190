package unnamed;

/** Drawable ids of the image action messages. */
public final class xg2 {

    private xg2() {
    }

    public static final int D0 = mark.via.R.drawable.xg2_d0;
    public static final int f2 = mark.via.R.drawable.xg2_f2;
    public static final int J = mark.via.R.drawable.xg2_j;
    public static final int x1 = mark.via.R.drawable.xg2_x1;
}
