package st500;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import st500sim.ST500Simulator;

/**
 * The device stand-in as the tests' peer, on loopback (UDP port PORT, and the serial line COM9 in
 * the working directory), and what the tests need to work the program's windows as a user does.
 */
public class Peer {

    public static final int PORT = 5301;
    public static final int COM = 9;
    public static final int ADDRESS = 3;
    private static boolean started;

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=COM" + COM, "pty,raw,echo=0,link=DEV" + COM)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 50 && !new File("DEV" + COM).exists(); i++) {
            Thread.sleep(100);
        }
        Thread t = new Thread(() -> {
            try {
                ST500Simulator.main(new String[] {"-p", "" + PORT, "-d", "DEV" + COM, "-a", "" + ADDRESS});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        ST500ConfigProperties cfg = ST500ConfigProperties.getInstance();
        cfg.setProperty(ST500ConfigProperties.BROADCAST_ADDRESS, "127.255.255.255");
        cfg.setIpPort(PORT);
        Thread.sleep(300);
    }

    public interface Job {
        void run() throws Exception;
    }

    /** Runs the job on the event thread, as a user's edit runs. */
    public static void edt(Job job) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            try {
                job.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    private static boolean oldStarted;

    /** A second module, on UDP port PORT + 1, whose firmware release is below 5. */
    public static synchronized void startOld() throws Exception {
        if (!oldStarted) {
            oldStarted = true;
            background(() -> ST500Simulator.main(new String[] {"-p", "" + (PORT + 1), "-v", "1.2.3.4"}));
            // on a busy machine the stand-in may bind its port only after the first request
            for (int i = 0; i < 5 && st500.protocol.ST500Protocol.searchByIp("127.0.0.1", PORT + 1) == null; i++) {
                Thread.sleep(100);
            }
        }
    }

    /** Runs the job in the background, as a click that opens a modal window would. */
    public static Thread background(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Waits for a showing window whose title contains the text. */
    public static Window window(String title) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                String t = w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null;
                if (w.isShowing() && t != null && t.contains(title)) {
                    return w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + title);
    }

    /** Waits for a message, input or option box; gives its text, answers it with value and closes it. */
    public static String answer(Object value, String input) throws Exception {
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                List<JOptionPane> panes = all(w, JOptionPane.class, p -> true);
                if (w.isShowing() && !panes.isEmpty()) {
                    JOptionPane p = panes.get(0);
                    String text = String.valueOf(p.getMessage());
                    SwingUtilities.invokeAndWait(() -> {
                        if (input != null) {
                            p.setInputValue(input);
                        }
                        // an option box takes the chosen option itself, given here by its index
                        p.setValue(p.getOptions() != null && value instanceof Integer ? p.getOptions()[(Integer) value] : value);
                    });
                    Thread.sleep(200);
                    return text;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no message box");
    }

    public static String ok() throws Exception {
        return answer(JOptionPane.OK_OPTION, null);
    }

    public static <T extends Component> List<T> all(Container c, Class<T> type, Predicate<T> p) {
        List<T> found = new ArrayList<>();
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && p.test(type.cast(x))) {
                found.add(type.cast(x));
            }
            if (x instanceof Container) {
                found.addAll(all((Container) x, type, p));
            }
        }
        return found;
    }

    /** Clicks the button whose text contains the given text. */
    public static void click(Window w, String text) throws Exception {
        AbstractButton b = all(w, AbstractButton.class, x -> x.getText() != null && x.getText().contains(text)).get(0);
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** All text a window shows: labels, fields and table cells. */
    public static String text(Window w) {
        StringBuilder sb = new StringBuilder();
        all(w, JLabel.class, x -> true).forEach(x -> sb.append(x.getText()).append('|'));
        all(w, JTextComponent.class, x -> true).forEach(x -> sb.append(x.getText()).append('|'));
        for (JTable t : all(w, JTable.class, x -> true)) {
            for (int r = 0; r < t.getRowCount(); r++) {
                for (int c = 0; c < t.getColumnCount(); c++) {
                    sb.append(t.getValueAt(r, c)).append('|');
                }
            }
        }
        return sb.toString();
    }

    /** A private field of the program's object, read as its window holds it. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** How many files the program holds open whose target, as /proc names it, passes the test. */
    public static long openFiles(Predicate<String> target) throws java.io.IOException {
        try (java.util.stream.Stream<java.nio.file.Path> fds = java.nio.file.Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return target.test(java.nio.file.Files.readSymbolicLink(fd).toString());
                } catch (java.io.IOException e) {
                    return false;
                }
            }).count();
        }
    }

    /** Closes every dialog a test left open. */
    public static void closeAll() throws Exception {
        for (Window w : Window.getWindows()) {
            if (w instanceof Dialog && w.isShowing()) {
                close(w);
            }
        }
    }

    public static void close(Window w) throws Exception {
        SwingUtilities.invokeAndWait(w::dispose);
        Thread.sleep(100);
    }
}
