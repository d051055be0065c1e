/*
 * Holds the static catalog of every castable skill and answers which of them a player may use.
 * Each constant builds a Skill from an id, an owning class, an optional element, a minimum level,
 * two further numbers and a handler, then registers it in ALL through add. byId and available both
 * scan ALL, so the catalog is fully built once the class has initialised, before either can be
 * called. The two Summoner handlers defined here scale with the Intellect stat through intel. Soul
 * Drain deals indirect-magic damage credited to the caster.
 */
package dev.torvalia.skill;

import dev.torvalia.data.Element;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.Stat;
import dev.torvalia.echo.EchoSkills;
import dev.torvalia.echo.EchoView;
import dev.torvalia.skill.fx.SummonerFx;
import dev.torvalia.skill.fx.Tasks;
import dev.torvalia.skill.mage.DarkSkills;
import dev.torvalia.skill.mage.EarthSkills;
import dev.torvalia.skill.mage.FireSkills;
import dev.torvalia.skill.mage.IceSkills;
import dev.torvalia.skill.mage.LightSkills;
import dev.torvalia.skill.mage.LightningSkills;
import dev.torvalia.skill.mage.WindSkills;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

/**
 * The skill catalog — the Warrior, Rogue, Ranger and Summoner class skills and the Mage element
 * skills — and {@link #available}, which works out what a player can currently cast.
 *
 * <p>Only the Mage has element skills; every other class's skills have no {@link Skill#element()}.
 * For those classes {@link #available} returns every skill of the class with
 * {@code minLevel <= level}. A {@link TorvaliaClass#MAGE Mage} instead gets the skills of each
 * owned element, further gated by {@link SpellPicks#unlocked}.
 *
 * <p>Damage dealt by the skills here goes through {@link Proficiency#damage}.
 */
public final class Skills {

    /**
     * Filled by add while the static initialisers below run, so its order is the declaration
     * order. It must be declared above the skill constants: Java runs static initialisers top to
     * bottom, and if the list came later, add would call ALL.add on a null field and class
     * initialisation would fail. With the entries shown it holds 119 skills: 14 for each of the
     * four non-mage classes and 9 for each of the seven elements.
     */
    public static final List<Skill> ALL = new ArrayList<>();

    // -- Warrior — martial skills solely unlocked by character level ------------------------------------------------------
    public static final Skill SHOCKWAVE     = add(new Skill("shockwave",     TorvaliaClass.WARRIOR,   null, 1, 12, 160, WarriorSkills::shockwave));
    public static final Skill CHARGE        = add(new Skill("charge",        TorvaliaClass.WARRIOR,   null, 3, 10, 120, WarriorSkills::charge));
    public static final Skill WAR_CRY       = add(new Skill("war_cry",       TorvaliaClass.WARRIOR,   null, 5, 20, 400, WarriorSkills::warCry));
    public static final Skill CLEAVE        = add(new Skill("cleave",        TorvaliaClass.WARRIOR,   null, 8, 14, 100, WarriorSkills::cleave));
    public static final Skill IRON_SKIN     = add(new Skill("iron_skin",     TorvaliaClass.WARRIOR,   null, 10, 16, 300, WarriorSkills::ironSkin));
    public static final Skill LEAP_SLAM     = add(new Skill("leap_slam",     TorvaliaClass.WARRIOR,   null, 13, 18, 200, WarriorSkills::leapSlam));
    public static final Skill RENDING_STRIKE = add(new Skill("rending_strike", TorvaliaClass.WARRIOR, null, 16, 16, 160, WarriorSkills::rendingStrike));
    public static final Skill BULWARK       = add(new Skill("bulwark",       TorvaliaClass.WARRIOR,   null, 20, 18, 400, WarriorSkills::bulwark));
    public static final Skill WHIRLWIND     = add(new Skill("whirlwind",     TorvaliaClass.WARRIOR,   null, 27, 24, 240, WarriorSkills::whirlwind));
    public static final Skill SECOND_WIND   = add(new Skill("second_wind",   TorvaliaClass.WARRIOR,   null, 35, 30, 600, WarriorSkills::secondWind));
    public static final Skill CRUSHING_BLOW  = add(new Skill("crushing_blow", TorvaliaClass.WARRIOR,  null, 45, 35, 200, WarriorSkills::crushingBlow));
    public static final Skill BERSERKER_RAGE  = add(new Skill("berserker_rage", TorvaliaClass.WARRIOR,   null, 60, 45, 0, WarriorSkills::berserkerRage));
    public static final Skill EARTHBREAKER   = add(new Skill("earthbreaker",  TorvaliaClass.WARRIOR,    null, 80, 60, 0, WarriorSkills::earthbreaker));
    public static final Skill AVATAR_OF_WAR  = add(new Skill("avatar_of_war", TorvaliaClass.WARRIOR,    null, 100, 80, 0, WarriorSkills::avatarOfWar));

    // -- Rogue ------------------------------------------------------------------------------------------------------------
    public static final Skill SHADOW_STEP    = add(new Skill("shadow_step",    TorvaliaClass.ROGUE,     null, 1, 8, 0, RogueSkills::shadowStep));
    public static final Skill THROWING_KNIVES = add(new Skill("throwing_knives", TorvaliaClass.ROGUE,   null, 3, 10, 0, RogueSkills::throwingKnives));
    public static final Skill VANISH         = add(new Skill("vanish",         TorvaliaClass.ROGUE,     null, 5, 18, 0, RogueSkills::vanish));
    public static final Skill MARK_FOR_DEATH  = add(new Skill("mark_for_death", TorvaliaClass.ROGUE,    null, 8, 12, 0, RogueSkills::markForDeath));
    public static final Skill SHADOW_MELD    = add(new Skill("shadow_meld",    TorvaliaClass.ROGUE,     null, 10, 16, 0, RogueSkills::shadowMeld));
    public static final Skill VENOM_BLADE     = add(new Skill("venom_blade",    TorvaliaClass.ROGUE,    null, 11, 14, 0, RogueSkills::venomBlade));
    public static final Skill BACKSTAB       = add(new Skill("backstab",       TorvaliaClass.ROGUE,     null, 15, 14, 0, RogueSkills::backstab));
    public static final Skill SMOKE_BOMB     = add(new Skill("smoke_bomb",     TorvaliaClass.ROGUE,     null, 20, 20, 0, RogueSkills::smokeBomb));
    public static final Skill FAN_OF_KNIVES   = add(new Skill("fan_of_knives",   TorvaliaClass.ROGUE,    null, 27, 22, 0, RogueSkills::fanOfKnives));
    public static final Skill BLADE_DANCE    = add(new Skill("blade_dance",    TorvaliaClass.ROGUE,     null, 35, 30, 0, RogueSkills::bladeDance));
    public static final Skill EXECUTE        = add(new Skill("execute",        TorvaliaClass.ROGUE,     null, 45, 35, 0, RogueSkills::execute));
    public static final Skill SHADOW_DANCE    = add(new Skill("shadow_dance",   TorvaliaClass.ROGUE,    null, 60, 45, 0, RogueSkills::shadowDance));
    public static final Skill THOUSAND_CUTS   = add(new Skill("thousand_cuts",   TorvaliaClass.ROGUE,   null, 80, 60, 0, RogueSkills::thousandCuts));
    public static final Skill SHADOW_POSSESSION = add(new Skill("shadow_possession", TorvaliaClass.ROGUE, null, 100, 80, 0, RogueSkills::shadowPossession));

    // -- Ranger -----------------------------------------------------------------------------------------------------------
    public static final Skill EAGLE_EYE      = add(new Skill("eagle_eye",      TorvaliaClass.RANGER,    null, 1, 8, 300, RangerSkills::eagleEye));
    public static final Skill HOMING_SHOT     = add(new Skill("homing_shot",    TorvaliaClass.RANGER,   null, 3, 10, 60, RangerSkills::homingShot));
    public static final Skill PIERCING_SHOT   = add(new Skill("piercing_shot",  TorvaliaClass.RANGER,  null, 5, 16, 120, RangerSkills::piercingShot));
    public static final Skill HUNTERS_QUARRY   = add(new Skill("hunters_quarry",  TorvaliaClass.RANGER,  null, 8, 12, 60, RangerSkills::huntersQuarry));
    public static final Skill EVASIVE_ROLL    = add(new Skill("evasive_roll",   TorvaliaClass.RANGER,   null, 10, 10, 100, RangerSkills::evasiveRoll));
    public static final Skill POISON_ARROW    = add(new Skill("poison_arrow",   TorvaliaClass.RANGER,   null, 13, 14, 100, RangerSkills::poisonArrow));
    public static final Skill SNARE_ARROW     = add(new Skill("snare_arrow",    TorvaliaClass.RANGER,   null, 16, 16, 140, RangerSkills::snareArrow));
    public static final Skill MULTISHOT       = add(new Skill("multishot",      TorvaliaClass.RANGER,    null, 20, 18, 120, RangerSkills::multishot));
    public static final Skill RICOCHET        = add(new Skill("ricochet",       TorvaliaClass.RANGER,   null, 27, 22, 140, RangerSkills::ricochet));
    public static final Skill RAIN_OF_ARROWS   = add(new Skill("rain_of_arrows",  TorvaliaClass.RANGER,   null, 35, 30, 300, RangerSkills::rainOfArrows));
    public static final Skill HEADSHOT        = add(new Skill("headshot",       TorvaliaClass.RANGER,    null, 45, 35, 200, RangerSkills::headshot));
    public static final Skill HUNTERS_TRANCE   = add(new Skill("hunters_trance",  TorvaliaClass.RANGER,  null, 60, 45, 0, RangerSkills::huntersTrance));
    public static final Skill ARROW_BARRAGE   = add(new Skill("arrow_barrage",  TorvaliaClass.RANGER,   null, 80, 60, 0, RangerSkills::arrowBarrage));
    public static final Skill APEX_PREDATOR    = add(new Skill("apex_predator",   TorvaliaClass.RANGER,  null, 100, 80, 0, RangerSkills::apexPredator));

    // -- Summoner ---------------------------------------------------------------------------------------------------------
    public static final Skill SPIRIT_WARD    = add(new Skill("spirit_ward",    TorvaliaClass.SUMMONER,  null, 1, 14, 240, Skills::spiritWard));
    public static final Skill SCOUTS_EYE      = add(new Skill("scouts_eye",      TorvaliaClass.SUMMONER,  null, 3, 12, 0, EchoView::cast));
    public static final Skill SOUL_DRAIN     = add(new Skill("soul_drain",     TorvaliaClass.SUMMONER,  null, 5, 16, 140, Skills::soulDrain));
    public static final Skill RALLY      = add(new Skill("rally",       TorvaliaClass.SUMMONER,        null,  7, 10, 100, EchoSkills::rally));
    public static final Skill COMMAND_STRIKE  = add(new Skill("command_strike",  TorvaliaClass.SUMMONER,         null,  10, 14, 120, EchoSkills::commandStrike));
    public static final Skill EMPOWER       = add(new Skill("empower",       TorvaliaClass.SUMMONER,        null,  13, 20, 400, EchoSkills::empower));
    public static final Skill SOUL_LINK      = add(new Skill("soul_link",      TorvaliaClass.SUMMONER,        null,  16, 18, 0,   EchoSkills::soulLink));
    public static final Skill SACRIFICE      = add(new Skill("sacrifice",      TorvaliaClass.SUMMONER,         null,  20, 10, 0,   EchoSkills::sacrifice));
    public static final Skill SOUL_SWAP      = add(new Skill("soul_swap",      TorvaliaClass.SUMMONER,         null,  28, 10, 0,   EchoSkills::soulSwap));
    public static final Skill BIND_CHAINS     = add(new Skill("bind_chains",     TorvaliaClass.SUMMONER,        null,  35, 16, 0,   EchoSkills::bindChains));
    public static final Skill LEGION_CALL     = add(new Skill("legion_call",     TorvaliaClass.SUMMONER,        null,  45, 40, 0,   EchoSkills::legionCall));
    public static final Skill SOUL_STORM      = add(new Skill("soul_storm",      TorvaliaClass.SUMMONER,        null,  60, 36, 0,   EchoSkills::soulStorm));
    public static final Skill ASCENSION       = add(new Skill("ascension",       TorvaliaClass.SUMMONER,        null,  80, 55, 0,   EchoSkills::ascension));
    public static final Skill SOVEREIGNS_DOMAIN = add(new Skill("sovereigns_domain", TorvaliaClass.SUMMONER, null, 100, 80, 0, EchoSkills::sovereignsDomain));

    // -- Fire --------------------------------------------------------------
    public static final Skill FIREBALL       = add(new Skill("fireball",       TorvaliaClass.MAGE, Element.FIRE,      1,  10, 0, FireSkills::fireball));
    public static final Skill FLAME_BURST    = add(new Skill("flame_burst",    TorvaliaClass.MAGE, Element.FIRE,      5,  22, 0, FireSkills::flameBurst));
    public static final Skill IGNITE         = add(new Skill("ignite",         TorvaliaClass.MAGE, Element.FIRE,     10,  18, 0, FireSkills::ignite));
    public static final Skill FLAME_WALL     = add(new Skill("flame_wall",     TorvaliaClass.MAGE, Element.FIRE,     18,  26, 0, FireSkills::flameWall));
    public static final Skill IMMOLATE       = add(new Skill("immolate",       TorvaliaClass.MAGE, Element.FIRE,     28,  34, 0, FireSkills::immolate));
    public static final Skill COMBUSTION     = add(new Skill("combustion",     TorvaliaClass.MAGE, Element.FIRE,     40,  45, 0, FireSkills::combustion));
    public static final Skill METEOR         = add(new Skill("meteor",         TorvaliaClass.MAGE, Element.FIRE,     60,  70, 0, FireSkills::meteor));
    public static final Skill INFERNO        = add(new Skill("inferno",        TorvaliaClass.MAGE, Element.FIRE,     85, 100, 0, FireSkills::inferno));
    public static final Skill IFRIT_FORM     = add(new Skill("ifrit_form",     TorvaliaClass.MAGE, Element.FIRE,    100,  90, 0, FireSkills::ifritForm));

    // -- Ice ---------------------------------------------------------------
    public static final Skill FROST_SHARD    = add(new Skill("frost_shard",    TorvaliaClass.MAGE, Element.ICE,       1,   9, 0, IceSkills::frostShard));
    public static final Skill FROST_NOVA     = add(new Skill("frost_nova",     TorvaliaClass.MAGE, Element.ICE,       5,  22, 0, IceSkills::frostNova));
    public static final Skill ICE_ARMOR      = add(new Skill("ice_armor",      TorvaliaClass.MAGE, Element.ICE,      10,  16, 0, IceSkills::iceArmor));
    public static final Skill GLACIAL_PATH   = add(new Skill("glacial_path",   TorvaliaClass.MAGE, Element.ICE,      18,  24, 0, IceSkills::glacialPath));
    public static final Skill ICICLE_BARRAGE = add(new Skill("icicle_barrage", TorvaliaClass.MAGE, Element.ICE,      28,  30, 0, IceSkills::icicleBarrage));
    public static final Skill SHATTER        = add(new Skill("shatter",        TorvaliaClass.MAGE, Element.ICE,      40,  40, 0, IceSkills::shatter));
    public static final Skill BLIZZARD       = add(new Skill("blizzard",       TorvaliaClass.MAGE, Element.ICE,      60,  65, 0, IceSkills::blizzard));
    public static final Skill ABSOLUTE_ZERO  = add(new Skill("absolute_zero",  TorvaliaClass.MAGE, Element.ICE,      85,  95, 0, IceSkills::absoluteZero));
    public static final Skill FROST_SOVEREIGN = add(new Skill("frost_sovereign", TorvaliaClass.MAGE, Element.ICE, 100, 90, 0, IceSkills::frostSovereign));

    // -- Lightning ---------------------------------------------------------
    public static final Skill ARC_BOLT       = add(new Skill("arc_bolt",       TorvaliaClass.MAGE, Element.LIGHTNING, 1,  10, 0, LightningSkills::arcBolt));
    public static final Skill THUNDER_STORM  = add(new Skill("thunder_storm",  TorvaliaClass.MAGE, Element.LIGHTNING, 5,  24, 0, LightningSkills::thunderStorm));
    public static final Skill STATIC_STEP    = add(new Skill("static_step",    TorvaliaClass.MAGE, Element.LIGHTNING, 10, 16, 0, LightningSkills::staticStep));
    public static final Skill OVERCHARGE     = add(new Skill("overcharge",     TorvaliaClass.MAGE, Element.LIGHTNING, 18, 20, 0, LightningSkills::overcharge));
    public static final Skill CHAIN_LIGHTNING = add(new Skill("chain_lightning", TorvaliaClass.MAGE, Element.LIGHTNING, 28, 30, 0, LightningSkills::chainLightning));
    public static final Skill LIGHTNING_ROD  = add(new Skill("lightning_rod",  TorvaliaClass.MAGE, Element.LIGHTNING, 40, 45, 0, LightningSkills::lightningRod));
    public static final Skill THUNDERSTRIKE  = add(new Skill("thunderstrike",  TorvaliaClass.MAGE, Element.LIGHTNING, 60, 70, 0, LightningSkills::thunderstrike));
    public static final Skill STORM_SURGE    = add(new Skill("storm_surge",    TorvaliaClass.MAGE, Element.LIGHTNING, 85, 90, 0, LightningSkills::stormSurge));
    public static final Skill THUNDER_GOD    = add(new Skill("thunder_god",    TorvaliaClass.MAGE, Element.LIGHTNING, 100, 90, 0, LightningSkills::thunderGod));

    // -- Wind --------------------------------------------------------------
    public static final Skill GUST           = add(new Skill("gust",           TorvaliaClass.MAGE, Element.WIND,      1,  8, 0, WindSkills::gust));
    public static final Skill CYCLONE        = add(new Skill("cyclone",        TorvaliaClass.MAGE, Element.WIND,      5, 20, 0, WindSkills::cyclone));
    public static final Skill AIR_DASH       = add(new Skill("air_dash",       TorvaliaClass.MAGE, Element.WIND,     10, 12, 0, WindSkills::airDash));
    public static final Skill UPDRAFT        = add(new Skill("updraft",        TorvaliaClass.MAGE, Element.WIND,     18, 18, 0, WindSkills::updraft));
    public static final Skill WIND_BLADES    = add(new Skill("wind_blades",    TorvaliaClass.MAGE, Element.WIND,     28, 26, 0, WindSkills::windBlades));
    public static final Skill WIND_BARRIER   = add(new Skill("wind_barrier",   TorvaliaClass.MAGE, Element.WIND,     40, 38, 0, WindSkills::windBarrier));
    public static final Skill TORNADO        = add(new Skill("tornado",        TorvaliaClass.MAGE, Element.WIND,     60, 65, 0, WindSkills::tornado));
    public static final Skill TEMPEST_FLIGHT = add(new Skill("tempest_flight", TorvaliaClass.MAGE, Element.WIND,     85, 80, 0, WindSkills::tempestFlight));
    public static final Skill WIND_AVATAR    = add(new Skill("wind_avatar",    TorvaliaClass.MAGE, Element.WIND,    100, 90, 0, WindSkills::windAvatar));

    // -- Earth -------------------------------------------------------------
    public static final Skill STONE_SPIKE    = add(new Skill("stone_spike",    TorvaliaClass.MAGE, Element.EARTH,     1, 10, 0, EarthSkills::stoneSpike));
    public static final Skill STONE_SKIN     = add(new Skill("stone_skin",     TorvaliaClass.MAGE, Element.EARTH,     5, 18, 0, EarthSkills::stoneSkin));
    public static final Skill STONE_WALL     = add(new Skill("stone_wall",     TorvaliaClass.MAGE, Element.EARTH,    10, 24, 0, EarthSkills::stoneWall));
    public static final Skill TREMOR         = add(new Skill("tremor",         TorvaliaClass.MAGE, Element.EARTH,    18, 26, 0, EarthSkills::tremor));
    public static final Skill BOULDER        = add(new Skill("boulder",        TorvaliaClass.MAGE, Element.EARTH,    28, 32, 0, EarthSkills::boulder));
    public static final Skill BEDROCK        = add(new Skill("bedrock",        TorvaliaClass.MAGE, Element.EARTH,    40, 40, 0, EarthSkills::bedrock));
    public static final Skill EARTHQUAKE     = add(new Skill("earthquake",     TorvaliaClass.MAGE, Element.EARTH,    60, 70, 0, EarthSkills::earthquake));
    public static final Skill LANDSLIDE      = add(new Skill("landslide",      TorvaliaClass.MAGE, Element.EARTH,    85, 90, 0, EarthSkills::landslide));
    public static final Skill TITAN_FORM     = add(new Skill("titan_form",     TorvaliaClass.MAGE, Element.EARTH,   100, 90, 0, EarthSkills::titanForm));

    // -- Light -------------------------------------------------------------
    public static final Skill RADIANT_BOLT   = add(new Skill("radiant_bolt",   TorvaliaClass.MAGE, Element.LIGHT,     1, 10, 0, LightSkills::radiantBolt));
    public static final Skill SANCTUARY      = add(new Skill("sanctuary",      TorvaliaClass.MAGE, Element.LIGHT,     5, 20, 0, LightSkills::sanctuary));
    public static final Skill MENDING_LIGHT  = add(new Skill("mending_light",  TorvaliaClass.MAGE, Element.LIGHT,    10, 22, 0, LightSkills::mendingLight));
    public static final Skill BLINDING_FLASH = add(new Skill("blinding_flash", TorvaliaClass.MAGE, Element.LIGHT,    18, 20, 0, LightSkills::blindingFlash));
    public static final Skill HOLY_SMITE     = add(new Skill("holy_smite",     TorvaliaClass.MAGE, Element.LIGHT,    28, 32, 0, LightSkills::holySmite));
    public static final Skill AEGIS          = add(new Skill("aegis",          TorvaliaClass.MAGE, Element.LIGHT,    40, 40, 0, LightSkills::aegis));
    public static final Skill JUDGEMENT      = add(new Skill("judgement",      TorvaliaClass.MAGE, Element.LIGHT,    60, 70, 0, LightSkills::judgement));
    public static final Skill RESURRECTION   = add(new Skill("resurrection",   TorvaliaClass.MAGE, Element.LIGHT,    85, 100, 0, LightSkills::resurrection));
    public static final Skill SERAPH_FORM    = add(new Skill("seraph_form",    TorvaliaClass.MAGE, Element.LIGHT,   100, 90, 0, LightSkills::seraphForm));

    // -- Dark --------------------------------------------------------------
    public static final Skill SHADOW_BOLT    = add(new Skill("shadow_bolt",    TorvaliaClass.MAGE, Element.DARK,      1, 10, 0, DarkSkills::shadowBolt));
    public static final Skill VOID_GRASP     = add(new Skill("void_grasp",     TorvaliaClass.MAGE, Element.DARK,      5, 20, 0, DarkSkills::voidGrasp));
    public static final Skill HEX            = add(new Skill("hex",            TorvaliaClass.MAGE, Element.DARK,     10, 14, 0, DarkSkills::hex));
    public static final Skill LIFE_SIPHON    = add(new Skill("life_siphon",    TorvaliaClass.MAGE, Element.DARK,     18, 28, 0, DarkSkills::lifeSiphon));
    public static final Skill DREAD          = add(new Skill("dread",          TorvaliaClass.MAGE, Element.DARK,     28, 30, 0, DarkSkills::dread));
    public static final Skill SOUL_HARVEST   = add(new Skill("soul_harvest",   TorvaliaClass.MAGE, Element.DARK,     40, 42, 0, DarkSkills::soulHarvest));
    public static final Skill BLACK_HOLE     = add(new Skill("black_hole",     TorvaliaClass.MAGE, Element.DARK,     60, 70, 0, DarkSkills::blackHole));
    public static final Skill ECLIPSE        = add(new Skill("eclipse",        TorvaliaClass.MAGE, Element.DARK,     85, 95, 0, DarkSkills::eclipse));
    public static final Skill VOID_LORD      = add(new Skill("void_lord",      TorvaliaClass.MAGE, Element.DARK,    100, 90, 0, DarkSkills::voidLord));

    /**
     * Private so that the class, a holder of static constants and helpers, is never instantiated.
     */
    private Skills() {
    }

    /**
     * Appends to ALL and hands back the same instance, so each constant can be declared and
     * registered in a single expression. No duplicate check is made; a repeated id would simply
     * add a second entry.
     */
    private static Skill add(Skill s) {
        ALL.add(s);
        return s;
    }

    /**
     * Linear scan of ALL in declaration order. The first skill whose id equals the argument is
     * returned, so if two skills ever shared an id, the one declared earlier would win. When
     * nothing matches, including a null argument (equals(null) is false for the literal ids here),
     * the result is null. Callers must handle that case.
     */
    public static Skill byId(String id) {
        for (Skill s : ALL) {
            if (s.id().equals(id)) {
                return s;
            }
        }
        return null;
    }

    /**
     * Every skill the player may currently cast, given their class, owned elements, spell picks and
     * character level. Returns an empty list for an unknown class.
     */
    public static List<Skill> available(String classId, List<String> elements, List<String> picks, int level) {
        // The class id is resolved first. Anything that does not resolve to a class falls through
        // to the empty list just below, so an unknown id yields no skills rather than an
        // exception.
        TorvaliaClass cls = TorvaliaClass.byId(classId);
        List<Skill> out = new ArrayList<>();
        if (cls == null) {
            return out;
        }
        // Non-mage classes (Warrior, Rogue, Ranger, Summoner) have only class skills with no element
        // and a single fixed path that unlocks purely by level: every skill of the class with
        // minLevel <= level.
        if (cls != TorvaliaClass.MAGE) {
            // Only owner and minLevel are checked; the elements and picks arguments are ignored
            // here. Example: a Warrior at level 10 gets Shockwave, Charge, War Cry, Cleave and
            // Iron Skin, whose minimum levels are 1, 3, 5, 8 and 10. A level below 1 gives an
            // empty list, and level 100 or higher gives all 14 skills of the class.
            for (Skill s : ALL) {
                if (s.owner() == cls && level >= s.minLevel()) {
                    out.add(s);
                }
            }
            return out;
        }
        // Mage: element skills appear once the element is owned, the level is reached and the
        // spell-pick unlock requirements have been met.
        for (String elementId : elements) {
            // Every Mage skill declared here has a non-null element. A null result from
            // Element.byId therefore matches none of them, and such an id adds nothing to the
            // list.
            Element element = Element.byId(elementId);
            for (Skill s : ALL) {
                if (s.owner() == TorvaliaClass.MAGE && s.element() == element && level >= s.minLevel()
                        && SpellPicks.unlocked(s, elements.size(), picks)) {
                    out.add(s);
                }
            }
        }
        // For a Mage, an empty elements list skips the loop entirely, so an empty list is returned
        // whatever the level.
        return out;
    }

    // -- helpers ---------------------------------------------------------------------------------

    /** Indirect magic damage attributed to the caster. */
    private static DamageSource magic(ServerPlayer player, ServerLevel level) {
        // Both the direct and the causing entity are the caster. Any kill, and anything else that
        // reads the source's attacker, is attributed to the player.
        return level.damageSources().indirectMagic(player, player);
    }

    private static float intel(PlayerData data, double base, double scale) {
        // A linear Intellect scaling that is computed in double and narrowed to float for the
        // health and damage APIs. Example: with base 6.0, scale 0.5 and an Intellect of 20, the
        // result is 6.0 + 0.5 × 20 = 16.0.
        return (float) (base + scale * data.get(Stat.INTELLECT));
    }

    // -- Summoner skills implemented here ---------------------------------------------------------

    /** Spirit Ward — heals the caster and grants Absorption. */
    private static boolean spiritWard(ServerPlayer player, ServerLevel level, PlayerData data) {
        // The heal grows with Intellect. With 20 Intellect it restores 16 health, and with 0
        // Intellect it restores the 6.0 base.
        player.heal(intel(data, 6.0, 0.5));
        // Absorption at amplifier 0, which is level I, for 200 ticks, which is 10 seconds at
        // Minecraft's 20 ticks per second.
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 0));
        // The visual helper is given the same 200 that is used as the Absorption duration above.
        SummonerFx.spiritWard(player, 200);
        Tasks.sound(player, level, TorvaliaSounds.of(SoundEvents.AMETHYST_BLOCK_CHIME), 1.0f);
        // Nothing in this skill can fail, so every cast reports success.
        return true;
    }

    /** Soul Drain — damages the first foe along the caster's line of sight and heals for half the damage. */
    private static boolean soulDrain(ServerPlayer player, ServerLevel level, PlayerData data) {
        // Casts a ray up to 16.0 blocks along the caster's view, passing 1 as the fourth argument
        // and SOUL particles for the visual. The result is a list of hit entities, and only its
        // first element is used below.
        var hits = SkillTargeting.ray(player, level, 16.0, 1, ParticleTypes.SOUL);
        // The sound plays before the hit check, so a cast that misses is still heard.
        Tasks.sound(player, level, TorvaliaSounds.of(SoundEvents.SOUL_ESCAPE.value()), 1.0f);
        if (hits.isEmpty()) {
            // An empty result returns false before any damage, healing or drain effect happens.
            return false; // nothing hit
        }
        // The raw value is 4.0 plus 0.6 per point of Intellect. Example: 20 Intellect gives 4.0 +
        // 12.0 = 16.0.
        float damage = intel(data, 4.0, 0.6);
        SummonerFx.drain(player, hits.get(0));
        // The raw value is passed through Proficiency.damage before being applied, using the
        // caster-attributed magic source. The amount the target actually takes can therefore
        // differ from the local damage variable.
        hits.get(0).hurtServer(level, magic(player, level), Proficiency.damage(player, damage));
        // Healing is half of the raw, pre-Proficiency value, not of the damage actually dealt.
        // With 20 Intellect the heal is 8.0 health, whatever Proficiency.damage returns.
        player.heal(damage * 0.5f);
        return true;
    }
}
