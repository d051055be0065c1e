// Stand-in for DataFixerUpper's RecordCodecBuilder: a codec for a record built from its fields (a JSON object).
package com.mojang.serialization.codecs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/** Writes part of an {@code O} into a JSON object and reads an {@code F} back from one. */
public final class RecordCodecBuilder<O, F> {
    private final BiConsumer<O, JsonObject> encoder;
    private final Function<JsonObject, F> decoder;

    public RecordCodecBuilder(BiConsumer<O, JsonObject> encoder, Function<JsonObject, F> decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    private F read(JsonObject json) {
        return decoder.apply(json);
    }

    /** {@code create(i -> i.group(fields...).apply(i, constructor))}: a codec for O as a JSON object. */
    public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
        RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
        return new Codec<>() {
            @Override
            public JsonElement encodeJson(O value) {
                if (value == null) throw new IllegalArgumentException("Cannot write null as a record");
                JsonObject json = new JsonObject();
                record.encoder.accept(value, json);
                return json;
            }

            @Override
            public O decodeJson(JsonElement json) {
                if (json == null || !json.isJsonObject()) {
                    throw new IllegalArgumentException("Expected an object, found " + json);
                }
                // Fields are read in group order, and the first bad one throws; DataFixerUpper's
                // record codecs report failures through a DataResult instead of throwing.
                return record.decoder.apply(json.getAsJsonObject());
            }
        };
    }

    /** The fields of a record, waiting for the function that builds the record from their values. */
    public static final class Group<O, F> {
        private final List<RecordCodecBuilder<O, ?>> fields;
        private final BiFunction<F, JsonObject, O> decode;

        private Group(List<RecordCodecBuilder<O, ?>> fields, BiFunction<F, JsonObject, O> decode) {
            this.fields = fields;
            this.decode = decode;
        }

        /**
         * The instance argument is unused here, while DataFixerUpper's apply relies on it to
         * combine the field codecs.
         */
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, F function) {
            return new RecordCodecBuilder<>((o, json) -> {
                for (RecordCodecBuilder<O, ?> field : fields) field.encoder.accept(o, json);
            }, json -> decode.apply(function, json));
        }
    }

    /** Groups the fields (in the order of the constructor's parameters). */
    public static final class Instance<O> {
        private Instance() {}

        /**
         * Only the field counts below have a group overload here, whereas DataFixerUpper's
         * Instance has one for every count from 1 to 16.
         */
        public <T1, T2> Group<O, Function2<T1, T2, O>> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2) {
            return new Group<>(List.of(f1, f2),
                    (f, j) -> f.apply(f1.read(j), f2.read(j)));
        }

        public <T1, T2, T3> Group<O, Function3<T1, T2, T3, O>> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3) {
            return new Group<>(List.of(f1, f2, f3),
                    (f, j) -> f.apply(f1.read(j), f2.read(j), f3.read(j)));
        }

        public <T1, T2, T3, T4> Group<O, Function4<T1, T2, T3, T4, O>> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4) {
            return new Group<>(List.of(f1, f2, f3, f4),
                    (f, j) -> f.apply(f1.read(j), f2.read(j), f3.read(j), f4.read(j)));
        }

        public <T1, T2, T3, T4, T5, T6> Group<O, Function6<T1, T2, T3, T4, T5, T6, O>> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6) {
            return new Group<>(List.of(f1, f2, f3, f4, f5, f6),
                    (f, j) -> f.apply(f1.read(j), f2.read(j), f3.read(j), f4.read(j), f5.read(j), f6.read(j)));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8> Group<O, Function8<T1, T2, T3, T4, T5, T6, T7, T8, O>> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8) {
            return new Group<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8),
                    (f, j) -> f.apply(f1.read(j), f2.read(j), f3.read(j), f4.read(j), f5.read(j), f6.read(j),
                            f7.read(j), f8.read(j)));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10>
                Group<O, Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, O>> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10) {
            return new Group<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10),
                    (f, j) -> f.apply(f1.read(j), f2.read(j), f3.read(j), f4.read(j), f5.read(j), f6.read(j),
                            f7.read(j), f8.read(j), f9.read(j), f10.read(j)));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14>
                Group<O, Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, O>> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12,
                RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14) {
            return new Group<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14),
                    (f, j) -> f.apply(f1.read(j), f2.read(j), f3.read(j), f4.read(j), f5.read(j), f6.read(j),
                            f7.read(j), f8.read(j), f9.read(j), f10.read(j), f11.read(j), f12.read(j), f13.read(j),
                            f14.read(j)));
        }

        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15>
                Group<O, Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, O>> group(
                RecordCodecBuilder<O, T1> f1, RecordCodecBuilder<O, T2> f2, RecordCodecBuilder<O, T3> f3,
                RecordCodecBuilder<O, T4> f4, RecordCodecBuilder<O, T5> f5, RecordCodecBuilder<O, T6> f6,
                RecordCodecBuilder<O, T7> f7, RecordCodecBuilder<O, T8> f8, RecordCodecBuilder<O, T9> f9,
                RecordCodecBuilder<O, T10> f10, RecordCodecBuilder<O, T11> f11, RecordCodecBuilder<O, T12> f12,
                RecordCodecBuilder<O, T13> f13, RecordCodecBuilder<O, T14> f14, RecordCodecBuilder<O, T15> f15) {
            return new Group<>(List.of(f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14, f15),
                    (f, j) -> f.apply(f1.read(j), f2.read(j), f3.read(j), f4.read(j), f5.read(j), f6.read(j),
                            f7.read(j), f8.read(j), f9.read(j), f10.read(j), f11.read(j), f12.read(j), f13.read(j),
                            f14.read(j), f15.read(j)));
        }
    }

    @FunctionalInterface
    public interface Function2<T1, T2, R> {
        R apply(T1 t1, T2 t2);
    }

    @FunctionalInterface
    public interface Function3<T1, T2, T3, R> {
        R apply(T1 t1, T2 t2, T3 t3);
    }

    @FunctionalInterface
    public interface Function4<T1, T2, T3, T4, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4);
    }

    @FunctionalInterface
    public interface Function6<T1, T2, T3, T4, T5, T6, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6);
    }

    @FunctionalInterface
    public interface Function8<T1, T2, T3, T4, T5, T6, T7, T8, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8);
    }

    @FunctionalInterface
    public interface Function10<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8, T9 t9, T10 t10);
    }

    @FunctionalInterface
    public interface Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8,
                T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14);
    }

    @FunctionalInterface
    public interface Function15<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, T15, R> {
        R apply(T1 t1, T2 t2, T3 t3, T4 t4, T5 t5, T6 t6, T7 t7, T8 t8,
                T9 t9, T10 t10, T11 t11, T12 t12, T13 t13, T14 t14, T15 t15);
    }
}
