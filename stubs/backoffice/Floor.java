// Stand-in back office, tables: state of every table, ctb.txt written from it, and KT, CT, HT, BT, CBT.
package backoffice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each table's state in a map keyed by table number in load order, and writes it out as
 * semicolon-separated records between a header and "end". A merge is recorded only in ztbh: the
 * main table's ztbh is its own number, and each table merged into it names that main, so mainOf
 * and group rebuild a group from the map on every call. open, clear, move, merge and split each
 * return the code of the first check that fails, in a fixed order, before any state changes. Only
 * then do they log a note and reply with a table number. admin sets the lock and the deposit that
 * these checks and billing read.
 */
final class Floor {
    static final String FREE = "可用", BUSY = "占用", BOOKED = "预订", DIRTY = "脏台", OFF = "停用";

    static final class Table {
        final String bh, mc, qy;
        final int zw;
        String zt, ztbh, note = "", member = "";
        int rs;
        boolean yj, lock;
        double deposit;

        Table(String[] r) {
            bh = r[0]; mc = r[1]; qy = r[2]; zt = r[3]; yj = r[4].equals("T");
            zw = Integer.parseInt(r[5]); rs = Integer.parseInt(r[6]); ztbh = r[9];
        }

        boolean merged() { return !ztbh.isEmpty(); }
        boolean main() { return bh.equals(ztbh); }
        boolean busy() { return zt.equals(BUSY); }

        /** ct_bh|ct_mc|ct_qy|ct_zt|yj_sd|ct_zw|bk_rs|hb_zt|sf_zt|zt_bh; an empty zt_bh is a space, which the app trims. */
        String rec() {
            return String.join("|", bh, mc, qy, zt, yj ? "T" : "F", "" + zw, "" + rs, merged() ? "T" : "F",
                    main() ? "T" : "F", merged() ? ztbh : " ");
        }

        void free(String state) {
            zt = state; rs = 0; ztbh = ""; note = ""; member = ""; yj = false; deposit = 0;
        }
    }

    private final BackOffice bo;
    final Map<String, Table> tables = new LinkedHashMap<>();

    Floor(BackOffice bo, List<String[]> ctb) {
        this.bo = bo;
        for (String[] r : ctb) tables.put(r[0], new Table(r));
    }

    String ctbFile() {
        StringBuilder sb = new StringBuilder("ct_bh|ct_mc|ct_qy|ct_zt|yj_sd|ct_zw|bk_rs|hb_zt|sf_zt|zt_bh;");
        for (Table t : tables.values()) sb.append(t.rec()).append(';');
        return sb.append("end;").toString();
    }

    /** The main table of t's group (t itself when not merged). */
    Table mainOf(Table t) {
        return t.merged() && !t.main() && tables.containsKey(t.ztbh) ? tables.get(t.ztbh) : t;
    }

    /** The main table and the tables merged into it. */
    List<Table> group(Table main) {
        List<Table> g = new ArrayList<>();
        g.add(main);
        if (main.main()) {
            for (Table t : tables.values()) if (t != main && t.ztbh.equals(main.bh)) g.add(t);
        }
        return g;
    }

    // 0|KT|dev|madid|pass|czy|ctbh|guests|note|0
    String open(String[] f, BackOffice.Operator op) {
        Table t = tables.get(f[6]);
        if (t == null) return BackOffice.err("KT", "5");
        if (t.busy() || t.zt.equals(OFF)) return BackOffice.err("KT", "6");
        int guests = Integer.parseInt(f[7]);
        if (guests < 1) return BackOffice.err("KT", "99");
        t.zt = BUSY; t.rs = guests; t.note = f[8]; t.yj = false; t.ztbh = "";
        bo.note("开台 " + t.bh + "(" + t.mc + ") " + guests + "人 " + t.note + " 操作员" + op.no);
        return BackOffice.ok("KT", t.bh);
    }

    // 0|CT|dev|madid|pass|czy|ctbh|0
    String clear(String[] f, BackOffice.Operator op) {
        Table t = tables.get(f[6]);
        if (t == null) return BackOffice.err("CT", "5");
        if (t.lock || t.yj) return BackOffice.err("CT", "6");
        if (t.merged()) return BackOffice.err("CT", "7");
        if (t.deposit > 0) return BackOffice.err("CT", "8");
        if (!t.busy()) return BackOffice.err("CT", "9");
        if (bo.kitchen.consumed(t.bh)) return BackOffice.err("CT", "10");
        bo.kitchen.drop(t.bh);
        t.free(FREE);
        bo.note("撤台 " + t.bh + " 操作员" + op.no);
        return BackOffice.ok("CT", t.bh);
    }

    // 0|HT|dev|madid|pass|czy|old|oldName|guests|new|end|0 -> T|HT|new|state of the old table
    String move(String[] f, BackOffice.Operator op) {
        Table o = tables.get(f[6]), n = tables.get(f[9]);
        if (f[6].equals(f[9])) return BackOffice.err("HT", "5");
        if (n == null) return BackOffice.err("HT", "6");
        if (n.lock || n.yj) return BackOffice.err("HT", "7");
        if (!n.zt.equals(FREE) && !n.zt.equals(BOOKED)) return BackOffice.err("HT", "8");
        if (o == null) return BackOffice.err("HT", "9");
        if (o.lock || o.yj) return BackOffice.err("HT", "10");
        if (o.merged()) return BackOffice.err("HT", "11");
        if (!o.busy()) return BackOffice.err("HT", "12");
        n.zt = BUSY; n.rs = o.rs; n.note = o.note; n.member = o.member; n.deposit = o.deposit; n.ztbh = "";
        bo.kitchen.move(o.bh, n.bh);
        o.free(DIRTY);
        bo.note("换台 " + o.bh + " -> " + n.bh + " 操作员" + op.no);
        return BackOffice.ok("HT", n.bh, DIRTY);
    }

    private static List<String> list(String brace) {
        List<String> l = new ArrayList<>();
        if (brace != null) for (String s : brace.split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
        return l;
    }

    // 0|BT|dev|madid|pass|czy|main|mainName|guests|{a,b}|end|0
    String merge(String[] f, String brace, BackOffice.Operator op) {
        List<String> l = list(brace);
        if (f[6].isEmpty()) return BackOffice.err("BT", "5");
        if (l.isEmpty()) return BackOffice.err("BT", "6");
        for (String s : l) if (!tables.containsKey(s)) return BackOffice.err("BT", "7");
        for (String s : l) if (tables.get(s).lock || tables.get(s).yj) return BackOffice.err("BT", "8");
        for (String s : l) if (tables.get(s).merged() || s.equals(f[6])) return BackOffice.err("BT", "9");
        for (String s : l) if (!tables.get(s).busy()) return BackOffice.err("BT", "10");
        Table m = tables.get(f[6]);
        if (m == null) return BackOffice.err("BT", "11");
        if (m.lock || m.yj) return BackOffice.err("BT", "12");
        if (m.merged() && !m.main()) return BackOffice.err("BT", "13");
        if (!m.busy()) return BackOffice.err("BT", "14");
        m.ztbh = m.bh;
        for (String s : l) tables.get(s).ztbh = m.bh;
        bo.note("并台 " + l + " -> 主台" + m.bh + " 操作员" + op.no);
        return BackOffice.ok("BT", m.bh);
    }

    // 0|CBT|dev|madid|pass|czy|main|mainName|0|{a,b}|end|0
    String split(String[] f, String brace, BackOffice.Operator op) {
        List<String> l = list(brace);
        Table m = tables.get(f[6]);
        if (m == null || !m.main()) return BackOffice.err("CBT", "5");
        if (l.isEmpty()) return BackOffice.err("CBT", "6");
        for (String s : l) {
            Table t = tables.get(s);
            if (t == null || t == m || !t.ztbh.equals(m.bh)) return BackOffice.err("CBT", "6");
        }
        for (String s : l) tables.get(s).ztbh = "";
        if (group(m).size() == 1) m.ztbh = "";
        bo.note("撤并台 " + l + " 离开主台" + m.bh + " 操作员" + op.no);
        return BackOffice.ok("CBT", m.bh);
    }

    String show() {
        StringBuilder sb = new StringBuilder("台号 名称 区域 状态 人数 预结 主台 锁定 押金\n");
        for (Table t : tables.values()) {
            sb.append(String.join(" ", t.bh, t.mc, t.qy, t.zt, "" + t.rs, t.yj ? "T" : "F",
                    t.merged() ? t.ztbh : "-", t.lock ? "T" : "F", BackOffice.money(t.deposit))).append('\n');
        }
        return sb.toString().stripTrailing();
    }

    String admin(String[] w) {
        Table t = w.length > 1 ? tables.get(w[1]) : null;
        if (t == null) return "no such table";
        switch (w[0]) {
            case "lock": t.lock = true; return "locked " + t.bh;
            case "unlock": t.lock = false; return "unlocked " + t.bh;
            default:
                if (w.length < 3) return "usage: deposit TABLE AMOUNT";
                t.deposit = BackOffice.round2(Double.parseDouble(w[2]));
                bo.note("押金 " + t.bh + " " + BackOffice.money(t.deposit));
                return "deposit " + t.bh + " " + BackOffice.money(t.deposit);
        }
    }
}
