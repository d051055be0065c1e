// Stand-in for Minecraft's Level: its blocks (flat or empty where unset), block entities, entities and clock.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import com.mojang.serialization.Codec;

import dev.architectury.event.events.common.EntityEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(Registries.DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    /** A dimension key saved as its id, e.g. "minecraft:overworld". */
    public static final Codec<ResourceKey<Level>> RESOURCE_KEY_CODEC = Codec.STRING.xmap(
            s -> ResourceKey.create(Registries.DIMENSION, Identifier.parse(s)), k -> k.identifier().toString());

    private static final int MIN_Y = -64;
    private static final int HEIGHT = 384;
    /** The flat world's stone reaches up to (not including) this height. */
    private static final int FLAT_TOP = 64;

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final boolean flat;
    private final RandomSource random = RandomSource.create();
    private final DamageSources damageSources = new DamageSources();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    /** Host-facing: a flat level has stone below y 64 where nothing was set; other levels are empty. */
    protected Level(ResourceKey<Level> dimension, boolean clientSide, boolean flat) {
        this.dimension = dimension;
        this.clientSide = clientSide;
        this.flat = flat;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public boolean isClientSide() {
        return clientSide;
    }

    /** The server running this level; null on the client. */
    public MinecraftServer getServer() {
        return null;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return RegistryAccess.BUILT_IN;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public long getGameTime() {
        return gameTime;
    }

    // ---- height ----

    public int getMinY() {
        // Fixed at -64 to 319 for every dimension here; Minecraft takes the range from the
        // dimension type.
        return MIN_Y;
    }

    public int getHeight() {
        return HEIGHT;
    }

    public int getMaxY() {
        return MIN_Y + HEIGHT - 1;
    }

    public int getSeaLevel() {
        // Fixed at 63 for every dimension here; Minecraft takes it from the dimension's generator.
        return FLAT_TOP - 1;
    }

    private boolean outsideBuildHeight(int y) {
        return y < MIN_Y || y > getMaxY();
    }

    // ---- chunks and blocks ----

    /** Host-facing: what an unset cell at height y holds. */
    public BlockState generatedBlock(int y) {
        return flat && y < FLAT_TOP ? Blocks.STONE.defaultBlockState() : Blocks.AIR.defaultBlockState();
    }

    /** The chunk column at chunk coordinates x, z (made on first use). */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(((long) x << 32) | (z & 0xFFFFFFFFL), k -> new LevelChunk(this));
    }

    /** Whether the chunk is loaded; every chunk of a plain level is. */
    public boolean hasChunk(int x, int z) {
        // Always true here; Minecraft gives false for a chunk that is not loaded.
        return true;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isLoaded(BlockPos pos) {
        return !outsideBuildHeight(pos.getY()) && hasChunkAt(pos);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Plain air here; Minecraft gives void air outside the build height.
        if (outsideBuildHeight(pos.getY())) return Blocks.AIR.defaultBlockState();
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockState(pos);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean isEmptyBlock(BlockPos pos) {
        return getBlockState(pos).isAir();
    }

    /**
     * Sets the block (flags are ignored); a new block drops the old block entity and, for an entity block, gets its
     * own. False when nothing changed or the position is outside the build height.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (outsideBuildHeight(pos.getY())) return false;
        LevelChunk chunk = getChunk(pos.getX() >> 4, pos.getZ() >> 4);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) return false;
        BlockPos at = pos.immutable();
        chunk.setBlockState(at, state);
        if (old.getBlock() != state.getBlock()) {
            chunk.removeBlockEntity(at);
            if (state.getBlock() instanceof EntityBlock eb) {
                BlockEntity be = eb.newBlockEntity(at, state);
                if (be != null) {
                    be.setLevel(this);
                    chunk.setBlockEntity(be);
                }
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always leaves air and ignores isMoving; Minecraft leaves the old block's fluid, so water
        // stays where a waterlogged block was.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        if (outsideBuildHeight(pos.getY())) return null;
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4).getBlockEntity(pos);
    }

    /** One above the highest block in the column that blocks motion or holds a fluid (the bottom if none). */
    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here; Minecraft picks which blocks count by type.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxY(); y >= MIN_Y; y--) {
            BlockState s = getBlockState(p.set(x, y, z));
            if (s.isSolid() || !s.getFluidState().isEmpty()) return y + 1;
        }
        return MIN_Y;
    }

    /** Nothing but air above pos, up to the top of the level. */
    public boolean canSeeSky(BlockPos pos) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = pos.getY() + 1; y <= getMaxY(); y++) {
            if (!getBlockState(p.set(pos.getX(), y, pos.getZ())).isAir()) return false;
        }
        return true;
    }

    /**
     * The light at pos: 15 under open sky, else the brightest light-giving block nearby, one level less per block
     * of distance (walls are not taken into account).
     */
    public int getMaxLocalRawBrightness(BlockPos pos) {
        // Open sky gives 15 at any time here; Minecraft lowers sky light by time of day and
        // weather.
        if (canSeeSky(pos)) return 15;
        int best = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -14; dx <= 14; dx++) {
            for (int dy = -14; dy <= 14; dy++) {
                for (int dz = -14; dz <= 14; dz++) {
                    int d = Math.abs(dx) + Math.abs(dy) + Math.abs(dz);
                    if (d >= 15 - best) continue;
                    int light = getBlockState(p.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz))
                            .getLightEmission() - d;
                    if (light > best) best = light;
                }
            }
        }
        return best;
    }

    /** No block's collision shape overlaps the box. */
    public boolean noCollision(Entity entity, AABB box) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++) {
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++) {
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockState s = getBlockState(p.set(x, y, z));
                    for (AABB b : s.getCollisionShape(this, p).toAabbs()) {
                        if (b.move(x, y, z).intersects(box)) return false;
                    }
                }
            }
        }
        return true;
    }

    /** Walks the blocks along the ray and gives the first shape it enters, or a miss at the ray's end. */
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        int x = (int) Math.floor(from.x);
        int y = (int) Math.floor(from.y);
        int z = (int) Math.floor(from.z);
        int stepX = (int) Math.signum(dx);
        int stepY = (int) Math.signum(dy);
        int stepZ = (int) Math.signum(dz);
        double deltaX = stepX == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dx);
        double deltaY = stepY == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dy);
        double deltaZ = stepZ == 0 ? Double.MAX_VALUE : 1.0 / Math.abs(dz);
        double maxX = stepX == 0 ? Double.MAX_VALUE : (stepX > 0 ? x + 1 - from.x : from.x - x) * deltaX;
        double maxY = stepY == 0 ? Double.MAX_VALUE : (stepY > 0 ? y + 1 - from.y : from.y - y) * deltaY;
        double maxZ = stepZ == 0 ? Double.MAX_VALUE : (stepZ > 0 ? z + 1 - from.z : from.z - z) * deltaZ;
        while (true) {
            BlockHitResult hit = clipBlock(context, new BlockPos(x, y, z), from, to);
            if (hit != null) return hit;
            if (maxX <= maxY && maxX <= maxZ) {
                if (maxX > 1.0) break;
                x += stepX;
                maxX += deltaX;
            } else if (maxY <= maxZ) {
                if (maxY > 1.0) break;
                y += stepY;
                maxY += deltaY;
            } else {
                if (maxZ > 1.0) break;
                z += stepZ;
                maxZ += deltaZ;
            }
        }
        return BlockHitResult.miss(to, nearest(from.x - to.x, from.y - to.y, from.z - to.z), BlockPos.containing(to));
    }

    private BlockHitResult clipBlock(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        if (outsideBuildHeight(pos.getY())) return null;
        BlockState state = getBlockState(pos);
        if (state.isAir()) return null;
        Vec3 best = null;
        AABB bestBox = null;
        for (AABB b : context.getBlockShape(state, this, pos).toAabbs()) {
            AABB box = b.move(pos.getX(), pos.getY(), pos.getZ());
            Optional<Vec3> hit = box.clip(from, to);
            if (hit.isPresent() && (best == null || hit.get().distanceToSqr(from) < best.distanceToSqr(from))) {
                best = hit.get();
                bestBox = box;
            }
        }
        if (best == null) return null;
        return new BlockHitResult(best, face(bestBox, best), pos, false);
    }

    /** The face of the box the point lies on. */
    private static Direction face(AABB box, Vec3 p) {
        double e = 1.0E-7;
        if (Math.abs(p.x - box.minX) < e) return Direction.WEST;
        if (Math.abs(p.x - box.maxX) < e) return Direction.EAST;
        if (Math.abs(p.y - box.minY) < e) return Direction.DOWN;
        if (Math.abs(p.y - box.maxY) < e) return Direction.UP;
        if (Math.abs(p.z - box.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }

    /** The direction closest to the vector. */
    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x);
        double ay = Math.abs(y);
        double az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    // ---- entities ----

    /** Adds the entity unless an EntityEvent.ADD listener interrupts (or it is already here). */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        if (EntityEvent.ADD.invoker().add(entity, this).interruptsFurtherEvaluation()) return false;
        entities.add(entity);
        return true;
    }

    /** Host-facing: takes the entity out without an event (e.g. when it moves to another level). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** Host-facing: the entities here that are not removed. */
    public List<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (!e.isRemoved()) out.add(e);
        }
        return out;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) {
            if (e.getId() == id && !e.isRemoved()) return e;
        }
        return null;
    }

    /** Entities other than {@code except} whose box overlaps {@code box} and that match. */
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    /** Host-facing: one tick: the clock, then each entity (a copy of the list), then the removed ones go. */
    public void tick() {
        gameTime++;
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.isRemoved()) e.tick();
        }
        entities.removeIf(Entity::isRemoved);
    }

    // ---- sounds (nothing is played) ----

    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume,
            float pitch) {
    }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category,
            float volume, float pitch) {
    }
}
