// Stand-in for Minecraft's server Main: starts the dedicated server in a folder (first argument, default ".") and
// feeds it console lines from standard input until "stop" or the end of input.
package net.minecraft.server;

import net.minecraft.server.dedicated.DedicatedServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;

public class Main {
    public static void main(String[] args) throws Exception {
        DedicatedServer server = DedicatedServer.start(Path.of(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
            server.command(line);
        }
        server.stop();
        System.exit(0);
    }
}
