// Stand-in for Minecraft's SharedConstants: the version numbers of Minecraft 1.21.11.
package net.minecraft;

public final class SharedConstants {
    private static final WorldVersion CURRENT_VERSION = new WorldVersion("1.21.11", new WorldVersion.DataVersion(4671));

    private SharedConstants() {
    }

    public static WorldVersion getCurrentVersion() {
        return CURRENT_VERSION;
    }

    public static int getProtocolVersion() {
        return 774;
    }

    public record WorldVersion(String name, DataVersion dataVersion) {
        public record DataVersion(int version) {
        }
    }
}
