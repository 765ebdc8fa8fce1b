/*
 * Finds the running process whose ps line contains the canonical path of the configured binary and
 * tries to end it, scanning again until no such line remains. setBinaryFile must be called before
 * killProxyProcess, because every pass reads that path. Constructing an instance runs injection
 * through the application component.
 */
package com.free.vpn.unblock.sites.proxybrowser.proxy;

import com.free.vpn.unblock.sites.proxybrowser.app.BrowserApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public final class ProxyKiller {
    private static int httpPort = 8118;
    private static int localPort = 8080;
    /**
     * Static, so it is shared by every caller; while it is null, killProxyProcess fails at its
     * first step and only prints the failure.
     */
    private static File binaryFile;

    public static void setBinaryFile(File file) {
        binaryFile = file;
    }

    // set by ProxyKillerInjector
    static com.b.a.b_2 shell;

    public ProxyKiller() {
        BrowserApp.getAppComponent().inject(this);
    }

    public static void killProxyProcess() {
        try {
            int count = 0;
            while (true) {
                // Resolved on every pass, and matched as a substring, so any ps line that shows
                // the full binary path counts as the target.
                String filePath = binaryFile.getCanonicalPath();
                Process process = Runtime.getRuntime().exec("ps");
                BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                // Discards the first line of ps output, which holds the column headings.
                input.readLine();
                int ipid;
                String line;
                while (true) {
                    line = input.readLine();
                    if (line == null) {
                        ipid = -1;
                        break;
                    }
                    if (line.contains(filePath)) {
                        // Takes the second whitespace-separated column as the process id; for
                        // example, a line beginning "u0_a123 4567 ..." gives 4567.
                        ipid = Integer.parseInt(line.split("\\s+")[1]);
                        break;
                    }
                }
                input.close();
                process.destroy();
                // No matching line means the process is gone, so the outer loop ends normally.
                if (ipid == -1) {
                    break; // Proxy killed!
                }
                count++;
                String processid = String.valueOf(ipid);
                org.b.a.b_2 shell2 = org.b.a.b_2.a();
                shell2.a(new org.b.a.a.b_2("toolbox kill -9 " + processid));
                shell2.a(new org.b.a.a.b_2("busybox kill -9 " + processid));
                shell2.a(new org.b.a.a.b_2("kill -9 " + processid));
                try {
                    // Waits one second so the kill can take effect before the next ps scan checks
                    // again.
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    // ignore
                }
                shell2.close();
                // count has already been incremented, so passes one to four retry and the fifth
                // unsuccessful pass throws; at most five rounds of kill commands are issued.
                if (count <= 4) {
                    continue;
                } else {
                    throw new Exception("Cannot kill: " + binaryFile.getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            // Every failure, including the give-up exception and a null binary file, ends here and
            // is only printed.
            System.out.println("could not kill proxy : " + ex.getMessage());
        }
    }

}
