/*
 * Turns whatever JSON value Gson meets for a double field into a number, so a response carrying
 * strings, booleans or nulls there still parses.
 */
package com.pribenia.clc.api;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Gson adapter for primitive double fields (ApiClientFactory): reads numbers, numeric strings
 * ("12.5") and null or empty/unparsable strings as 0.
 */
public final class LenientDoubleAdapter extends TypeAdapter<Double> {
   @Override
   public void write(JsonWriter out, Double value) throws IOException {
      out.value(value == null ? 0.0 : value);
   }

   @Override
   public Double read(JsonReader in) throws IOException {
      JsonToken token = in.peek();
      if (token == JsonToken.NULL) {
         in.nextNull();
         return 0.0;
      }
      // true reads as 1.0 and false as 0.0.
      if (token == JsonToken.BOOLEAN) {
         return in.nextBoolean() ? 1.0 : 0.0;
      }
      // Numbers reach here too, because nextString returns a number token's text, so 12 and "12"
      // take the same parse.
      String text = in.nextString();
      try {
         return Double.parseDouble(text.trim());
      } catch (NumberFormatException e) {
         return 0.0;
      }
   }
}
