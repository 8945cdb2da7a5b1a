// Stand-in for Minecraft's ClientInformation: the client settings the plugin reads.
package net.minecraft.server.level;

public record ClientInformation(String language, int modelCustomisation, boolean allowsListing) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 0, false);
    }
}
