/*
 * Plain data holder for one ordered item line, used as the row model by BkcdListviewAdapter and
 * BkqdListviewAdapter. Its setters store each value as given, and no field is derived from
 * another. The adapters read the name, quantity, unit, sale date and the package flag when they
 * draw a row.
 */
package adapter;

public class BkcdBean {
    private String mSpbh;//商品编号
    private String mSpmc;//商品名称
    private String mSplb;//商品类别
    private String mSpdw;//商品单位
    private double mXfsl;//消费数量
    /**
     * The unit price, discount ratio and amount are not checked against each other here, so the
     * caller must keep the amount consistent with price, quantity and discount.
     */
    private double mSpdj;//商品单价
    private double mDzbl;//折扣比例
    private double mXfje;//消费金额
    private String mXsrq;//销售日期
    private String mDcid;//单次ID
    /**
     * The adapters call equals("F") on this value, so it must be non-null before a row is drawn.
     * Any value other than "F", not only "T", is styled as a package entry.
     */
    private String mTcnr;//T或F，T是套餐条目,F是实物
    private String mTcmc;//套餐名称


    public String getmSpbh() {
        return mSpbh;
    }

    public void setmSpbh(String mSpbh) {
        this.mSpbh = mSpbh;
    }

    public String getmSpmc() {
        return mSpmc;
    }

    public void setmSpmc(String mSpmc) {
        this.mSpmc = mSpmc;
    }

    public String getmSplb() {
        return mSplb;
    }

    public void setmSplb(String mSplb) {
        this.mSplb = mSplb;
    }

    public String getmSpdw() {
        return mSpdw;
    }

    public void setmSpdw(String mSpdw) {
        this.mSpdw = mSpdw;
    }

    public double getmXfsl() {
        return mXfsl;
    }

    public void setmXfsl(double mXfsl) {
        this.mXfsl = mXfsl;
    }

    public double getmSpdj() {
        return mSpdj;
    }

    public void setmSpdj(double mSpdj) {
        this.mSpdj = mSpdj;
    }

    public double getmDzbl() {
        return mDzbl;
    }

    public void setmDzbl(double mDzbl) {
        this.mDzbl = mDzbl;
    }

    public double getmXfje() {
        return mXfje;
    }

    public void setmXfje(double mXfje) {
        this.mXfje = mXfje;
    }

    public String getmXsrq() {
        return mXsrq;
    }

    public void setmXsrq(String mXsrq) {
        this.mXsrq = mXsrq;
    }

    public String getmDcid() {
        return mDcid;
    }

    public void setmDcid(String mDcid) {
        this.mDcid = mDcid;
    }

    public String getmTcnr() {
        return mTcnr;
    }

    public void setmTcnr(String mTcnr) {
        this.mTcnr = mTcnr;
    }

    public String getmTcmc() {
        return mTcmc;
    }

    public void setmTcmc(String mTcmc) {
        this.mTcmc = mTcmc;
    }
}
