/*
 * Gives PasteInterception the first say over each server-side build and exchange run. Both entry
 * points are hooked at their start, and when handle returns true the original method is cancelled,
 * so BG2 never processes that build list itself.
 */
package com.talmelia.bg2compat.mixin;

import com.direwolf20.buildinggadgets2.common.events.ServerBuildList;
import com.direwolf20.buildinggadgets2.common.events.ServerTickHandler;
import com.talmelia.bg2compat.paste.PasteInterception;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Intercepts the server-side {@code build} and {@code exchange} entry points of
 * {@link ServerTickHandler}. When {@link PasteInterception} handles the build list, BG2's own
 * processing is cancelled.
 */
@Mixin(ServerTickHandler.class)
public class ServerTickHandlerMixin {

    /**
     * HEAD with cancellable lets cancel skip the whole method body. Because the method is void, no
     * return value has to be supplied.
     */
    @Inject(method = "build", at = @At("HEAD"), cancellable = true)
    private static void bg2compat$pasteViaBuild(ServerBuildList serverBuildList,
                                                Player player,
                                                CallbackInfo ci) {
        // A false return leaves BG2's own build processing to run unchanged.
        if (PasteInterception.handle(serverBuildList, player)) {
            ci.cancel();
        }
    }

    @Inject(method = "exchange", at = @At("HEAD"), cancellable = true)
    private static void bg2compat$pasteViaExchange(ServerBuildList serverBuildList,
                                                   Player player,
                                                   CallbackInfo ci) {
        if (PasteInterception.handle(serverBuildList, player)) {
            ci.cancel();
        }
    }
}
