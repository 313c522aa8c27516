/*
 * Plain data holder for one returnable line. It holds the item fields plus a returned quantity and
 * a remark, and BktdListviewAdapter reads it. Each setter stores its value unchanged, and nothing
 * is computed inside the class.
 */
package adapter;

public class BktdBean {
    private String mSpbh;//商品编号
    private String mSpmc;//商品名称
    private String mSplb;//商品类别
    private String mSpdw;//商品单位
    private double mXfsl;//消费数量
    private double mSpdj;//商品单价
    private double mDzbl;//折扣比例
    /**
     * The adapter shows this amount as stored. Returning items does not reduce it there.
     */
    private double mXfje;//消费金额
    /**
     * The adapter displays mXfsl minus this value as the quantity still held. For example, 3
     * bought and 1.5 returned shows "X1.5".
     */
    private double mTdsl;//退货数量
    private String mBzxx;//备注信息
    /**
     * The ID is a String here, while CartListviewBean keeps its per-order ID as a double.
     */
    private String mDcid;//单次ID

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

    public double getmTdsl() {
        return mTdsl;
    }

    public void setmTdsl(double mTdsl) {
        this.mTdsl = mTdsl;
    }

    public String getmBzxx() {
        return mBzxx;
    }

    public void setmBzxx(String mBzxx) {
        this.mBzxx = mBzxx;
    }

    public String getmDcid() {
        return mDcid;
    }

    public void setmDcid(String mDcid) {
        this.mDcid = mDcid;
    }
}
