// Stand-in for Architectury's RegistrySupplier: the value a DeferredRegister entry gets once register() ran.
package dev.architectury.registry.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;

public interface RegistrySupplier<T> extends Supplier<T> {
    /** The value; throws IllegalStateException before its DeferredRegister's register() ran. */
    @Override
    T get();

    /** Calls the listener with the value once it is registered (at once if it already is). */
    void listen(Consumer<T> listener);
}
