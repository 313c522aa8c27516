// Stand-in back office, orders and kitchen: the lines each table ordered, returns, chases and fired items; printer tickets go to the log.
package backoffice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stores the ordered lines of every table in one list, giving each line a running id and each
 * accepted order a six-digit number. An order is parsed in full before any ids are given, so a bad
 * record adds no lines and uses no numbers. A line is live while its quantity exceeds its returned
 * quantity, and its amount and discount scale with the unreturned share: with quantity 3, amount
 * 30 and 1 returned, it counts 20. A set component points to its set's id through parent, and
 * returning part of a set returns the same share of each component. Listing, chasing and firing
 * read only live lines, while drop and move act on all of a table's lines.
 */
final class Kitchen {
    static final String WAIT = "等叫", NOW = "即起";

    /** One ordered line, as Cart_Activity sent it, with the server's own id and the quantity returned. */
    static final class Line {
        int id, parent;
        String order, time, ctbh, splb, spbh, spmc, spdw, gift, bz, zhsp, tcnr, tcbh, tcmc, cpzt;
        double qty, price, ratio, amt, disc, ret;
        final List<String> reasons = new ArrayList<>();

        double net() { return qty - ret; }
        double netAmt() { return qty == 0 ? 0 : BackOffice.round2(amt * net() / qty); }
        double netDisc() { return qty == 0 ? 0 : BackOffice.round2(disc * net() / qty); }
        boolean component() { return tcnr.equals("T"); }

        /** CXF/MDCXF: ctbh^spbh^spmc^spdw^spdj^xfsl^dzbl^xfje^yhje^zhsp^tcnr^tcbh^tcmc^dcid^tcdcid */
        String bill() {
            return String.join("^", ctbh, spbh, spmc, spdw, BackOffice.n(price), BackOffice.n(net()), BackOffice.n(ratio),
                    BackOffice.n(netAmt()), BackOffice.n(netDisc()), zhsp, tcnr, tcbh, tcmc, "" + id, "" + parent);
        }

        /** gettdsp: spbh^spmc^splb^spdw^xfsl^spdj^dzbl^xfje^tdsl^bzxx^dcid; xfje is what is still returnable */
        String returnable() {
            return String.join("^", spbh, spmc, splb, spdw, BackOffice.n(qty), BackOffice.n(price), BackOffice.n(ratio),
                    BackOffice.n(netAmt()), BackOffice.n(ret), bz, "" + id);
        }

        /** getcdsp/getqdsp: spbh^spmc^splb^spdw^xfsl^spdj^dzbl^xfje^time^dcid^tcnr^tcmc (never an empty last field) */
        String kitchen() {
            return String.join("^", spbh, spmc, splb, spdw, BackOffice.n(net()), BackOffice.n(price), BackOffice.n(ratio),
                    BackOffice.n(netAmt()), time, "" + id, tcnr, tcmc.isEmpty() ? " " : tcmc);
        }

        String ticket() {
            return (component() ? "    " : "  ") + spmc + " x" + BackOffice.n(net()) + spdw
                    + (gift.isEmpty() ? "" : " [" + gift + "]") + (cpzt.equals(WAIT) ? " [等叫]" : "")
                    + (bz.isEmpty() ? "" : " (" + bz + ")");
        }
    }

    private final BackOffice bo;
    final List<Line> lines = new ArrayList<>();
    private int nextId = 1, nextOrder = 1;

    Kitchen(BackOffice bo) { this.bo = bo; }

    List<Line> of(String ctbh) {
        return lines.stream().filter(l -> l.ctbh.equals(ctbh)).collect(Collectors.toList());
    }

    List<Line> live(String ctbh) {
        return of(ctbh).stream().filter(l -> l.net() > 1e-9).collect(Collectors.toList());
    }

    boolean consumed(String ctbh) { return !live(ctbh).isEmpty(); }

    void drop(String ctbh) { lines.removeIf(l -> l.ctbh.equals(ctbh)); }

    void move(String from, String to) { for (Line l : of(from)) l.ctbh = to; }

    private static String ticket(String head, List<Line> ls) {
        return head + ls.stream().map(l -> "\n" + l.ticket()).collect(Collectors.joining());
    }

    /** Refusal shared by the kitchen screens: 5 unknown table, 6 not opened (BkcdActivity / BkqdActivity codes). */
    private Floor.Table table(String ctbh) { return bo.floor.tables.get(ctbh); }

    // 0|order|dev|madid|pass|czy|ctbh|ctmc|guests|{rec|rec...}|end|0, rec = 19 '^' fields from Cart_Activity.getxfqd
    String order(String[] f, String brace, BackOffice.Operator op) {
        Floor.Table t = table(f[6]);
        if (t == null) return BackOffice.err("order", "6");
        if (!t.busy()) return BackOffice.err("order", "7");
        if (t.yj) return BackOffice.err("order", "4");
        if (t.lock) return BackOffice.err("order", "5");
        if (brace == null || brace.isEmpty()) return BackOffice.err("order", "99");
        String no = String.format("%06d", nextOrder);
        String time = BackOffice.now("MM-dd HH:mm");
        List<Line> got = new ArrayList<>();
        Map<String, Line> byDc = new HashMap<>();
        Map<Line, String> setDc = new HashMap<>();
        for (String rec : brace.split("\\|")) {
            String[] r = rec.split("\\^", -1);
            if (r.length < 19) return BackOffice.err("order", "99");
            Line l = new Line();
            l.order = no; l.time = time; l.ctbh = t.bh; l.splb = r[1]; l.spbh = r[2]; l.spmc = r[3]; l.spdw = r[4];
            l.qty = Double.parseDouble(r[5]); l.price = Double.parseDouble(r[6]); l.ratio = Double.parseDouble(r[7]);
            l.amt = Double.parseDouble(r[8]); l.disc = Double.parseDouble(r[9]);
            l.gift = r[10].trim(); l.bz = r[11].trim(); l.zhsp = r[12]; l.tcnr = r[13].equals("T") ? "T" : "F";
            l.tcbh = r[14]; l.tcmc = r[15]; l.cpzt = r[18].equals(WAIT) ? WAIT : NOW;
            if (l.qty <= 0 || l.spbh.isEmpty()) return BackOffice.err("order", "99");
            byDc.put(BackOffice.n(Double.parseDouble(r[16])), l);
            if (l.component()) setDc.put(l, BackOffice.n(Double.parseDouble(r[17])));
            got.add(l);
        }
        for (Line l : got) l.id = nextId++;
        for (Line l : got) {
            Line set = l.component() ? byDc.get(setDc.get(l)) : null;
            l.parent = set == null ? 0 : set.id;
        }
        nextOrder++;
        lines.addAll(got);
        bo.note(ticket("厨房单 #" + no + " 台" + t.bh + "(" + t.mc + ") " + t.rs + "人 操作员" + op.no, got));
        return BackOffice.ok("order", no);
    }

    // 0|gettdsp|...|ctbh|0, 0|getcdsp|...|ctbh|0, 0|getqdsp|...|ctbh|0 -> T|cmd|ctbh|{rec|rec}|
    String list(String cmd, String ctbh) {
        Floor.Table t = table(ctbh);
        boolean td = cmd.equals("gettdsp");
        if (t == null) return BackOffice.err(cmd, td ? "6" : "5");
        if (!t.busy()) return BackOffice.err(cmd, td ? "7" : "6");
        List<String> recs = new ArrayList<>();
        for (Line l : live(ctbh)) {
            if (td && !l.component()) recs.add(l.returnable());
            if (cmd.equals("getcdsp")) recs.add(l.kitchen());
            if (cmd.equals("getqdsp") && l.cpzt.equals(WAIT)) recs.add(l.kitchen());
        }
        return BackOffice.ok(cmd, t.bh, "{" + String.join("|", recs) + "}", "");
    }

    // 0|TD|...|ctbh|ctmc|guests|{ctbh^splb^spbh^spmc^spdw^qty^spdj^dzbl^xfje^退单^reason^dcid^即起}|end|0
    String giveBack(String[] f, String brace, BackOffice.Operator op) {
        Floor.Table t = table(f[6]);
        if (t == null) return BackOffice.err("TD", "6");
        if (!t.busy()) return BackOffice.err("TD", "7");
        if (t.yj) return BackOffice.err("TD", "4");
        if (t.lock) return BackOffice.err("TD", "5");
        String[] r = brace == null ? new String[0] : brace.split("\\^", -1);
        if (r.length < 12) return BackOffice.err("TD", "99");
        double q = Double.parseDouble(r[5]);
        String reason = r[10].trim();
        Line l = of(t.bh).stream().filter(x -> ("" + x.id).equals(r[11].trim()) && x.spbh.equals(r[2])).findFirst().orElse(null);
        if (l == null || l.component() || q <= 0 || q > l.net() + 1e-9 || reason.isEmpty()) return BackOffice.err("TD", "99");
        for (Line c : lines) if (c.parent == l.id) c.ret += q * c.qty / l.qty;
        l.ret += q;
        l.reasons.add(BackOffice.n(q) + ":" + reason);
        bo.note("退菜单 台" + t.bh + " " + l.spmc + " x" + BackOffice.n(q) + l.spdw + " 金额" + BackOffice.money(Double.parseDouble(r[8]))
                + " 原因:" + reason + " 操作员" + op.no);
        return BackOffice.ok("TD", "" + l.id);
    }

    // 0|DPCD|...|ctbh|ctmc|spbh|dcid|0 ; 0|CZD|...|ctbh|ctmc|0
    String chase(String[] f, boolean whole, BackOffice.Operator op) {
        String cmd = whole ? "CZD" : "DPCD";
        Floor.Table t = table(f[6]);
        if (t == null) return BackOffice.err(cmd, "5");
        if (!t.busy()) return BackOffice.err(cmd, "6");
        List<Line> ls = live(t.bh);
        if (ls.isEmpty()) return BackOffice.err(cmd, "11");
        if (!whole) {
            ls = ls.stream().filter(l -> l.spbh.equals(f[8]) && ("" + l.id).equals(f[9])).collect(Collectors.toList());
            if (ls.isEmpty()) return BackOffice.err(cmd, "7");
        }
        bo.note(ticket((whole ? "催整单" : "催菜单") + " 台" + t.bh + "(" + t.mc + ") 操作员" + op.no, ls));
        return BackOffice.ok(cmd, t.bh);
    }

    // 0|QD|...|ctbh|ctmc|0: every held (等叫) line of the table is fired
    String fire(String[] f, BackOffice.Operator op) {
        Floor.Table t = table(f[6]);
        if (t == null) return BackOffice.err("QD", "5");
        if (!t.busy()) return BackOffice.err("QD", "6");
        List<Line> held = live(t.bh).stream().filter(l -> l.cpzt.equals(WAIT)).collect(Collectors.toList());
        if (held.isEmpty()) return BackOffice.err("QD", "11");
        for (Line l : held) l.cpzt = NOW;
        bo.note(ticket("起菜单 台" + t.bh + "(" + t.mc + ") 操作员" + op.no, held));
        return BackOffice.ok("QD", t.bh);
    }

    String show(String ctbh) {
        StringBuilder sb = new StringBuilder("id 单号 时间 编号 商品 数量 已退 单价 折扣 金额 优惠 赠送 状态 套餐内 备注\n");
        for (Line l : of(ctbh)) {
            sb.append(String.join(" ", "" + l.id, l.order, l.time, l.spbh, l.spmc, BackOffice.n(l.qty), BackOffice.n(l.ret),
                    BackOffice.n(l.price), BackOffice.n(l.ratio), BackOffice.money(l.amt), BackOffice.money(l.disc),
                    l.gift.isEmpty() ? "-" : l.gift, l.cpzt, l.component() ? "T(" + l.parent + ")" : "F",
                    l.bz + (l.reasons.isEmpty() ? "" : " 退:" + l.reasons))).append('\n');
        }
        return sb.toString().stripTrailing();
    }
}
