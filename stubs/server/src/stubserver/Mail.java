// Stand-in for the mail service: each "sent" email is one line in the mail log file (and on stdout).
package stubserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public final class Mail {
    private final File log;

    Mail(File log) {
        this.log = log;
    }

    public File log() {
        return log;
    }

    /** Appends "<ISO time> to=<email> subject=<subject> code=<code>". */
    public synchronized void send(String email, String subject, String code) {
        String line = Instant.now() + " to=" + email + " subject=" + subject + " code=" + code;
        File dir = log.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (Writer w = new OutputStreamWriter(new FileOutputStream(log, true), StandardCharsets.UTF_8)) {
            w.write(line + "\n");
        } catch (IOException e) {
            throw new ApiException(500, "邮件发送失败");
        }
        System.out.println("[mail] " + line);
    }

    /** The last n lines of the log (fewer if it is shorter). */
    public synchronized List<String> tail(int n) {
        if (!log.isFile()) return new ArrayList<>();
        try {
            List<String> lines = Files.readAllLines(log.toPath(), StandardCharsets.UTF_8);
            return new ArrayList<>(lines.subList(Math.max(0, lines.size() - n), lines.size()));
        } catch (IOException e) {
            throw new ApiException(500, "读取邮件日志失败");
        }
    }
}
