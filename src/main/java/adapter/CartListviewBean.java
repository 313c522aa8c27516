/*
 * Plain data holder for one cart entry, read by CartListviewAdapter. It carries the table,
 * product, quantity, price, discount, amount and status fields, plus package details and per-order
 * IDs. Every setter stores its value as given, and no field is computed from another.
 */
package adapter;

public class CartListviewBean {
    private String mCtbh;//车台编号
    private String mSplb;//商品类别
    private String mSpbh;//商品编号
    private String mSpmc;//商品名称
    private String mSpdw;//商品单位
    private double mXfsl;//消费数量
    private double mSpdj;//商品单价
    private double mDzbl;//折扣比例
    /**
     * The amount, the discount amount, the unit price and the discount ratio are independent
     * fields. Nothing here keeps them consistent.
     */
    private double mXfje;//消费金额
    private double mYhje;//优惠金额
    private String mSpzt;//商品状态
    private String mBzxx;//备注信息
    private String mZhsp;//组合商品
    /**
     * CartListviewAdapter calls equals("F") on this flag, so it must not be null. Only "F" rows
     * show the delete button there.
     */
    private String mTcnr;//套餐内容，T或F，T是套餐条目,F是实物
    private String mTcbh;//套餐编号
    private String mTcmc;//套餐名称
    /**
     * Both per-order IDs are doubles here, while the other beans hold their per-order ID as a
     * String, so moving values between them needs a conversion.
     */
    private double mDcid;//单次ID
    private double mTcdcid;//套餐单次ID
    private String mCpzt;//产品状态

    public String getmCtbh() {
        return mCtbh;
    }

    public void setmCtbh(String mCtbh) {
        this.mCtbh = mCtbh;
    }

    public String getmSplb() {
        return mSplb;
    }

    public void setmSplb(String mSplb) {
        this.mSplb = mSplb;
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

    public double getmYhje() {
        return mYhje;
    }

    public void setmYhje(double mYhje) {
        this.mYhje = mYhje;
    }

    public String getmSpzt() {
        return mSpzt;
    }

    public void setmSpzt(String mSpzt) {
        this.mSpzt = mSpzt;
    }

    public String getmBzxx() {
        return mBzxx;
    }

    public void setmBzxx(String mBzxx) {
        this.mBzxx = mBzxx;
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

    public double getmDcid() {
        return mDcid;
    }

    public void setmDcid(double mDcid) {
        this.mDcid = mDcid;
    }

    public double getmTcdcid() {
        return mTcdcid;
    }

    public void setmTcdcid(double mTcdcid) {
        this.mTcdcid = mTcdcid;
    }

    public String getmCpzt() {
        return mCpzt;
    }

    public void setmCpzt(String mCpzt) {
        this.mCpzt = mCpzt;
    }
}
