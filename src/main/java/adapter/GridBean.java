/*
 * Mutable record for one restaurant tile in a grid. It holds the id, name, area code, booking and
 * status flags, expected dining time, seat and booking counts, a status icon reference and three
 * further state strings. All of these are set and read only through accessors.
 */
package adapter;

/**
 * GridView适配器所用的实体类相关内容
 */
public class GridBean {
	/**
	 * 声明变量
	 */
	private String mCtbh;// 餐厅ID
	private String mCtmc;// 餐厅名称
	private String mCtqy;// 所在区域编号
	private String mCtzt;// 是否预约
	private String mYjsd;// 预计用餐时间
	private String mCtztbs;// 餐厅状态标识
	/**
	 * The int fields start at 0, so a record whose setmCtzw and setmBkrs were never called reports
	 * no seats and no bookings.
	 */
	private int mCtzw;// 剩余餐座位数
	private int mBkrs;// 可预约数
	/**
	 * Stored as a String despite its name, and no conversion happens here.
	 */
	private String ResId;// 餐厅状态icon
	/**
	 * These are reached through getmHbzt, getmSfzt and getmZtbh and the matching setters, whose
	 * names differ in case from the fields.
	 */
	private String mhbzt, msfzt,mztbh;

	/**
	 * 得到餐厅ID
	 * 
	 * @return
	 */
	public String getmCtbh() {
		return mCtbh;
	}

	public void setmCtbh(String mctbh) {
		this.mCtbh = mctbh;
	}

	/**
	 * 得到餐厅名称
	 * 
	 * @return
	 */
	public String getmCtmc() {
		return mCtmc;
	}

	public void setmCtmc(String mctmc) {
		this.mCtmc = mctmc;
	}

	/**
	 * 得到餐厅所在的区域
	 * 
	 * @return
	 */
	public String getmCtqy() {
		return mCtqy;
	}

	public void setmCtqy(String mctqy) {
		this.mCtqy = mctqy;
	}

	/**
	 * 得到是否可预约标记
	 * 
	 * @return
	 */
	public String getmCtzt() {
		return mCtzt;
	}

	public void setmCtzt(String mctzt) {
		this.mCtzt = mctzt;
	}

	/**
	 * 得到预计用餐时间
	 * 
	 * @return
	 */
	public String getmYjsd() {
		return mYjsd;
	}

	public void setmYjsd(String mYjsd) {
		this.mYjsd = mYjsd;
	}

	/**
	 * 得到餐厅状态标识
	 * 
	 * @return
	 */
	public String getmCtztbs() {
		return mCtztbs;
	}

	public void setmCtztbs(String mCtztbs) {
		this.mCtztbs = mCtztbs;
	}

	/**
	 * 得到剩余餐座位数
	 * 
	 * @return
	 */
	public int getmCtzw() {
		return mCtzw;
	}

	public void setmCtzw(int mCtzw) {
		this.mCtzw = mCtzw;
	}

	public int getmBkrs() {
		return mBkrs;
	}

	public void setmBkrs(int mBkrs) {
		this.mBkrs = mBkrs;
	}

	public String getResId() {
		return ResId;
	}

	public void setResId(String resId) {
		this.ResId = resId;
	}


	/**
	 * 得到画报状态
	 * 
	 * @return
	 */
	public String getmHbzt() {
		return mhbzt;
	}

	public void setmHbzt(String mHbzt) {
		this.mhbzt = mHbzt;
	}

	/**
	 * 得到发布与未发布
	 * 
	 * @return
	 */
	public String getmSfzt() {
		return msfzt;
	}

	public void setmSfzt(String mSfzt) {
		this.msfzt = mSfzt;
	}

	/**
	 * 得到关联主题ID
	 * @return
     */
	public String getmZtbh() {
		return mztbh;
	}

	public void setmZtbh(String mZtbh) {
		this.mztbh = mZtbh;
	}

}
