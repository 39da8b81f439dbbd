/*
 * Stand-in for Forge's ModList: the mod files the loader found in mods/.
 */
package net.minecraftforge.fml;

import java.nio.file.Path;
import java.util.List;

import net.minecraftforge.forgespi.language.IModFileInfo;

public final class ModList {
    private static ModList instance = new ModList(List.of());

    private final List<IModFileInfo> modFiles;

    private ModList(List<IModFileInfo> modFiles) {
        this.modFiles = modFiles;
    }

    public static ModList get() {
        return instance;
    }

    /** Called by the loader once it has listed the mods folder. */
    public static void of(List<Path> files) {
        instance = new ModList(files.stream().<IModFileInfo>map(file -> () -> () -> file).toList());
    }

    public List<IModFileInfo> getModFiles() {
        return modFiles;
    }
}
