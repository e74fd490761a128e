// Stand-in for Fabric Loader (stubs/): the "preLaunch" entrypoint, run before the game starts.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
