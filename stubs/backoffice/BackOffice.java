// Stand-in for the restaurant's back-office server (the real one can't be had): TCP, gb2312 lines, '|' fields, one request per connection, plus file transfers; devices, login, files, console.
package backoffice;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry point: {@code java -cp OUT backoffice.BackOffice [port=6688] [dataDir=stubs/data] [bind=127.0.0.1]}.
 * Administrator commands are read from standard input (type "help").
 */
public final class BackOffice {
    static final Charset GB = Charset.forName("GB2312");
    static final List<String> FILES = List.of("qyb.txt", "ctb.txt", "splb.txt", "spb.txt", "tccf.txt",
            "zflx.txt", "tyzf.txt", "spzf.txt", "zcbz.txt", "tcly.txt", "cptp.txt");
    /** Code for "operator not registered" and "forbidden on handhelds", per command, as each screen maps them. */
    static final Map<String, String> OP_UNKNOWN = Map.of("KT", "4", "CT", "4");
    static final Map<String, String> FORBIDDEN = Map.of("KT", "3", "CT", "3", "HT", "4", "BT", "4", "CBT", "4",
            "TD", "8", "DYJ", "5", "MD", "5");

    static final class Device {
        final String no, code, pass;
        boolean approved;
        Device(String no, String code, String pass) { this.no = no; this.code = code; this.pass = pass; }
    }

    /** Operator: number, name, password, gifts forbidden on handhelds (T/F), commands forbidden on handhelds. */
    static final class Operator {
        final String no, name, pass, noGift;
        final Set<String> forbidden;
        Operator(String[] r) {
            no = r[0]; name = r[1]; pass = r[2]; noGift = r[3];
            forbidden = Set.of(r.length > 4 && !r[4].isEmpty() ? r[4].split(",") : new String[0]);
        }
    }

    final Path dir;
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Operator> operators = new LinkedHashMap<>();
    final Set<String> pictures = new LinkedHashSet<>();
    final List<String> log = new ArrayList<>();
    final Floor floor;
    final Kitchen kitchen;
    final Billing billing;
    volatile boolean verbose;
    private final ServerSocket server;

    private BackOffice(ServerSocket server, Path dir) throws IOException {
        this.server = server;
        this.dir = dir;
        for (String[] r : lines(dir.resolve("czy.txt"))) operators.put(r[0], new Operator(r));
        for (String[] r : records(dir.resolve("cptp.txt"))) pictures.add(r[0]);
        floor = new Floor(this, records(dir.resolve("ctb.txt")));
        kitchen = new Kitchen(this);
        billing = new Billing(this, lines(dir.resolve("hy.txt")));
    }

    /** Starts a server with fresh state read from dataDir, listening on 127.0.0.1:port (0 picks a free port). */
    public static BackOffice start(int port, Path dataDir) throws IOException {
        return start(port, dataDir, InetAddress.getLoopbackAddress());
    }

    static BackOffice start(int port, Path dataDir, InetAddress bind) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(bind, port));
        BackOffice bo;
        try {
            bo = new BackOffice(ss, dataDir);
        } catch (IOException | RuntimeException e) {
            ss.close();
            throw e;
        }
        Thread t = new Thread(bo::acceptLoop, "backoffice-accept");
        t.setDaemon(true);
        t.start();
        return bo;
    }

    public int port() { return server.getLocalPort(); }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
    }

    public synchronized List<String> log() { return new ArrayList<>(log); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 6688;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        InetAddress bind = InetAddress.getByName(args.length > 2 ? args[2] : "127.0.0.1");
        System.setOut(new java.io.PrintStream(new java.io.FileOutputStream(java.io.FileDescriptor.out), true, StandardCharsets.UTF_8));
        BackOffice bo = start(port, data, bind);
        bo.verbose = true;
        System.out.println("back office listening on " + bind.getHostAddress() + ":" + bo.port() + ", data " + data + "; type help");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit") || line.trim().equals("exit")) {
                bo.stop();
                return;
            }
            String out = bo.console(line);
            if (!out.isEmpty()) System.out.println(out);
        }
        System.out.println("standard input closed; serving until stopped");
        try { Thread.currentThread().join(); } catch (InterruptedException ignored) { }
    }

    // ---- connections ----

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "backoffice-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) say("accept failed: " + e);
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            s.setSoTimeout(120_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), GB));
            OutputStream out = s.getOutputStream();
            String line = in.readLine();
            if (line == null) return;
            String reply;
            synchronized (this) { reply = handle(line); }
            if (verbose) System.out.println("<< " + line + "\n>> " + reply);
            send(out, reply);
            if (reply.startsWith("T|getctb|") || reply.startsWith("T|update|")) transfer(in, out, reply.startsWith("T|getctb|"));
        } catch (IOException e) {
            if (verbose) System.out.println("connection: " + e);
        }
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write((line + "\n").getBytes(GB));
        out.flush();
    }

    /**
     * "1|max|NAME|kind|0" is answered "T|n" and "1|ok|NAME|kind|0" with the file's bytes. The app's receive
     * loops stop only once they hold more than n bytes (or at end of stream), and several files share one
     * connection in an update, so n is the file's length less one: each loop ends on the file's last byte.
     * A ctb.txt refresh (single) ends the connection after its one file.
     */
    private void transfer(BufferedReader in, OutputStream out, boolean single) throws IOException {
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.split("\\|", -1);
            if (f.length < 3 || !f[0].equals("1")) return;
            byte[] data = file(f[2]);
            if (f[1].equals("max")) {
                send(out, data == null || data.length == 0 ? "F|max|" + f[2] + "|0" : "T|" + (data.length - 1));
            } else if (f[1].equals("ok") && data != null) {
                out.write(data);
                out.flush();
                if (single) return;
            } else {
                return;
            }
        }
    }

    private byte[] file(String name) throws IOException {
        if (name.equals("ctb.txt")) {
            synchronized (this) { return floor.ctbFile().getBytes(StandardCharsets.UTF_8); }
        }
        if (FILES.contains(name)) return Files.readAllBytes(dir.resolve(name));
        if (pictures.contains(name) && Files.isRegularFile(dir.resolve("img").resolve(name))) {
            return Files.readAllBytes(dir.resolve("img").resolve(name));
        }
        return null;
    }

    // ---- requests ----

    static String ok(String cmd, String... more) {
        return "T|" + cmd + "|" + String.join("|", more);
    }

    static String err(String cmd, String code) {
        return "F|" + cmd + "|" + code;
    }

    /** Answers one request line. A braced list ("{...}") is cut out first and left as field "#". */
    String handle(String line) {
        String brace = null;
        int a = line.indexOf('{'), b = line.lastIndexOf('}');
        if (a >= 0 && b > a) {
            brace = line.substring(a + 1, b);
            line = line.substring(0, a) + "#" + line.substring(b + 1);
        }
        String[] f = line.split("\\|", -1);
        if (f.length < 2 || !f[0].equals("0")) return err(f.length > 1 ? f[1] : "?", "99");
        String cmd = f[1];
        try {
            if (cmd.equals("test")) return test(f);
            if (f.length < 6) return err(cmd, "99");
            String dev = device(f);
            if (dev != null) return err(cmd, dev);
            switch (cmd) {
                case "login": return login(f);
                case "getctb": case "update": return ok(cmd, "");
                default:
            }
            Operator op = operators.get(f[5]);
            if (op == null) return err(cmd, OP_UNKNOWN.getOrDefault(cmd, "3"));
            if (op.forbidden.contains(cmd) && FORBIDDEN.containsKey(cmd)) return err(cmd, FORBIDDEN.get(cmd));
            switch (cmd) {
                case "KT": return floor.open(f, op);
                case "CT": return floor.clear(f, op);
                case "HT": return floor.move(f, op);
                case "BT": return floor.merge(f, brace, op);
                case "CBT": return floor.split(f, brace, op);
                case "order": return kitchen.order(f, brace, op);
                case "CXF": return billing.bill(cmd, f[6], false);
                case "gettdsp": case "getcdsp": case "getqdsp": return kitchen.list(cmd, f[6]);
                case "TD": return kitchen.giveBack(f, brace, op);
                case "DPCD": return kitchen.chase(f, false, op);
                case "CZD": return kitchen.chase(f, true, op);
                case "QD": return kitchen.fire(f, op);
                case "CHY": return billing.lookup(f[6]);
                case "MDCXF": return billing.bill(cmd, f[6], true);
                case "DYJ": return billing.prebill(f, op);
                case "MD": return billing.settle(f, op);
                default: return err(cmd, "99");
            }
        } catch (RuntimeException e) {
            return err(cmd, "99");
        }
    }

    private String test(String[] f) {
        if (f.length < 5 || f[2].isEmpty()) return err("test", "99");
        Device d = devices.get(f[2]);
        if (d == null || !d.code.equals(f[3]) || !d.pass.equals(f[4])) {
            devices.put(f[2], new Device(f[2], f[3], f[4]));
            note("设备登记 " + f[2] + " (" + f[3] + ") 等待授权");
        }
        return ok("test", devices.get(f[2]).approved ? "approved" : "waiting");
    }

    /** null for an approved device; "1" when no device has this number, code and password; "2" while waiting. */
    private String device(String[] f) {
        Device d = devices.get(f[2]);
        if (d == null || !d.code.equals(f[3]) || !d.pass.equals(f[4])) return "1";
        return d.approved ? null : "2";
    }

    private String login(String[] f) {
        String pass = f.length > 6 ? f[6] : "";
        if (pass.isEmpty()) return err("login", "3");
        Operator op = operators.get(f[5]);
        if (op == null || !op.pass.equals(pass)) return err("login", "4");
        note("登录 设备" + f[2] + " 操作员" + op.no + " " + op.name);
        return ok("login", op.noGift, op.name);
    }

    // ---- log and console ----

    static String now(String pattern) {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern(pattern));
    }

    /** A log line: tickets for the kitchen and bar printers and the cashier's events. */
    void note(String s) {
        String line = now("HH:mm:ss") + " " + s;
        log.add(line);
        if (verbose) System.out.println(line);
    }

    private static void say(String s) { System.out.println(s); }

    static final String HELP = String.join("\n",
            "devices                 list registered devices",
            "approve DEVICE          authorise a waiting device by its number",
            "tables                  table states",
            "orders TABLE            the lines a table holds",
            "lock TABLE | unlock TABLE   the cashier holds / releases a table",
            "deposit TABLE AMOUNT    record a deposit paid for a table",
            "members                 members and balances",
            "bills                   settled bills",
            "log [N]                 the last N log lines (tickets, events)",
            "quit                    stop (standard input only)");

    /** Runs one administrator command and returns what it prints. */
    public synchronized String console(String line) {
        try {
            return command(line.trim().split("\\s+"));
        } catch (RuntimeException e) {
            return "bad arguments: " + e.getMessage();
        }
    }

    private String command(String[] w) {
        StringBuilder sb = new StringBuilder();
        switch (w[0]) {
            case "": break;
            case "help": sb.append(HELP); break;
            case "devices":
                if (devices.isEmpty()) return "no devices";
                for (Device d : devices.values()) {
                    sb.append(d.no).append(' ').append(d.code).append(' ').append(d.pass).append(' ')
                            .append(d.approved ? "approved" : "waiting").append('\n');
                }
                break;
            case "approve": {
                Device d = w.length > 1 ? devices.get(w[1]) : null;
                if (d == null) return "no such device";
                d.approved = true;
                note("设备授权 " + d.no + " (" + d.code + ")");
                return "approved " + d.no;
            }
            case "tables": return floor.show();
            case "orders": return w.length > 1 ? kitchen.show(w[1]) : "usage: orders TABLE";
            case "lock": case "unlock": case "deposit": return floor.admin(w);
            case "members": return billing.showMembers();
            case "bills": return billing.showBills();
            case "log": {
                int n = w.length > 1 ? Integer.parseInt(w[1]) : 50;
                for (String s : log.subList(Math.max(0, log.size() - n), log.size())) sb.append(s).append('\n');
                break;
            }
            default: return "unknown command; type help";
        }
        return sb.toString().stripTrailing();
    }

    // ---- data files ----

    /** A record file in the app's layout: one line, records split by ';', the first piece a header, "end" last. */
    static List<String[]> records(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        String[] pieces = Files.readString(file, StandardCharsets.UTF_8).split(";");
        for (int i = 1; i < pieces.length; i++) {
            String[] r = pieces[i].trim().split("\\|", -1);
            if (r[0].equals("end")) break;
            out.add(Arrays.stream(r).map(String::trim).toArray(String[]::new));
        }
        return out;
    }

    /** The stand-in's own files: one '|' record per line, '#' lines are comments. */
    static List<String[]> lines(Path file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!l.isBlank() && !l.startsWith("#")) out.add(l.trim().split("\\|", -1));
        }
        return out;
    }

    static String n(double d) {
        return java.math.BigDecimal.valueOf(d).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }

    static String money(double d) {
        return java.math.BigDecimal.valueOf(d).setScale(2, java.math.RoundingMode.HALF_UP).toPlainString();
    }

    static double round2(double d) {
        return java.math.BigDecimal.valueOf(d).setScale(2, java.math.RoundingMode.HALF_UP).doubleValue();
    }
}
