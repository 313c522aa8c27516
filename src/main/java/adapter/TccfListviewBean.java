package adapter;

/**
 * Holds one set-meal line item: identifiers and names of the set and of the item, its category and
 * unit, price and quantity, a return flag with return details, and a remark. Fields are not
 * initialized, so the String fields start as null and the double fields as 0 until a setter runs.
 * The list adapters read the name, unit, quantity, remark and return flag from it.
 */
public class TccfListviewBean {

    //套餐编号
    private String mTcbh;
    //套餐名称
    private String mTcmc;
    //商品编号
    private String mSpbh;
    //食品名称
    private String mSpmc;
    //食品类别
    private String mSplb;
    //食品单位
    private String mSpdw;
    //销售单价
    private double mXsdj;
    //销售数量
    private double mXssl;
    //食品是否退货
    private String mSpth;
    //食品退货菜份
    private String mThcf;
    //食品退货编号
    private String mThbh;
    //食品时价
    private double mSpjj;
    //备注信息
    private String mBzxx;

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

    public double getmXsdj() {
        return mXsdj;
    }

    public void setmXsdj(double mXsdj) {
        this.mXsdj = mXsdj;
    }

    /**
     * The list adapters show this quantity with at most two decimals, with trailing zeros dropped.
     */
    public double getmXssl() {
        return mXssl;
    }

    public void setmXssl(double mXssl) {
        this.mXssl = mXssl;
    }

    /**
     * The adapters show the per-row button only when this equals "T"; any other value, null
     * included, hides it.
     */
    public String getmSpth() {
        return mSpth;
    }

    public void setmSpth(String mSpth) {
        this.mSpth = mSpth;
    }

    public String getmThcf() {
        return mThcf;
    }

    public void setmThcf(String mThcf) {
        this.mThcf = mThcf;
    }

    public String getmThbh() {
        return mThbh;
    }

    public void setmThbh(String mThbh) {
        this.mThbh = mThbh;
    }

    public double getmSpjj() {
        return mSpjj;
    }

    public void setmSpjj(double mSpjj) {
        this.mSpjj = mSpjj;
    }

    /**
     * May be null; the detail list adapter shows null as empty text.
     */
    public String getmBzxx() {
        return mBzxx;
    }

    public void setmBzxx(String mBzxx) {
        this.mBzxx = mBzxx;
    }
}
