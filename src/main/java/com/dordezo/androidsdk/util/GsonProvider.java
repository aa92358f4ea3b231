/*
 * One shared Gson whose factory wraps only GameDto, GameAnswerDto and their subclasses; for any
 * other type the factory returns null and Gson's normal adapter applies. On write, the value's
 * runtime class picks the delegate, so subclass fields are kept even when the declared type is the
 * base class. On read, the label, when present, picks the class to build.
 */
package com.dordezo.androidsdk.util;

import com.dordezo.wap.dto.sdk.entities.GameAnswerDto;
import com.dordezo.wap.dto.sdk.entities.GameDto;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Map;

/**
 * The SDK's Gson. Game DTOs and answer DTOs carry a "type" label: the simple class name without
 * "Dto" (for game DTOs the GameType name), which picks the class when they are read back.
 */
public class GsonProvider {
    private static final String TYPE_LABEL = "type";
    private static final String DTO_PACKAGE = "com.dordezo.wap.dto.sdk.entities.";

    /**
     * Gson instances are thread-safe, so one static instance serves every caller.
     */
    private static final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new LabelledTypeFactory()).create();

    public static Gson getGson() {
        return gson;
    }

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    private static class LabelledTypeFactory implements TypeAdapterFactory {

        @Override
        public <T> TypeAdapter<T> create(final Gson gson, final TypeToken<T> type) {
            final Class<? super T> rawType = type.getRawType();
            if (!GameDto.class.isAssignableFrom(rawType) && !GameAnswerDto.class.isAssignableFrom(rawType)) {
                return null;
            }
            // The factory is kept so getDelegateAdapter can skip it and return the adapter Gson
            // would use without it, which prevents this adapter from calling itself forever.
            final TypeAdapterFactory factory = this;
            final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

            return new TypeAdapter<T>() {
                @Override
                @SuppressWarnings("unchecked")
                public void write(JsonWriter out, T value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                        return;
                    }
                    // The delegate is looked up for the runtime class, not the declared one.
                    TypeAdapter<Object> delegate = (TypeAdapter<Object>) gson.getDelegateAdapter(factory, TypeToken.get(value.getClass()));
                    String name = value.getClass().getSimpleName();
                    JsonObject labelled = new JsonObject();
                    // The label is added first, so it precedes the delegate's fields in the
                    // written object.
                    labelled.addProperty(TYPE_LABEL, name.substring(0, name.length() - 3));
                    for (Map.Entry<String, JsonElement> entry : delegate.toJsonTree(value).getAsJsonObject().entrySet()) {
                        labelled.add(entry.getKey(), entry.getValue());
                    }
                    // The object is written through the JsonElement adapter, so it goes out as it
                    // is without passing through this factory again.
                    elementAdapter.write(out, labelled);
                }

                @Override
                @SuppressWarnings("unchecked")
                public T read(JsonReader in) throws IOException {
                    JsonElement element = elementAdapter.read(in);
                    if (element == null || element.isJsonNull()) {
                        return null;
                    }
                    Class<?> target = rawType;
                    JsonElement label = element.getAsJsonObject().get(TYPE_LABEL);
                    // Without a label the declared type is built; a label that names no class in
                    // the DTO package throws JsonParseException and has no fallback.
                    if (label != null) {
                        try {
                            target = Class.forName(DTO_PACKAGE + label.getAsString() + "Dto");
                        } catch (ClassNotFoundException e) {
                            throw new com.google.gson.JsonParseException("unknown type " + label.getAsString(), e);
                        }
                    }
                    // The label member stays in the tree, and Gson's reflective delegate skips
                    // members that match no field.
                    return (T) gson.getDelegateAdapter(factory, TypeToken.get(target)).fromJsonTree(element);
                }
            };
        }
    }
}
