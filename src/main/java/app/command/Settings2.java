/*
 * Typed key-value settings contract, where each getter takes a default value and each setter
 * stores a boolean, string, int or float under a key.
 */
package app.command;

public interface Settings2 {
   boolean getBoolean(String key, boolean defaultValue);

   String getString2(String key, String defaultValue);

   int getInt(String key, int defaultValue);

   void putBoolean(String key, boolean value);

   void putString(String key, String value);

   void putInt(String key, int value);

   void putFloat(String key, float value);

   float getFloat(String key, float defaultValue);
}
