package dev.torvalia.echo;

import dev.architectury.event.events.client.ClientGuiEvent;
import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.architectury.registry.client.keymappings.KeyMappingRegistry;
import dev.architectury.registry.client.level.entity.EntityRendererRegistry;
import dev.torvalia.client.ClientHooks;
import dev.torvalia.compat.ClientCompat;
import dev.torvalia.compat.Compat;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.lwjgl.glfw.GLFW;

/** Client wiring for echoes: the wheel/roster/view payloads, the HUD panel, the echo keys, the echo renderer. */
final class EchoClient {
    private EchoClient() {}

    /**
     * The defaults are H for the menu, R for toggle and C for select.
     */
    private static final KeyMapping MENU = new KeyMapping(
            "key.torvalia.echo_menu", GLFW.GLFW_KEY_H, ClientHooks.CATEGORY);
    private static final KeyMapping TOGGLE = new KeyMapping(
            "key.torvalia.echo_toggle", GLFW.GLFW_KEY_R, ClientHooks.CATEGORY);
    private static final KeyMapping SELECT = new KeyMapping(
            "key.torvalia.echo_select", GLFW.GLFW_KEY_C, ClientHooks.CATEGORY);

    static void init() {
        // Echo roster panel on the main HUD.
        ClientGuiEvent.RENDER_HUD.register(EchoHud::render);

        // H opens the echo menu, R toggles the echoes, C selects.
        KeyMappingRegistry.register(TOGGLE);
        KeyMappingRegistry.register(MENU);
        KeyMappingRegistry.register(SELECT);

        // Echoes and their corpses share one renderer.
        EntityRendererRegistry.register(EchoEntities.ECHO, EchoRenderer::new);
        EntityRendererRegistry.register(EchoEntities.CORPSE, EchoRenderer::new);

        ClientTickEvent.CLIENT_POST.register(mc -> {
            // Every queued click is drained each tick, even when it is ignored, so presses made
            // while a screen was open do not fire later.
            while (MENU.consumeClick()) {
                if (ClientCompat.screen(mc) == null && mc.player != null
                        && NetworkManager.canServerReceive(EchoMenuPayload.TYPE)) {
                    NetworkManager.sendToServer(new EchoMenuPayload());
                }
            }
            while (SELECT.consumeClick()) {
                if (ClientCompat.screen(mc) == null && mc.player != null
                        && NetworkManager.canServerReceive(EchoSelectPayload.TYPE)) {
                    NetworkManager.sendToServer(new EchoSelectPayload());
                }
            }
            while (TOGGLE.consumeClick()) {
                if (ClientCompat.screen(mc) != null || mc.player == null) continue;
                // Toggle alone tells the player why nothing happened when the server lacks the
                // payload.
                if (!NetworkManager.canServerReceive(EchoTogglePayload.TYPE)) {
                    Compat.overlay(mc.player,
                            Component.literal("Echoes: the server does not accept the echo packet"));
                    continue;
                }
                NetworkManager.sendToServer(new EchoTogglePayload());
            }
        });
    }

    /** Whether the select key is held. */
    static boolean selectHeld() {
        return ClientCompat.keyHeld(SELECT);
    }

    // ---- payload receivers --------------------------------------------------------------------

    static void onWheel(EchoWheelPayload p) {
        Minecraft.getInstance().setScreenAndShow(new EchoWheelScreen(p));
    }

    static void onRoster(EchoRosterPayload p) {
        Minecraft mc = Minecraft.getInstance();
        // An open roster screen is updated in place; otherwise only an open request shows a new one.
        if (ClientCompat.screen(mc) instanceof EchoScreen screen) {
            screen.update(p);
        } else if (p.open()) {
            mc.setScreenAndShow(new EchoScreen(p));
        }
    }

    /** Possessed echo: the camera follows the echo's entity, or falls back to the player. */
    static void onView(EchoViewPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) return;
        Entity cam =
                p.entityId() >= 0 ? mc.level.getEntity(p.entityId()) : null;
        mc.setCameraEntity(cam != null ? cam : mc.player);
    }

    /** Bind popup: opens the group picker. */
    static void onBindMenu(EchoBindMenuPayload p) {
        Minecraft.getInstance().setScreenAndShow(new EchoBindScreen(p));
    }
}
