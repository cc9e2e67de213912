// Stand-in for the game's namespaced id.
package net.minecraft.resources;

public record ResourceLocation(String namespace, String path) {
    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }

    /** Reads "namespace:path", with "minecraft" when no namespace is given. */
    public static ResourceLocation parse(String text) {
        // No characters are checked here, while the game's parse throws on an invalid namespace or
        // path.
        final int colon = text.indexOf(':');
        return colon < 0 ? new ResourceLocation("minecraft", text)
                : new ResourceLocation(text.substring(0, colon), text.substring(colon + 1));
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
