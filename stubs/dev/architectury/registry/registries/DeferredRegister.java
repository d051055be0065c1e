// Stand-in for Architectury's DeferredRegister: keeps name -> supplier entries and, on register(),
// creates each value and adds it to the stand-in registry under modid:name.
package dev.architectury.registry.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Entries are queued with their modid:name ids. The no-argument register() may run only once; it
 * then creates each queued value in queue order, puts it in the built-in registry for the key and
 * hands it to any waiting listen() callbacks. Entries queued after that point are registered as
 * soon as they are added.
 */
public class DeferredRegister<T> {
    private final String modid;
    private final ResourceKey<Registry<T>> key;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean registered;

    private DeferredRegister(String modid, ResourceKey<Registry<T>> key) {
        this.modid = modid;
        this.key = key;
    }

    public static <T> DeferredRegister<T> create(String modid, ResourceKey<Registry<T>> key) {
        return new DeferredRegister<>(modid, key);
    }

    /** Queues an entry; after register() ran, entries are registered at once. */
    public <R extends T> RegistrySupplier<R> register(String name, Supplier<? extends R> supplier) {
        Entry<R> entry = new Entry<>(Identifier.fromNamespaceAndPath(modid, name), supplier);
        entries.add(entry);
        if (registered) entry.fill(BuiltInRegistries.registry(key));
        return entry;
    }

    /** Creates every queued value, in order, and registers it. */
    public void register() {
        if (registered) throw new IllegalStateException("DeferredRegister " + modid + " " + key + " registered twice");
        registered = true;
        Registry<T> registry = BuiltInRegistries.registry(key);
        for (Entry<? extends T> entry : new ArrayList<>(entries)) entry.fill(registry);
    }

    private static final class Entry<R> implements RegistrySupplier<R> {
        private final Identifier id;
        private final Supplier<? extends R> supplier;
        private final List<Consumer<R>> listeners = new ArrayList<>();
        private R value;

        Entry(Identifier id, Supplier<? extends R> supplier) {
            this.id = id;
            this.supplier = supplier;
        }

        void fill(Registry<? super R> registry) {
            value = registry.register(id, supplier.get());
            for (Consumer<R> listener : listeners) listener.accept(value);
            listeners.clear();
        }

        @Override
        public R get() {
            if (value == null) throw new IllegalStateException("Registry entry not present yet: " + id);
            return value;
        }

        @Override
        public void listen(Consumer<R> listener) {
            if (value != null) listener.accept(value);
            else listeners.add(listener);
        }
    }
}
