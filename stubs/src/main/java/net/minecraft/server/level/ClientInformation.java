// Stand-in for the server's internal ClientInformation: a joining client's settings, here always the defaults.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2);
    }
}
