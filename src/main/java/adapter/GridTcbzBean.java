/*
 * Holds one text value for a grid cell, set and read through accessors.
 */
package adapter;

/**
 * GridView适配器所用的实体类相关内容
 *
 */
public class GridTcbzBean {

	private String mTcbz;

	public String getmTcbz() {
		return mTcbz;
	}

	public void setmTcbz(String msptcbz) {
		mTcbz = msptcbz;
	}

}
