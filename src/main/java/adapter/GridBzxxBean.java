/*
 * Holds one name string for a grid cell, with a plain getter and setter.
 */
package adapter;

/**
 * GridView适配器所用的实体类相关内容
 *
 */
public class GridBzxxBean {

	private String mZfmc;

	public String getmZfmc() {
		return mZfmc;
	}

	public void setmZfmc(String mzfmc) {
		this.mZfmc = mzfmc;
	}

}
