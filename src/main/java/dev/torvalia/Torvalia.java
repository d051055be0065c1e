package dev.torvalia;

import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;
import dev.torvalia.client.ClientHooks;
import dev.torvalia.combat.CombatHandler;
import dev.torvalia.combat.PlayerCombat;
import dev.torvalia.command.TorvaliaCommands;
import dev.torvalia.config.TorvaliaConfig;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Progression;
import dev.torvalia.dungeon.DungeonManager;
import dev.torvalia.echo.EchoEntities;
import dev.torvalia.echo.EchoManager;
import dev.torvalia.grave.GraveRegistries;
import dev.torvalia.item.CompoundBow;
import dev.torvalia.item.GateLeaveItem;
import dev.torvalia.item.KnifeItems;
import dev.torvalia.item.QuiverBack;
import dev.torvalia.item.QuiverItem;
import dev.torvalia.item.StaffItems;
import dev.torvalia.item.TrailMarkerItem;
import dev.torvalia.mob.MobMaterials;
import dev.torvalia.mob.SpireMobs;
import dev.torvalia.network.CombatNetwork;
import dev.torvalia.network.TorvaliaNetwork;
import dev.torvalia.registry.TorvaliaRegistries;
import dev.torvalia.skill.RangerSkills;
import dev.torvalia.skill.RogueSkills;
import dev.torvalia.skill.SkillHandler;
import dev.torvalia.skill.WarriorSkills;
import dev.torvalia.skill.mage.MageCore;
import dev.torvalia.sound.TorvaliaSounds;
import dev.torvalia.trade.NpcEntities;
import dev.torvalia.trade.NpcHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's common start: every part's init, once, in the order their rules need. */
public final class Torvalia {
    public static final Logger LOGGER = LoggerFactory.getLogger("torvalia");

    private Torvalia() {}

    public static void init() {
        // Config first: the other parts read it while they set up.
        TorvaliaConfig.load();
        // Before any other register: tabs register before items.
        TorvaliaRegistries.init();
        TorvaliaSounds.init();
        // Both channels register on both sides before any packet can be sent.
        TorvaliaNetwork.init();
        CombatNetwork.init();
        PlayerDataStore.initAutoFlush();
        Progression.init();
        // Starts Tasks, Props, the forms and the seven elements; before the other death hooks, since
        // Light can cancel a death that the grave, quiver, echo and dungeon hooks would act on.
        MageCore.init();
        // The first interrupting hurt listener wins: telegraph veto and i-frames before parry and posture.
        PlayerCombat.init();
        // CombatHandler, which passes every hurt to RogueSkills.onHurt first, registers its
        // listener after PlayerCombat's. A telegraph veto or i-frames therefore cancel a hit
        // before any rogue multiplier sees it.
        CombatHandler.init();
        SkillHandler.init();
        WarriorSkills.init();
        RangerSkills.init();
        RogueSkills.init();
        KnifeItems.init();
        StaffItems.init();
        GateLeaveItem.init();
        TrailMarkerItem.init();
        CompoundBow.init();
        // Before the graves, so the quiver (not its loan) is buried.
        QuiverItem.init();
        // The back-worn quiver hooks in right after the quiver item and before the graves.
        QuiverBack.init();
        NpcEntities.init();
        NpcHandler.init();
        GraveRegistries.init();
        MobMaterials.init();
        SpireMobs.init();
        DungeonManager.init();
        EchoEntities.init();
        EchoManager.init();
        TorvaliaCommands.init();
        // The supplier is only called on the client, so ClientHooks and the client classes it
        // touches are never loaded on a dedicated server.
        EnvExecutor.runInEnv(Env.CLIENT, () -> ClientHooks::init);
        LOGGER.info("Torvalia initialised");
    }
}
