/*
 * Mutable record for one consumed item, filled through setters and read by CxfListviewAdapter. The
 * adapter shows the name, quantity with unit and amount, and chooses the row colour from the
 * set-meal flag. Strings stay null and numbers stay 0.0 until they are set.
 */
package adapter;

public class CxfListviewBean {
    private String mCtbh;// 餐厅ID
    private String mSpbh;// 商品ID
    private String mSpmc;// 商品名称
    private String mSpdw;// 商品单位
    private double mSpdj;// 商品单价
    /**
     * Shown by the adapter with trailing zeros removed, so 2.0 appears as "X2".
     */
    private double mXfsl;// 消费商品数量
    private double mDzbl;// 折扣比例
    /**
     * Displayed after the same trimming with a ￥ prefix, so 12.80 appears as "￥12.8".
     */
    private double mXfje;// 消费金额
    private double mYhje;// 优惠金额
    private String mZhsp;
    /**
     * Must be non-null before the row is displayed, because the adapter calls equals on it. Only
     * the value "F" gives the red-amount styling.
     */
    private String mTcnr;// 套餐内容（T-套餐标题，F-套餐菜品）
    private String mTcbh;// 套餐标题编号
    private String mTcmc;// 套餐名称
    private String mDcid;// 点菜ID
    private String mTcdcid;// 套餐点菜ID
    public String getmCtbh() {
        return mCtbh;
    }
    public void setmCtbh(String mCtbh) {
        this.mCtbh = mCtbh;
    }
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
    public String getmSpdw() {
        return mSpdw;
    }
    public void setmSpdw(String mSpdw) {
        this.mSpdw = mSpdw;
    }
    public double getmSpdj() {
        return mSpdj;
    }
    public void setmSpdj(double mSpdj) {
        this.mSpdj = mSpdj;
    }
    public double getmXfsl() {
        return mXfsl;
    }
    public void setmXfsl(double mXfsl) {
        this.mXfsl = mXfsl;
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
    public double getmYhje() {
        return mYhje;
    }
    public void setmYhje(double mYhje) {
        this.mYhje = mYhje;
    }
    public String getmZhsp() {
        return mZhsp;
    }
    public void setmZhsp(String mZhsp) {
        this.mZhsp = mZhsp;
    }
    public String getmTcnr() {
        return mTcnr;
    }
    public void setmTcnr(String mTcnr) {
        this.mTcnr = mTcnr;
    }
    public String getmTcbh() {
        return mTcbh;
    }
    public void setmTcbh(String mTcbh) {
        this.mTcbh = mTcbh;
    }
    public String getmTcmc() {
        return mTcmc;
    }
    public void setmTcmc(String mTcmc) {
        this.mTcmc = mTcmc;
    }
    public String getmDcid() {
        return mDcid;
    }
    public void setmDcid(String mDcid) {
        this.mDcid = mDcid;
    }
    public String getmTcdcid() {
        return mTcdcid;
    }
    public void setmTcdcid(String mTcdcid) {
        this.mTcdcid = mTcdcid;
    }
}
