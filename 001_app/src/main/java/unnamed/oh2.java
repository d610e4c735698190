package unnamed;

/** String ids of the image actions. */
public final class oh2 {

    private oh2() {
    }

    public static final int ab = mark.via.R.string.oh2_ab;
    public static final int Ci = mark.via.R.string.oh2_Ci;
    public static final int f2 = mark.via.R.string.oh2_f2;
    public static final int Gi = mark.via.R.string.oh2_Gi;
    public static final int m6 = mark.via.R.string.oh2_m6;
    public static final int Mg = mark.via.R.string.oh2_Mg;
    public static final int n1 = mark.via.R.string.oh2_n1;
    public static final int Na = mark.via.R.string.oh2_Na;
    public static final int nc = mark.via.R.string.oh2_nc;
    public static final int Ng = mark.via.R.string.oh2_Ng;
    public static final int ng = mark.via.R.string.oh2_ng;
    public static final int O6 = mark.via.R.string.oh2_O6;
    public static final int pc = mark.via.R.string.oh2_pc;
    public static final int q6 = mark.via.R.string.oh2_q6;
    public static final int Sb = mark.via.R.string.oh2_Sb;
    public static final int t = mark.via.R.string.oh2_t;
    public static final int ti = mark.via.R.string.oh2_ti;
    public static final int v7 = mark.via.R.string.oh2_v7;
    public static final int Vg = mark.via.R.string.oh2_Vg;
    public static final int W = mark.via.R.string.oh2_W;
    public static final int w7 = mark.via.R.string.oh2_w7;
    public static final int x1 = mark.via.R.string.oh2_x1;
    public static final int xi = mark.via.R.string.oh2_xi;
    public static final int y1 = mark.via.R.string.oh2_y1;
    public static final int Za = mark.via.R.string.oh2_Za;
}
