package dev.torvalia.client;

import dev.architectury.event.events.client.ClientGuiEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.architectury.registry.client.keymappings.KeyMappingRegistry;
import dev.torvalia.compat.ClientCompat;
import dev.torvalia.data.Element;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.network.ChooseClassPayload;
import dev.torvalia.network.ChooseElementPayload;
import dev.torvalia.network.UseSkillPayload;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Client wiring: the mod's key category and keys, the HUD, the client tick, and the screens the
 * server asks for.
 */
public final class ClientHooks {
    private ClientHooks() {}

    public static final KeyMapping.Category CATEGORY =
            new KeyMapping.Category(Identifier.fromNamespaceAndPath("torvalia", "main"));

    /**
     * Tapped, casts the selected skill; held, opens the skill wheel.
     */
    public static final KeyMapping WHEEL = new KeyMapping(
            "key.torvalia.wheel", GLFW.GLFW_KEY_V, CATEGORY);
    public static final KeyMapping OPEN_STATUS = new KeyMapping(
            "key.torvalia.status", GLFW.GLFW_KEY_K, CATEGORY);

    /**
     * Held this many ticks, the wheel key opens the wheel; released sooner, it counts as a tap.
     */
    private static final int HOLD_TICKS = 5;
    /**
     * Ticks the wheel key has been down; reset to 0 on the first tick it is up.
     */
    private static int wheelTicks;

    public static void init() {
        KeyMappingRegistry.register(WHEEL);
        KeyMappingRegistry.register(OPEN_STATUS);

        ClientGuiEvent.RENDER_HUD.register(TorvaliaHud::render);
        ClientTickEvent.CLIENT_POST.register(RangerAimFx::tick);
        ClientTickEvent.CLIENT_POST.register(ClientHooks::tick);

        // Parry and dodge keys, stamina on the HUD.
        CombatClient.init();
        SpireMobClient.init();
        NpcClient.init();
    }

    private static void tick(Minecraft mc) {
        // All queued presses are drained. After the first opens the status screen, the rest find a
        // screen open and do nothing.
        while (OPEN_STATUS.consumeClick()) {
            if (ClientCompat.screen(mc) == null && mc.player != null) {
                mc.setScreenAndShow(new StatusScreen());
            }
        }

        if (WHEEL.isDown()) {
            wheelTicks++;
            // The wheel closes itself, and picks, once the key is let go.
            if (wheelTicks == HOLD_TICKS && ClientCompat.screen(mc) == null && mc.player != null) {
                // The check is for equality, not at least, so a long hold opens the wheel once
                // rather than every tick.
                mc.setScreenAndShow(new SkillWheelScreen());
            }
            // While the key is down, nothing below runs; the tap test waits for the release.
            return;
        }
        // A tap casts the selected skill; a hold that opened the wheel casts nothing.
        if (wheelTicks > 0 && wheelTicks < HOLD_TICKS && ClientCompat.screen(mc) == null && mc.player != null) {
            // A release after 1 to 4 ticks is a tap. A release after 5 or more ticks already
            // opened the wheel and casts nothing here.
            NetworkManager.sendToServer(new UseSkillPayload(SkillWheelScreen.selectedSlot()));
        }
        // Also reset when a tap was ignored because a screen was open or there was no player.
        wheelTicks = 0;
    }

    /** Whether the wheel key is held, polled even while the wheel screen has focus. */
    public static boolean wheelHeld() {
        return ClientCompat.keyHeld(WHEEL);
    }

    public static void openAwakening() {
        // The class is sent as its id string, and the server decides what it grants.
        Minecraft.getInstance().setScreenAndShow(new ChoiceScreen<>("screen.torvalia.awakening.title",
                List.of(TorvaliaClass.values()), TorvaliaClass::nameKey, TorvaliaClass::descriptionKey,
                c -> NetworkManager.sendToServer(new ChooseClassPayload(c.id()))));
    }

    public static void openElement() {
        Minecraft.getInstance().setScreenAndShow(new ChoiceScreen<>("screen.torvalia.element.title",
                List.of(Element.values()), Element::nameKey, Element::descriptionKey,
                e -> NetworkManager.sendToServer(new ChooseElementPayload(e.id()))));
    }

    public static void openSpellPick(List<String> options) {
        Minecraft.getInstance().setScreenAndShow(new SpellPickScreen(options));
    }
}
