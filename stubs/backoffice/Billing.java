// Stand-in back office, billing: members, bills computed from the held lines, CXF, CHY, MDCXF, DYJ (pre-bill) and MD (checkout).
package backoffice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Holds members keyed by card number and a list of settled bill records, and answers the billing
 * requests from the live lines of a table group. summary adds up the net amounts and discounts of
 * every line in the group, plus each table's deposit, into six numbers; payable is receivable
 * minus deposit, never below zero. bill renders that summary, and prebill marks every table of the
 * group as pre-billed and logs a ticket. settle checks the payment method, lowers a stored-card
 * balance, and raises the member's spend and points. It then records a bill numbered from the
 * count of earlier bills, drops each table's lines and frees the table.
 */
final class Billing {
    static final String GUEST = "普通宾客";

    /** no|name|phone|card type|member type|points|total spend|card balance|card password|status */
    static final class Member {
        final String no, name, phone, card, type, pwd, status;
        double points, spend, balance;

        Member(String[] r) {
            no = r[0]; name = r[1]; phone = r[2]; card = r[3]; type = r[4];
            points = Double.parseDouble(r[5]); spend = Double.parseDouble(r[6]); balance = Double.parseDouble(r[7]);
            pwd = r.length > 8 ? r[8] : ""; status = r.length > 9 ? r[9] : "正常";
        }

        String rec() {
            return String.join("^", no, name, phone, card, type, BackOffice.n(points), BackOffice.n(spend), BackOffice.n(balance));
        }
    }

    private final BackOffice bo;
    final Map<String, Member> members = new LinkedHashMap<>();
    final List<String> bills = new ArrayList<>();

    Billing(BackOffice bo, List<String[]> hy) {
        this.bo = bo;
        for (String[] r : hy) members.put(r[0], new Member(r));
    }

    /** An active member by card number or phone, else null. */
    Member find(String key) {
        for (Member m : members.values()) {
            if ((m.no.equals(key) || m.phone.equals(key)) && !m.status.equals("停用")) return m;
        }
        return null;
    }

    private List<Kitchen.Line> lines(Floor.Table main) {
        List<Kitchen.Line> ls = new ArrayList<>();
        for (Floor.Table t : bo.floor.group(main)) ls.addAll(bo.kitchen.live(t.bh));
        ls.sort((a, b) -> a.id - b.id);
        return ls;
    }

    /** gross, discount, receivable, received (no rounding off here, so = receivable), deposit, payable. */
    double[] summary(Floor.Table main) {
        double gross = 0, disc = 0, dep = 0;
        for (Kitchen.Line l : lines(main)) {
            gross += l.netAmt() + l.netDisc();
            disc += l.netDisc();
        }
        for (Floor.Table t : bo.floor.group(main)) dep += t.deposit;
        double recv = BackOffice.round2(gross - disc);
        return new double[]{BackOffice.round2(gross), BackOffice.round2(disc), recv, recv, dep, Math.max(0, BackOffice.round2(recv - dep))};
    }

    private static String money(double[] s) {
        List<String> l = new ArrayList<>();
        for (double d : s) l.add(BackOffice.money(d));
        return String.join("^", l);
    }

    // CXF: 0|CXF|...|ctbh|ctmc|guests|brct|普通宾客|end|0 ; MDCXF: 0|MDCXF|...|ctbh|ctmc|guests|member|end|0
    // -> T|cmd|main|member|summary|{rec|rec}|  (BkmdActivity reads the summary as field 4 of the whole reply)
    String bill(String cmd, String ctbh, boolean checkout) {
        Floor.Table t = bo.floor.tables.get(ctbh);
        if (t == null) return BackOffice.err(cmd, "5");
        Floor.Table main = bo.floor.mainOf(t);
        if (checkout && main.lock) return BackOffice.err(cmd, "6");
        if (checkout && !main.busy()) return BackOffice.err(cmd, "7");
        String recs = lines(main).stream().map(Kitchen.Line::bill).collect(Collectors.joining("|"));
        return BackOffice.ok(cmd, main.bh, main.member.isEmpty() ? GUEST : main.member, money(summary(main)), "{" + recs + "}", "");
    }

    // 0|CHY|...|card number or phone|end|0 -> T|CHY|{no^name^phone^card^type^points^spend^balance}|
    String lookup(String key) {
        Member m = find(key.trim());
        return m == null ? BackOffice.err("CHY", "4") : BackOffice.ok("CHY", "{" + m.rec() + "}", "");
    }

    /** For DYJ and MD: 21 no such member, 22 the card has a password, which a handheld can't take. */
    private String memberRefusal(String key) {
        if (key.isEmpty() || key.equals(GUEST)) return null;
        Member m = find(key);
        return m == null ? "21" : m.pwd.isEmpty() ? null : "22";
    }

    private String ticket(String head, Floor.Table main, double[] s) {
        StringBuilder sb = new StringBuilder(head);
        for (Kitchen.Line l : lines(main)) sb.append('\n').append(l.ticket()).append("  ").append(BackOffice.money(l.netAmt()));
        return sb.append("\n  总额 ").append(BackOffice.money(s[0])).append(" 优惠 ").append(BackOffice.money(s[1]))
                .append(" 应收 ").append(BackOffice.money(s[2])).append(" 押金 ").append(BackOffice.money(s[4]))
                .append(" 应付 ").append(BackOffice.money(s[5])).toString();
    }

    private static String tables(List<Floor.Table> g) {
        return g.stream().map(t -> t.bh).collect(Collectors.joining(","));
    }

    // 0|DYJ|...|ctbh|ctmc|member|现金|end|0
    String prebill(String[] f, BackOffice.Operator op) {
        Floor.Table t = bo.floor.tables.get(f[6]);
        if (t == null) return BackOffice.err("DYJ", "7");
        Floor.Table main = bo.floor.mainOf(t);
        if (main.lock || main.yj) return BackOffice.err("DYJ", "8");
        if (!main.busy()) return BackOffice.err("DYJ", "9");
        String mr = memberRefusal(f[8]);
        if (mr != null) return BackOffice.err("DYJ", mr);
        Member m = f[8].equals(GUEST) ? null : find(f[8]);
        main.member = m == null ? "" : m.no;
        List<Floor.Table> g = bo.floor.group(main);
        for (Floor.Table x : g) x.yj = true;
        double[] s = summary(main);
        bo.note(ticket("预结单 台" + tables(g) + " " + (m == null ? GUEST : "会员" + m.no + " " + m.name) + " 操作员" + op.no, main, s));
        return BackOffice.ok("DYJ", main.bh, BackOffice.money(s[5]));
    }

    // 0|MD|...|ctbh|ctmc|member|现金/存储卡/扫码|scanned code|end|0 -> T|MD|bill number|amount
    String settle(String[] f, BackOffice.Operator op) {
        Floor.Table t = bo.floor.tables.get(f[6]);
        if (t == null) return BackOffice.err("MD", "7");
        Floor.Table main = bo.floor.mainOf(t);
        if (main.lock) return BackOffice.err("MD", "8");
        if (!main.busy()) return BackOffice.err("MD", "9");
        String mr = memberRefusal(f[8]);
        if (mr != null) return BackOffice.err("MD", mr);
        Member m = f[8].equals(GUEST) ? null : find(f[8]);
        double[] s = summary(main);
        double pay = s[5];
        switch (f[9]) {
            case "现金": break;
            case "存储卡":
                if (m == null) return BackOffice.err("MD", "21");
                if (m.balance + 1e-9 < pay) return BackOffice.err("MD", "12");
                break;
            case "扫码":
                if (!PayService.collect(f[10], pay)) return BackOffice.err("MD", "11");
                break;
            default: return BackOffice.err("MD", "99");
        }
        if (m != null) {
            if (f[9].equals("存储卡")) m.balance = BackOffice.round2(m.balance - pay);
            m.spend = BackOffice.round2(m.spend + pay);
            m.points += Math.floor(pay);
        }
        String no = String.format("B%05d", bills.size() + 1);
        List<Floor.Table> g = bo.floor.group(main);
        bo.note(ticket("结账单 #" + no + " 台" + tables(g) + " " + f[9] + " " + (m == null ? GUEST : "会员" + m.no + " " + m.name)
                + " 操作员" + op.no, main, s));
        bills.add(String.join(" ", no, BackOffice.now("MM-dd HH:mm"), tables(g), f[9], BackOffice.money(pay), m == null ? GUEST : m.no));
        for (Floor.Table x : g) {
            bo.kitchen.drop(x.bh);
            x.free(Floor.FREE);
        }
        return BackOffice.ok("MD", no, BackOffice.money(pay));
    }

    String showMembers() {
        StringBuilder sb = new StringBuilder("卡号 姓名 电话 卡类型 会员类型 积分 累计消费 余额 密码 状态\n");
        for (Member m : members.values()) {
            sb.append(String.join(" ", m.no, m.name, m.phone, m.card, m.type, BackOffice.n(m.points), BackOffice.money(m.spend),
                    BackOffice.money(m.balance), m.pwd.isEmpty() ? "-" : "有", m.status)).append('\n');
        }
        return sb.toString().stripTrailing();
    }

    String showBills() {
        return bills.isEmpty() ? "no bills" : String.join("\n", bills);
    }
}
