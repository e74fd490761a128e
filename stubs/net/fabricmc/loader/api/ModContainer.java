// Stand-in for Fabric Loader (stubs/): a loaded mod and its metadata.
package net.fabricmc.loader.api;

public class ModContainer {
    public record Version(String getFriendlyString) {
    }

    public record ModMetadata(String getId, Version getVersion) {
    }

    private final ModMetadata metadata;

    public ModContainer(String id, String version) {
        this.metadata = new ModMetadata(id, new Version(version));
    }

    public ModMetadata getMetadata() {
        return metadata;
    }
}
