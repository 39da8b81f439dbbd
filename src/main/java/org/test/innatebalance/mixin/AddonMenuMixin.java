/*
 * Runs AddonMenuDiscovery.onVariablesSynced with the synced entity each time cursedfate's
 * PlayerVariables.syncPlayerVariables returns. @Pseudo lets the target class be absent at build
 * time.
 */
package org.test.innatebalance.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.test.innatebalance.compat.AddonMenuDiscovery;

@Pseudo
@Mixin(targets = "cursedfate.network.CursedfateModVariables$PlayerVariables", remap = false)
public abstract class AddonMenuMixin {
	/**
	 * At RETURN the hook runs only after the sync method finishes normally, and require = 1 makes
	 * a failed injection an error.
	 */
	@Inject(method = "syncPlayerVariables(Lnet/minecraft/world/entity/Entity;)V", at = @At("RETURN"), remap = false, require = 1)
	private void innatebalance$menuPublished(Entity player, CallbackInfo ci) {
		AddonMenuDiscovery.onVariablesSynced(player);
	}
}
