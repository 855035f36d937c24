package ink.pengfei.lvguo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The program's start (start.sh runs it; it is the host, not a test): turns the TV on, then
 * reads remote keys as words from standard input until it closes. After each word it saves
 * target/screens/NNN-word.png and prints the texts on screen. Besides the keys of {@link Tv},
 * "wait N" lets N seconds pass and "launch" is the app's icon on the TV's launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class TvHost {
    /** Time the TV is given after each key before the screen is read. */
    private static final long AFTER_KEY_MS = 800;
    /** Put after the last word; told apart by identity. */
    private static final String END = new String("end of input");

    @Test
    public void run() throws Exception {
        BlockingQueue<String> words = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (!line.isEmpty()) words.put(line);
                }
            } catch (Exception ignored) {
            } finally {
                words.add(END);
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        System.out.println();
        Tv tv = Tv.launch();
        // The stand-in's own URLs (the phone's side of sign-in, /release/publish) live here.
        System.out.println("stand-in server: " + System.getProperty("lvguo.server"));
        int n = 0;
        show(tv, n++, "start");
        while (true) {
            String word = words.poll(0, TimeUnit.MILLISECONDS);
            if (word == null) { tv.pump(100); continue; } // the TV runs on while no key comes
            if (word == END) break;
            String[] w = word.split("\\s+");
            if (w[0].equals("wait") && (w.length == 1 || w[1].matches("\\d+(\\.\\d+)?"))) {
                tv.pump(Math.round(Double.parseDouble(w.length > 1 ? w[1] : "1") * 1000));
            } else if (Tv.KEYS.contains(w[0]) && w.length == 1) {
                tv.press(w[0], AFTER_KEY_MS);
            } else if (word.equals("launch")) {
                tv.launcher();
                tv.pump(AFTER_KEY_MS);
            } else {
                System.out.println("? " + word + " (keys: " + String.join(" ", Tv.KEYS) + "; wait N; launch)");
                continue;
            }
            show(tv, n++, w[0]);
        }
    }

    private static void show(Tv tv, int n, String word) {
        File png = new File(System.getProperty("tv.screens", "target/screens"), String.format("%03d-%s.png", n, word));
        tv.screenshot(png);
        StringBuilder sb = new StringBuilder();
        sb.append("=== ").append(png.getPath()).append(" · ")
                .append(tv.activity() == null ? "(the app is not on screen)" : tv.activity().getClass().getSimpleName())
                .append('\n');
        for (String t : tv.texts()) sb.append("  ").append(t.replace('\n', ' ')).append('\n');
        sb.append("  focus: ").append(tv.focus().replace('\n', ' ')).append('\n');
        System.out.print(sb);
        System.out.flush();
    }
}
