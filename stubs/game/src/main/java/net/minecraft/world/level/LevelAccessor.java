/*
 * Stand-in for Minecraft's LevelAccessor: what a procedure is handed as its world.
 */
package net.minecraft.world.level;

public interface LevelAccessor {
    /** isClientSide */
    boolean m_5776_();

    /** getGameTime */
    long m_46467_();
}
