/*
 * Converts between JSON and Java objects with Gson; single-object reads send every String value
 * through NullStringToEmptyAdapterFactory, while list reads and writes use a default Gson.
 */
package com.zentaria.baselib.utils.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.List;

/**
 * json序列化工具类
 * 序列化与反序列化 工具类
 */

public class JsonUtils {

  /**
   * Arrays.asList gives a fixed-size list backed by the parsed array, so add and remove on the
   * result throw.
   */
  public static <T> List<T> fromJsonToList(String json,Class<T[]> clazz){
    Gson gson = new Gson();
    T[] array =gson.fromJson(json,clazz);
    return Arrays.asList(array);
  }

  public static <T> List<T> toList(String json,Class<T[]> clazz){ return fromJsonToList(json,clazz); }

  public static <E> E fromJsonToObject(String json,Class<E> clazz){
    Gson gson = new GsonBuilder()
        .registerTypeAdapterFactory(new NullStringToEmptyAdapterFactory())
        .create();
    return gson.fromJson(json,clazz);
  }

  public static <E> E fromJson(String json,Class<E> clazz){ return fromJsonToObject(json,clazz); }

  public static String toJson(Object src){
    // Returns null here rather than Gson's "null" text for a null object.
    if(src==null){
      return null;
    }
    Gson gson = new Gson();
    return gson.toJson(src);
  }
}
