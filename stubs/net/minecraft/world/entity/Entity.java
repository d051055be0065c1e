// Stand-in for Minecraft's Entity: position, motion, rotation, size, tags, names, flags, riding and removal, kept in fields.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final InsideBlockEffectApplier APPLIER = new InsideBlockEffectApplier() {};

    private final EntityType<?> type;
    private Level level;
    private int id = NEXT_ID.getAndIncrement();
    protected UUID uuid = UUID.randomUUID();
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;

    private double x;
    private double y;
    private double z;
    public double xo;
    public double yo;
    public double zo;
    private float yRot;
    private float xRot;
    public float yRotO;
    public float xRotO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    public double fallDistance;

    public int tickCount;
    public int invulnerableTime;
    /** Set by the project after changing motion so the client is told; the stand-in has nothing to send. */
    public boolean needsSync;

    private int remainingFireTicks;
    private int ticksFrozen;
    private final Set<String> tags = new HashSet<>();
    private Component customName;
    private boolean customNameVisible;
    private boolean noGravity;
    private boolean invulnerable;
    private boolean glowing;
    private boolean invisible;
    private boolean silent;
    private boolean shiftKeyDown;
    private boolean removed;

    private Entity vehicle;
    private final List<Entity> passengers = new ArrayList<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder();
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public Holder<EntityType<?>> typeHolder() {
        return type.builtInRegistryHolder();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Level level() {
        return level;
    }

    /** Host-facing: moves the entity to another level (the levels add and remove it themselves). */
    public void setLevel(Level level) {
        this.level = level;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    // ---- position and rotation ----

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    /** The height at this fraction of the entity's height above its feet. */
    public double getY(double fraction) {
        return y + getBbHeight() * fraction;
    }

    public double getZ() {
        return z;
    }

    public int getBlockX() {
        return (int) Math.floor(x);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    /** Places the entity and its old position here, facing the given way. */
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.xo = x;
        this.yo = y;
        this.zo = z;
        setYRot(yRot);
        setXRot(xRot);
        this.yRotO = yRot;
        this.xRotO = xRot;
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = Math.max(-90f, Math.min(90f, xRot));
    }

    protected void setRot(float yRot, float xRot) {
        setYRot(yRot % 360f);
        setXRot(xRot % 360f);
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(xRot, yRot);
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        int quarter = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (quarter) {
            case 0 -> Direction.SOUTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.NORTH;
            default -> Direction.EAST;
        };
    }

    public float getEyeHeight() {
        return type.eyeHeight() * getScale();
    }

    public double getEyeY() {
        return y + getEyeHeight();
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, getEyeY(), z);
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.x, other.y, other.z);
    }

    public float distanceTo(Entity other) {
        return (float) Math.sqrt(distanceToSqr(other));
    }

    // ---- size ----

    /** 1 for most entities; living ones read their SCALE attribute. */
    public float getScale() {
        return 1.0f;
    }

    public float getBbWidth() {
        return type.width() * getScale();
    }

    public float getBbHeight() {
        return type.height() * getScale();
    }

    public AABB getBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(x - half, y, z - half, x + half, y + getBbHeight(), z + half);
    }

    /** The size is read from the type and the scale each time, so there is nothing to recompute. */
    public void refreshDimensions() {
    }

    public Pose getPose() {
        // The pose comes from the shift key alone, unlike Minecraft, where the pose is stored as
        // synced data and set on its own.
        return shiftKeyDown ? Pose.CROUCHING : Pose.STANDING;
    }

    // ---- motion ----

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public Vec3 getKnownMovement() {
        return deltaMovement;
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public void resetFallDistance() {
        fallDistance = 0;
    }

    public boolean isNoGravity() {
        return noGravity;
    }

    public void setNoGravity(boolean noGravity) {
        this.noGravity = noGravity;
    }

    /**
     * Every entity falls by 0.08 per tick here, unlike Minecraft, whose base Entity gives 0 and
     * leaves falling subclasses to set their own gravity.
     */
    protected double getDefaultGravity() {
        return 0.08;
    }

    /** Moves by the given amount; landing on a block with a collision shape stops the fall there. */
    public void move(MoverType type, Vec3 motion) {
        // Only the block at the new feet position can stop a downward move, and nothing stops
        // sideways or upward moves, unlike Minecraft, which collides the whole box with block
        // shapes on every axis. Example: falling by 0.5 from y 65.3 onto a solid block at y 64
        // sets the feet to 65.0, on ground.
        double nx = x + motion.x;
        double ny = y + motion.y;
        double nz = z + motion.z;
        boolean ground = false;
        if (motion.y <= 0) {
            BlockPos feet = BlockPos.containing(nx, ny, nz);
            if (blocksMotion(feet)) {
                ny = feet.getY() + 1;
                ground = true;
            } else if (ny == Math.floor(ny) && blocksMotion(feet.below())) {
                ground = true;
            }
        }
        if (motion.y < 0 && !ground) {
            fallDistance -= motion.y;
        }
        setPos(nx, ny, nz);
        onGround = ground;
        if (ground) {
            fallDistance = 0;
            if (deltaMovement.y < 0) deltaMovement = new Vec3(deltaMovement.x, 0, deltaMovement.z);
        }
    }

    private boolean blocksMotion(BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return !state.isAir() && !state.getCollisionShape(level, pos).isEmpty();
    }

    /** One step of plain flight: gravity unless switched off, the move, then drag. */
    protected void applyMotion() {
        if (!noGravity) {
            deltaMovement = deltaMovement.add(0, -getDefaultGravity(), 0);
        }
        move(MoverType.SELF, deltaMovement);
        double drag = onGround ? 0.6 : 0.91;
        deltaMovement = new Vec3(deltaMovement.x * drag, deltaMovement.y * 0.98, deltaMovement.z * drag);
    }

    public boolean isInWater() {
        // Only a water block at the feet counts, unlike Minecraft, which tests the water fluid
        // across the bounding box, so waterlogged blocks count there but not here.
        return level.getBlockState(blockPosition()).is(Blocks.WATER);
    }

    public boolean isInLava() {
        return level.getBlockState(blockPosition()).is(Blocks.LAVA);
    }

    // ---- ticking ----

    public void tick() {
        // Minecraft's Entity.tick only calls baseTick; this stub also moves an unridden entity and
        // applies the blocks it is inside.
        baseTick();
        if (vehicle == null) {
            applyMotion();
        }
        checkInsideBlocks();
    }

    /** Old position and rotation, age, the hurt and fire timers; a rider follows its vehicle. */
    protected void baseTick() {
        xo = x;
        yo = y;
        zo = z;
        yRotO = yRot;
        xRotO = xRot;
        tickCount++;
        if (invulnerableTime > 0) invulnerableTime--;
        // Burning only counts down here, with no fire damage, freezing or portal handling, unlike
        // Minecraft's baseTick.
        if (remainingFireTicks > 0) remainingFireTicks--;
        if (vehicle != null) {
            if (vehicle.isRemoved()) {
                stopRiding();
            } else {
                setPos(vehicle.x, vehicle.y + vehicle.getBbHeight() * 0.75, vehicle.z);
            }
        }
    }

    /** Calls entityInside on every block the bounding box overlaps. */
    protected void checkInsideBlocks() {
        if (removed) return;
        Level at = level;
        AABB box = getBoundingBox();
        BlockPos min = BlockPos.containing(box.minX, box.minY, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (int bx = min.getX(); bx <= max.getX(); bx++) {
            for (int by = min.getY(); by <= max.getY(); by++) {
                for (int bz = min.getZ(); bz <= max.getZ(); bz++) {
                    BlockPos pos = new BlockPos(bx, by, bz);
                    BlockState state = at.getBlockState(pos);
                    if (state.isAir()) continue;
                    state.entityInside(at, pos, this, APPLIER, true);
                    // A portal may have moved the entity; the rest of the old box no longer applies.
                    if (removed || level != at) return;
                }
            }
        }
    }

    // ---- fire and frost ----

    public int getRemainingFireTicks() {
        return remainingFireTicks;
    }

    public void setRemainingFireTicks(int ticks) {
        this.remainingFireTicks = ticks;
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    public boolean isOnFire() {
        return remainingFireTicks > 0;
    }

    public int getTicksRequiredToFreeze() {
        return 140;
    }

    public void setTicksFrozen(int ticks) {
        this.ticksFrozen = ticks;
    }

    // ---- tags, names, flags ----

    public Set<String> entityTags() {
        return tags;
    }

    public boolean addTag(String tag) {
        return tags.add(tag);
    }

    public boolean removeTag(String tag) {
        return tags.remove(tag);
    }

    /** Host-facing: takes in a command's data: the UUID (four ints) and the Tags, where it names them. */
    public void load(CompoundTag tag) {
        // Only UUID and Tags are read, unlike Minecraft, whose load also restores position,
        // motion, rotation, custom name, flags and more.
        tag.getIntArray("UUID").ifPresent(a -> uuid = new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL,
                (long) a[2] << 32 | a[3] & 0xFFFFFFFFL));
        if (tag.contains("Tags")) {
            tags.clear();
            tag.getListOrEmpty("Tags").forEach(t -> tags.add(String.valueOf(t)));
        }
    }

    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(Component name) {
        this.customName = name;
    }

    public void setCustomNameVisible(boolean visible) {
        this.customNameVisible = visible;
    }

    /** The custom name, else the type's name. */
    public Component getName() {
        return customName != null ? customName : type.getDescription();
    }

    public Component getDisplayName() {
        return getName();
    }

    public String getScoreboardName() {
        return uuid.toString();
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void setGlowingTag(boolean glowing) {
        this.glowing = glowing;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public void setInvisible(boolean invisible) {
        this.invisible = invisible;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean down) {
        this.shiftKeyDown = down;
    }

    public boolean isSpectator() {
        return false;
    }

    /** Whether hits and aim can land on this entity. */
    public boolean isPickable() {
        return false;
    }

    public boolean isPushable() {
        return false;
    }

    /** Whether the level keeps this entity when it saves. */
    public boolean shouldBeSaved() {
        return !removed;
    }

    // ---- damage and removal ----

    /** Entities without health take no damage. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public boolean isAlive() {
        return !removed;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Marks the entity removed; its level drops it on its next tick. */
    public void discard() {
        removed = true;
        ejectPassengers();
        stopRiding();
    }

    /** Host-facing: right-click on this entity by a player. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** Drops the stack here as an item entity. */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        // No pickup delay is set on the dropped item, unlike Minecraft, which gives it the default
        // delay.
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x, y, z, stack);
        return level.addFreshEntity(item) ? item : null;
    }

    // ---- teleporting ----

    public void teleportTo(double x, double y, double z) {
        snapTo(x, y, z, yRot, xRot);
    }

    /** Moves to the position in the level (changing levels when it differs); rotations in relatives are offsets. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<Relative> relatives,
                              float yRot, float xRot, boolean setCamera) {
        // Only the rotation relatives are honoured, and X, Y, Z, the delta relatives and setCamera
        // are ignored, unlike Minecraft, where relative coordinates are offsets too.
        float newY = relatives.contains(Relative.Y_ROT) ? this.yRot + yRot : yRot;
        float newX = relatives.contains(Relative.X_ROT) ? this.xRot + xRot : xRot;
        stopRiding();
        if (target != level) {
            level.removeEntity(this);
            setLevel(target);
            snapTo(x, y, z, newY, newX);
            target.addFreshEntity(this);
        } else {
            snapTo(x, y, z, newY, newX);
        }
        setDeltaMovement(Vec3.ZERO);
        resetFallDistance();
        return true;
    }

    /**
     * The same entity is returned even when the level changes, unlike Minecraft, which replaces a
     * non-player entity with a new copy in the target level.
     */
    public Entity teleport(TeleportTransition transition) {
        Vec3 pos = transition.position();
        teleportTo(transition.newLevel(), pos.x, pos.y, pos.z, Set.of(), transition.yRot(), transition.xRot(), false);
        transition.postTeleportTransition().onTransition(this);
        return this;
    }

    // ---- riding ----

    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || vehicle == this.vehicle) return false;
        stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        // Riders sit at three quarters of the vehicle's height, unlike Minecraft, which uses the
        // vehicle's passenger attachment points. No canRide or passenger-capacity check runs here
        // either.
        setPos(vehicle.x, vehicle.y + vehicle.getBbHeight() * 0.75, vehicle.z);
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            vehicle.passengers.remove(this);
            vehicle = null;
        }
    }

    public void ejectPassengers() {
        for (Entity passenger : new ArrayList<>(passengers)) passenger.stopRiding();
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public boolean isPassenger() {
        return vehicle != null;
    }

    public boolean isVehicle() {
        return !passengers.isEmpty();
    }

    public Entity getFirstPassenger() {
        return passengers.isEmpty() ? null : passengers.get(0);
    }
}
