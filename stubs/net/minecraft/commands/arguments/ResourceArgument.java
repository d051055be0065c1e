// Stand-in for Minecraft's ResourceArgument: an id on the command line, resolved in the named registry.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;

public class ResourceArgument<T> implements ArgumentType<Holder<T>> {
    private final ResourceKey<? extends Registry<T>> registryKey;

    private ResourceArgument(ResourceKey<? extends Registry<T>> registryKey) {
        this.registryKey = registryKey;
    }

    /** {@code context} (the command build context) is not read; the id is looked up in the registry of {@code key}. */
    public static <T> ResourceArgument<T> resource(Object context, ResourceKey<? extends Registry<T>> key) {
        return new ResourceArgument<>(key);
    }

    /**
     * There is no summonable check here, whereas vanilla rejects entity types that cannot be
     * summoned.
     */
    @SuppressWarnings("unchecked")
    public static Holder<EntityType<?>> getSummonableEntityType(CommandContext<CommandSourceStack> context, String name) {
        return (Holder<EntityType<?>>) context.getArgument(name, Holder.class);
    }

    @Override
    public Holder<T> parse(String word) throws CommandSyntaxException {
        if (word.isEmpty()) throw new CommandSyntaxException("Expected an id");
        Identifier id;
        try {
            id = Identifier.parse(word);
        } catch (IllegalArgumentException e) {
            throw new CommandSyntaxException("Invalid id '" + word + "'");
        }
        // The id is resolved in the built-in registries when parsed, not through the build context
        // as in vanilla.
        T value = BuiltInRegistries.registry(registryKey).getOptional(id).orElse(null);
        if (value == null) {
            throw new CommandSyntaxException("Unknown " + registryKey.identifier().getPath().replace('_', ' ')
                    + " '" + id + "'");
        }
        return Holder.direct(value);
    }
}
