package dev.torvalia.client;

import dev.architectury.event.events.client.ClientTickEvent;
import dev.architectury.networking.NetworkManager;
import dev.architectury.registry.client.keymappings.KeyMappingRegistry;
import dev.torvalia.compat.ClientCompat;
import dev.torvalia.data.ClientStaminaData;
import dev.torvalia.network.DodgePayload;
import dev.torvalia.network.ParryPayload;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/**
 * Client half of the stamina combat: the parry and dodge keys, and the stamina, posture and dodge
 * bars drawn from {@link ClientStaminaData}.
 */
public final class CombatClient {
    private CombatClient() {}

    /**
     * Both keys sit in the mod's own key category, beside the wheel and status keys.
     */
    private static final KeyMapping PARRY = new KeyMapping(
            "key.torvalia.parry", GLFW.GLFW_KEY_X, ClientHooks.CATEGORY);
    private static final KeyMapping DODGE = new KeyMapping(
            "key.torvalia.dodge", GLFW.GLFW_KEY_LEFT_ALT, ClientHooks.CATEGORY);

    /**
     * The posture bar flashes white this long after the posture changed.
     */
    private static final long FLASH_MS = 200L;

    static void init() {
        KeyMappingRegistry.register(PARRY);
        KeyMappingRegistry.register(DODGE);

        ClientTickEvent.CLIENT_POST.register(mc -> {
            // Presses made while a screen is open are drained and dropped, so they do not fire
            // once the screen closes.
            while (PARRY.consumeClick()) {
                if (ClientCompat.screen(mc) == null && mc.player != null) {
                    NetworkManager.sendToServer(new ParryPayload());
                }
            }
            while (DODGE.consumeClick()) {
                if (ClientCompat.screen(mc) == null && mc.player != null) {
                    // The direction comes from the movement keys held; none held is sent as 0, 0.
                    int forward = (mc.options.keyUp.isDown() ? 1 : 0) - (mc.options.keyDown.isDown() ? 1 : 0);
                    // Forward is positive for W and strafe is positive for D; opposite keys held
                    // together cancel to 0.
                    int strafe = (mc.options.keyRight.isDown() ? 1 : 0) - (mc.options.keyLeft.isDown() ? 1 : 0);
                    NetworkManager.sendToServer(new DodgePayload(forward, strafe));
                }
            }
        });
    }

    /** The stamina bar under the mana bar. */
    public static void drawStamina(GuiGraphicsExtractor g, int x, int y, int w) {
        g.fill(x, y, x + w, y + 4, 0xFF1C1C26);
        // The divisor is at least 1, so a max of 0 does not throw. With w 80, stamina 30 and max
        // 100, the fill is 80 * 30 / 100 = 24 pixels.
        int filled = w * ClientStaminaData.stamina / Math.max(1, ClientStaminaData.maxStamina);
        // Yellow while at least a quarter is left, orange below.
        boolean low = ClientStaminaData.stamina * 4 < ClientStaminaData.maxStamina;
        // The fill is clamped to 0..w, so stamina above the max or below zero never draws past the
        // frame.
        g.fill(x, y, x + Math.max(0, Math.min(w, filled)), y + 4, low ? 0xFFFF9A2E : 0xFFE8C547);
        g.outline(x, y, w, 4, 0xFF0B0B10);
        g.text(Minecraft.getInstance().font,
                ClientStaminaData.stamina + " / " + ClientStaminaData.maxStamina + " ST",
                x + w + 6, y - 2, 0xFFFFE08A, true);
    }

    /** The player's own posture above the hotbar, and the dodge cooldown under the crosshair. */
    public static void renderHud(GuiGraphicsExtractor g, Minecraft mc) {
        drawPosture(g, mc);
        drawDodge(g);
    }

    private static void drawPosture(GuiGraphicsExtractor g, Minecraft mc) {
        // Nothing to show while posture is empty and the player stands firm.
        if (ClientStaminaData.posture <= 0 && !ClientStaminaData.staggered) return;
        int cx = g.guiWidth() / 2;
        // 52 pixels up from the bottom of the screen, which keeps the bar above the hotbar.
        int w = 80, x = cx - w / 2, y = g.guiHeight() - 52;
        float ratio = ClientStaminaData.staggered ? 1f
                : Math.min(1f, (float) ClientStaminaData.posture / ClientStaminaData.maxPosture);
        // This is wall-clock time, not game ticks, so the flash lasts 200 ms even while the game
        // lags.
        boolean flash = System.currentTimeMillis() - ClientStaminaData.lastPostureMs < FLASH_MS;
        int color = ClientStaminaData.staggered ? 0xFFFF3B3B : flash ? 0xFFFFFFFF : 0xFFE8C547;
        g.fill(x - 1, y - 1, x + w + 1, y + 4, 0xAA000000);
        // At posture 30 of 60 the bar is 40 of its 80 pixels. A stagger always shows it full and
        // red.
        g.fill(x, y, x + (int) (w * ratio), y + 3, color);
        if (ClientStaminaData.staggered) {
            g.centeredText(mc.font, "STAGGERED", cx, y - 10, 0xFFFF6B6B);
        }
    }

    private static void drawDodge(GuiGraphicsExtractor g) {
        long since = System.currentTimeMillis() - ClientStaminaData.dodgeStartMs;
        // A start time of 0 means no dodge yet; the bar is gone once the cooldown has run out.
        if (ClientStaminaData.dodgeStartMs == 0 || since >= ClientStaminaData.dodgeCooldownMs) return;
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        int w = 30, x = cx - w / 2, y = cy + 20;
        // The bar fills as the cooldown runs out: 500 ms into a 1000 ms cooldown, it is 15 of 30
        // pixels.
        float p = (float) since / ClientStaminaData.dodgeCooldownMs;
        g.fill(x - 1, y - 1, x + w + 1, y + 3, 0xAA000000);
        g.fill(x, y, x + (int) (w * p), y + 2, 0xFF6FD3FF);
    }
}
