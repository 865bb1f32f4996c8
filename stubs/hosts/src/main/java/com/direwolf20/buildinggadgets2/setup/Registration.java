/* Stand-in for Building Gadgets 2's Registration: its render block and copy-paste gadget. */
package com.direwolf20.buildinggadgets2.setup;

import com.direwolf20.buildinggadgets2.common.blocks.RenderBlock;
import com.direwolf20.buildinggadgets2.common.items.GadgetCopyPaste;

import java.util.function.Supplier;

import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

public final class Registration {
    private static final RenderBlock RENDER_BLOCK = Blocks.register("buildinggadgets2:render_block", new RenderBlock());
    private static final GadgetCopyPaste COPY_PASTE_GADGET = Items.registerItem("buildinggadgets2:gadget_copy_paste", new GadgetCopyPaste());
    /**
     * Unlike a NeoForge DeferredHolder, whose get throws until registration has run, this supplier
     * returns the block made when the class loads.
     */
    public static final Supplier<RenderBlock> RenderBlock = () -> RENDER_BLOCK;
    public static final Supplier<GadgetCopyPaste> CopyPaste_Gadget = () -> COPY_PASTE_GADGET;

    private Registration() {
    }
}
