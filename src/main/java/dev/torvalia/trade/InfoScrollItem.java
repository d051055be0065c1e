/*
 * Sends the player a chat report when the item is used on the server, then consumes one scroll.
 * The report covers the player's stored level, class, unspent points, stats and elements, plus the
 * nearest Monster with a tip keyed on its entity type. use calls report first. Only if report
 * returns without throwing does it shrink the stack and play the scroll sound. A RuntimeException
 * instead makes the use FAIL and leaves the stack untouched. On the client, use does nothing and
 * returns SUCCESS.
 */
package dev.torvalia.trade;

import dev.torvalia.data.Element;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

/** Consumable: prints a quick intel report (level, stats, elements, nearest hostile, combat tip). */
public class InfoScrollItem extends Item {

    public InfoScrollItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Client calls and non-ServerPlayer users skip everything and fall through to SUCCESS, so
        // the report, consumption and sound happen once, server-side.
        if (!level.isClientSide() && player instanceof ServerPlayer sp) {
            try {
                report(sp);
            } catch (RuntimeException e) {
                // Report failed before anything was consumed; keep the scroll.
                sp.sendSystemMessage(Component.literal("[Torvalia] The scroll's ink runs and fades."));
                return InteractionResult.FAIL;
            }
            // Players with infinite materials keep the scroll; everyone else loses one from the
            // used hand.
            if (!player.hasInfiniteMaterials()) {
                player.getItemInHand(hand).shrink(1);
            }
            // A null player sends the sound to every nearby listener, including the user.
            level.playSound(null, sp.blockPosition(), TorvaliaSounds.custom("item.scroll"),
                    SoundSource.PLAYERS, 1f, 1f);
        }
        return InteractionResult.SUCCESS;
    }

    private static void report(ServerPlayer sp) {
        PlayerData d = PlayerDataStore.of(sp);
        // When byId returns null, the header shows "(unawakened)" in place of a class name.
        TorvaliaClass cls = TorvaliaClass.byId(d.classId);

        sp.sendSystemMessage(Component.literal("[Torvalia] --- Info Scroll ---").withStyle(ChatFormatting.GOLD));
        // Header reads like "Level 12 <class name>, 3 unspent points".
        MutableComponent head = Component.literal("Level " + d.level + " ");
        head.append(cls == null ? Component.literal("(unawakened)") : Component.translatable(cls.nameKey()));
        head.append(Component.literal(", " + d.statPoints + " unspent points"));
        sp.sendSystemMessage(head.withStyle(ChatFormatting.YELLOW));

        // Each stat is appended as its id, a space, its value and two spaces; trim drops the final
        // two spaces.
        StringBuilder stats = new StringBuilder();
        for (Stat s : Stat.values()) {
            stats.append(s.id()).append(' ').append(d.get(s)).append("  ");
        }
        sp.sendSystemMessage(Component.literal(stats.toString().trim()).withStyle(ChatFormatting.WHITE));

        MutableComponent elems = Component.literal("Elements: ");
        // An empty list prints "none". Ids that Element.byId cannot resolve are skipped, and the
        // first flag puts commas only between printed names. If every id is unresolved, the line
        // is just "Elements: ".
        if (d.elements.isEmpty()) {
            elems.append("none");
        } else {
            boolean first = true;
            for (String id : d.elements) {
                Element e = Element.byId(id);
                if (e == null) continue;
                if (!first) elems.append(", ");
                elems.append(Component.translatable(e.nameKey()));
                first = false;
            }
        }
        sp.sendSystemMessage(elems.withStyle(ChatFormatting.LIGHT_PURPLE));

        // Nearest hostile creature within 32 blocks.
        List<Monster> near = sp.level().getEntitiesOfClass(Monster.class, sp.getBoundingBox().inflate(32));
        // The search area is the player's box grown by 32 on each axis, so corner hits can be
        // farther than 32 blocks. Sorting by squared distance puts the nearest at index 0.
        near.sort(Comparator.comparingDouble(m -> m.distanceToSqr(sp)));
        if (near.isEmpty()) {
            sp.sendSystemMessage(Component.literal("No hostile presence nearby. Rest while you can.")
                    .withStyle(ChatFormatting.GRAY));
        } else {
            Monster m = near.get(0);
            // Only the registry path, without its namespace, is passed to tip, so any entity type
            // whose path is "zombie" gets the zombie tip.
            String path = BuiltInRegistries.ENTITY_TYPE.getKey(m.getType()).getPath();
            // The distance is truncated, not rounded: a squared distance of 110.25 gives sqrt 10.5
            // and prints "10 blocks".
            sp.sendSystemMessage(Component.literal("Nearest foe: ").append(m.getName())
                    .append(Component.literal(" (" + (int) Math.sqrt(m.distanceToSqr(sp)) + " blocks). " + tip(path, m.getMaxHealth())))
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    /**
     * Picks a line by entity path, with a generic default for unlisted types. Max health of 50 or
     * more appends an extra sentence, so a 20-health zombie gets only the zombie line.
     */
    private static String tip(String type, float maxHealth) {
        String s = switch (type) {
            case "zombie", "husk", "drowned" -> "Slow and sturdy; a perfectly timed parry staggers it fast.";
            case "skeleton", "stray", "bogged" -> "Fragile up close; its arrows can be parried if your timing is true.";
            case "creeper" -> "Hit it and back off; posture means little before it blows.";
            case "spider", "cave_spider" -> "Quick but frail; a few strong hits break its guard.";
            case "enderman" -> "Resists the usual tricks; break its posture and finish it fast.";
            case "witch" -> "Closes distance poorly; rush it and keep breaking its posture.";
            case "blaze", "ghast" -> "Fire-born; water-attuned magic bites deep.";
            default -> "Watch its swings, parry on the flash, and finish it once its posture breaks.";
        };
        return s + (maxHealth >= 50f ? " It is a formidable one." : "");
    }
}
