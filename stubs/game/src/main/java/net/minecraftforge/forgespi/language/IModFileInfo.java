/*
 * Stand-in for Forge's IModFileInfo: what the loader knows of one mod file.
 */
package net.minecraftforge.forgespi.language;

import net.minecraftforge.forgespi.locating.IModFile;

public interface IModFileInfo {
    IModFile getFile();
}
