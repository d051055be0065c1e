package dev.torvalia.sound;

/**
 * The vanilla sound events Torvalia registers a same-path replacement for,
 * by registry path.
 */
final class SoundPaths {

    /**
     * Each path must match the vanilla registry path exactly; TorvaliaSounds.of compares only the
     * path, so a typo silently leaves the vanilla sound in use. A matching sound asset must exist
     * under the torvalia namespace.
     */
    static final String[] PATHS = {
            "block.amethyst_block.break", "block.amethyst_block.chime",
            "block.amethyst_block.place", "block.amethyst_block.resonate",
            "block.anvil.land", "block.anvil.place",
            "block.beacon.activate", "block.beacon.ambient",
            "block.beacon.deactivate", "block.beacon.power_select",
            "block.brewing_stand.brew", "block.chain.place",
            "block.enchantment_table.use", "block.end_portal.spawn",
            "block.glass.break", "block.glass.place",
            "block.portal.ambient", "block.portal.travel",
            "block.stone.break", "block.stone.place", "block.wood.break",
            "entity.arrow.hit_player", "entity.arrow.shoot",
            "entity.blaze.ambient", "entity.blaze.shoot",
            "entity.breeze.wind_burst", "entity.ender_dragon.growl",
            "entity.enderman.teleport", "entity.evoker.cast_spell",
            "entity.evoker.prepare_summon", "entity.firework_rocket.blast",
            "entity.generic.drink", "entity.generic.explode",
            "entity.lightning_bolt.impact", "entity.lightning_bolt.thunder",
            "entity.player.attack.crit", "entity.player.attack.knockback",
            "entity.player.attack.strong", "entity.player.attack.sweep",
            "entity.player.hurt_freeze", "entity.player.levelup",
            "entity.ravager.roar", "entity.ravager.step",
            "entity.splash_potion.break", "entity.warden.emerge",
            "entity.warden.roar", "entity.warden.sonic_boom",
            "entity.warden.sonic_charge", "entity.witch.throw",
            "entity.wither.ambient", "entity.wither.shoot",
            "entity.wither.spawn", "item.book.page_turn",
            "item.crossbow.shoot", "item.firecharge.use",
            "item.mace.smash_air", "item.mace.smash_ground",
            "item.shield.block", "item.totem.use",
            "item.trident.thunder", "particle.soul_escape",
            "ui.toast.challenge_complete"
    };

    private SoundPaths() {
    }
}
