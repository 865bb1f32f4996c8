/*
 * Stand-in for Minecraft's (server) Player: a name, a game mode, an inventory, and the chat lines
 * sent to its client, printed as the client would show them.
 */
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

public class Player {
    private final String name;
    private final boolean creative;
    private final Inventory inventory = new Inventory();
    public final List<String> chat = new ArrayList<>();

    public Player(String name, boolean creative) {
        this.name = name;
        this.creative = creative;
    }

    public boolean isCreative() {
        return creative;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        chat.add(message.getString());
        System.out.println("[chat to " + name + "] " + message.getString());
    }
}
