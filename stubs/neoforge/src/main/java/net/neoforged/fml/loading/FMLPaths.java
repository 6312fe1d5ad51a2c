// Stand-in for FML's FMLPaths: the loader's folders, resolved under the server folder when the server starts.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private final String relative;
    private Path path;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public static void loadAbsolutePaths(Path gameDir) {
        for (FMLPaths p : values()) {
            p.path = gameDir.toAbsolutePath().normalize().resolve(p.relative);
            p.path.toFile().mkdirs();
        }
    }

    public Path get() {
        return path;
    }
}
