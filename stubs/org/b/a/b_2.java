package org.b.a;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Stand-in for the device's root shell: runs each command's line in one {@code sh} process. */
public class b_2 {
    private final Process process;
    private final Writer input;

    private b_2(Process process) {
        this.process = process;
        this.input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
    }

    public static b_2 a() throws IOException {
        return new b_2(new ProcessBuilder("sh")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start());
    }

    public void a(org.b.a.a.b_2 command) throws IOException {
        input.write(command.line + "\n");
        input.flush();
    }

    public void close() throws IOException, InterruptedException {
        input.close();
        process.waitFor();
    }
}
