/*
 * Holds one table entry with its number, name, the number of diners and a minimum amount. Strings
 * start empty and the amount at 0, so an unset entry is displayed without any "null" text.
 */
package adapter;

public class WfszdBean {
    //套餐编号
    private String mCtbh = "";
    //套餐名称
    private String mCtmc = "";
    //用餐人数
    private String mBkrs = "";
    //最低金额
    private double mZdje = 0;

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

    public double getmZdje() {
        return mZdje;
    }

    public void setmZdje(double mZdje) {
        this.mZdje = mZdje;
    }
}
