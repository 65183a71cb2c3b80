package com.pribenia.clc.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson adapter for primitive boolean fields (ApiClientFactory): reads true/false, numbers (non-zero
 * is true) and the strings "true"/"1"; null is false.
 */
public final class LenientBooleanAdapter extends TypeAdapter<Boolean> {
   @Override
   public void write(JsonWriter out, Boolean value) throws IOException {
      out.value(value != null && value);
   }

   @Override
   public Boolean read(JsonReader in) throws IOException {
      JsonToken token = in.peek();
      if (token == JsonToken.NULL) {
         in.nextNull();
         return false;
      }
      if (token == JsonToken.BOOLEAN) {
         return in.nextBoolean();
      }
      if (token == JsonToken.NUMBER) {
         return in.nextDouble() != 0;
      }
      String text = in.nextString().trim();
      return "true".equalsIgnoreCase(text) || "1".equals(text);
   }
}
