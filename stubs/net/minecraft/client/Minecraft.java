// Stand-in for Minecraft's client: joined to one ServerPlayer; each tick runs the keys, the client tick and one frame.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.architectury.event.events.client.ClientGuiEvent;
import dev.architectury.event.events.client.ClientTickEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.Host;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.ClientInput;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Input;

public class Minecraft {
    /** The GUI size every screen and HUD frame gets. */
    private static final int GUI_WIDTH = 427;
    private static final int GUI_HEIGHT = 240;
    /** Frames are drawn at the end of a tick. */
    private static final float PARTIAL_TICK = 1.0F;

    private static Minecraft instance;

    public final LocalPlayer player;
    public final ClientLevel level;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public final Options options = new Options();
    private final ServerPlayer serverPlayer;
    private final Window window = new Window();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final DeltaTracker deltaTracker = new DeltaTracker() {};
    private final EntityRenderDispatcher entityRenderDispatcher;
    private Entity cameraEntity;
    private List<String> hudTexts = List.of();
    private Input lastInput = Input.EMPTY;
    /** Where the pointer rests: the middle of the screen until the player moves it. */
    private int pointerX = GUI_WIDTH / 2, pointerY = GUI_HEIGHT / 2;

    private Minecraft(ServerPlayer serverPlayer) {
        this.serverPlayer = serverPlayer;
        this.level = new ClientLevel(serverPlayer);
        this.player = new LocalPlayer(level, serverPlayer, new ClientInput(options));
        this.cameraEntity = player;
        // The renderers are made once; the player renderer gets the mods' layers here.
        this.entityRenderDispatcher = new EntityRenderDispatcher();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** Host-facing: builds the client of that (joined) player. */
    public static Minecraft start(ServerPlayer serverPlayer) {
        instance = new Minecraft(serverPlayer);
        return instance;
    }

    /** Host-facing: the player this client stands for. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    public Window getWindow() {
        return window;
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    /** Opens the screen (null closes the open one). */
    public void setScreen(Screen screen) {
        // The old screen's removed() is never called here, unlike Minecraft, which calls it before
        // switching.
        Screen old = gui.screen();
        gui.setScreen(screen);
        if (screen != null) {
            screen.init(this, GUI_WIDTH, GUI_HEIGHT);
            Host.say("[screen] " + name(screen));
        } else if (old != null) {
            Host.say("[screen] closed");
        }
    }

    public void setScreenAndShow(Screen screen) {
        setScreen(screen);
    }

    /** Host-facing: one client tick. */
    public void tick() {
        // New presses go to the open screen or are queued as clicks; the window knows the keys held.
        window.setKeysDown(KeyMapping.startTick(this));
        sendInput();
        if (gui.screen() != null) gui.screen().tick();
        ClientTickEvent.CLIENT_POST.invoker().tick(this);
        frame();
        KeyMapping.endTick();
    }

    /** The movement keys held go to the server player when they change, as a client's input packet. */
    private void sendInput() {
        Input input = new Input(options.keyUp.isDown(), options.keyDown.isDown(), options.keyJump.isDown(),
                options.keyShift.isDown());
        if (!input.equals(lastInput)) {
            lastInput = input;
            serverPlayer.setLastClientInput(input);
        }
    }

    private void frame() {
        GuiGraphicsExtractor hud = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        ClientGuiEvent.RENDER_HUD.invoker().renderHud(hud, deltaTracker);
        hudTexts = List.copyOf(hud.texts());
        Screen screen = gui.screen();
        if (screen != null) {
            screen.renderFrame(new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT), pointerX, pointerY, PARTIAL_TICK);
        }
        PoseStack poseStack = new PoseStack();
        CameraRenderState camera = new CameraRenderState();
        SubmitNodeCollector collector = new SubmitNodeCollector() {};
        for (Entity entity : new ArrayList<>(level.entitiesForRendering())) {
            EntityRenderState state = entityRenderDispatcher.extractEntity(entity, PARTIAL_TICK);
            // Placed relative to the camera entity.
            entityRenderDispatcher.submit(state, camera, state.x - cameraEntity.getX(), state.y - cameraEntity.getY(),
                    state.z - cameraEntity.getZ(), poseStack, collector);
        }
    }

    /** Host-facing: the player moves the pointer to that spot of the screen. */
    public void movePointer(int x, int y) {
        pointerX = x;
        pointerY = y;
    }

    /** Host-facing: the texts the HUD drew in the last frame. */
    public List<String> hudTexts() {
        return hudTexts;
    }

    /** Host-facing: the open screen, its buttons (label, tooltip) and the texts of its last frame. */
    public List<String> describeScreen() {
        Screen screen = gui.screen();
        List<String> lines = new ArrayList<>();
        if (screen == null) {
            lines.add("no screen");
            return lines;
        }
        lines.add(name(screen));
        for (AbstractButton button : screen.widgets()) {
            String line = "button [" + button.getMessage().getString() + "]" + (button.active ? "" : " (inactive)");
            if (button.getTooltip() != null) line += " - " + button.getTooltip().message().getString();
            lines.add(line);
        }
        for (String text : screen.lastTexts()) {
            lines.add("text " + text);
        }
        return lines;
    }

    /** Host-facing: presses the first active button whose label contains the text; false if none. */
    public boolean clickButton(String text) {
        Screen screen = gui.screen();
        if (screen == null) return false;
        List<AbstractButton> buttons = new ArrayList<>(screen.widgets());
        // A label equal to the text goes before one that only contains it ("Light" before "Lightning").
        buttons.sort(java.util.Comparator.comparing(b -> !b.getMessage().getString().equals(text)));
        for (AbstractButton button : buttons) {
            if (button.active && button.getMessage().getString().contains(text)) {
                button.onPress(new MouseButtonEvent(button.getX() + button.getWidth() / 2.0,
                        button.getY() + button.getHeight() / 2.0, 0));
                return true;
            }
        }
        return false;
    }

    /** Host-facing: closes the open screen as its own close does. */
    public void closeScreen() {
        if (gui.screen() != null) gui.screen().onClose();
    }

    private static String name(Screen screen) {
        String title = screen.getTitle().getString();
        return screen.getClass().getSimpleName() + (title.isEmpty() ? "" : ": " + title);
    }
}
