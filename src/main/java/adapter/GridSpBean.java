/*
 * Mutable record for one dish in a grid. It holds the owning restaurant's id and name, a booking
 * count kept as text, and the dish's record id, name, short spelling, category, unit, price,
 * discount and image reference. Strings start as null, and price and discount start at 0.0.
 */
package adapter;

public class GridSpBean {

	private String mCtbh;// 所属餐厅编号
	private String mCtmc;// 所属餐厅名称
	/**
	 * This is a String here, while GridBean keeps its count of the same name as an int, so copying
	 * between the two needs a conversion.
	 */
	private String mBkrs;// 预约人数
	private String mSpbh; // 记录ID
	private String mSpmc; // 商品名称
	private String mSpjp; // 商品简拼
	private String mSplb; // 所属类别
	private String mSpdw; // 单位
	private double mSpdj; // 价格
	private double mDzbl; // 折扣
	/**
	 * Stored exactly as given, with no loading or checking done here.
	 */
	private String mCptp; // 菜品图片

	public String getmSpbh() {
		return mSpbh;
	}

	public void setmSpbh(String mspbh) {
		this.mSpbh = mspbh;
	}

	/**
	 * 得到商品名称
	 * 
	 * @return
	 */
	public String getmSpmc() {
		return mSpmc;
	}

	public void setmSpmc(String mspmc) {
		this.mSpmc = mspmc;
	}

	/**
	 * 得到商品简拼
	 * 
	 * @return
	 */
	public String getmSpjp() {
		return mSpjp;
	}

	public void setmSpjp(String mSpjp) {
		this.mSpjp = mSpjp;
	}

	/**
	 * 得到商品类别
	 * 
	 * @return
	 */
	public String getmSplb() {
		return mSplb;
	}

	public void setmSplb(String msplb) {
		this.mSplb = msplb;
	}

	/**
	 * 得到商品单位
	 * 
	 * @return
	 */
	public String getmSpdw() {
		return mSpdw;
	}

	public void setmSpdw(String mSpdw) {
		this.mSpdw = mSpdw;
	}

	/**
	 * 得到价格
	 * 
	 * @return
	 */
	public double getmSpdj() {
		return mSpdj;
	}

	public void setmSpdj(double mSpdj) {
		this.mSpdj = mSpdj;
	}

	/**
	 * 得到商品折扣
	 * 
	 * @return
	 */
	public double getmDzbl() {
		return mDzbl;
	}

	public void setmDzbl(double mDzbl) {
		this.mDzbl = mDzbl;
	}

	/**
	 * 菜品图片
	 * 
	 * @return
	 */
	public String getmCptp() {
		return mCptp;
	}

	public void setmCptp(String mcptp) {
		this.mCptp = mcptp;
	}

	public String getmCtbh() {
		return mCtbh;
	}

	public void setmCtbh(String mCtbh) {
		this.mCtbh = mCtbh;
	}

	public String getmCtmc() {
		return mCtmc;
	}

	public void setmCtmc(String mCtmc) {
		this.mCtmc = mCtmc;
	}

	public String getmBkrs() {
		return mBkrs;
	}

	public void setmBkrs(String mBkrs) {
		this.mBkrs = mBkrs;
	}
}
