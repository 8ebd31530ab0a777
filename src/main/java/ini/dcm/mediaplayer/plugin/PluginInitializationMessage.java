/*
 * Turns a JSON initialization message into an immutable record holding a version, a platform, an
 * optional service and token URL, and a map of plugin descriptors keyed by plugin name. create
 * registers the top-level deserializer with Gson. That deserializer walks the "plugins" array and
 * hands each object element to a second Gson that uses the per-plugin deserializer. The per-plugin
 * deserializer fills the common fields and chooses a params subclass from the plugin name. Plugins
 * whose name is not one of the four supported names are logged and dropped. Absent primitive
 * members fall back to defaults through three shared helpers.
 */
package ini.dcm.mediaplayer.plugin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PluginInitializationMessage implements Serializable {

  /**
   * Tag for every warning logged by both deserializers.
   */
  private static final String TAG = "BaseNativePlugin";

  public static final String NAME_NETWORK = "network";
  public static final String NAME_QOE = "qoe";
  public static final String NAME_DRM = "drm";
  public static final String NAME_ADAPTIVESTREAMING = "adaptivestreaming";

  /**
   * Filter applied by the top-level deserializer; membership uses String equality, so names are
   * case-sensitive.
   */
  private static final List<String> SUPPORTED_SCRIPT_NAME =
      Arrays.asList(NAME_NETWORK, NAME_QOE, NAME_DRM, NAME_ADAPTIVESTREAMING);

  @NonNull public final String version;
  @NonNull public final String platform;
  @NonNull public final Map<String, Plugin> plugins;
  @Nullable public final String service;
  @Nullable public final String tokenUrl;

  public PluginInitializationMessage(
      @NonNull String version,
      @NonNull String platform,
      @NonNull Map<String, Plugin> plugins,
      @Nullable String service,
      @Nullable String tokenUrl) {
    this.version = version;
    this.platform = platform;
    // Read-only view over the caller's map: callers of this object cannot mutate the plugins, but
    // the map passed in is wrapped rather than copied.
    this.plugins = Collections.unmodifiableMap(plugins);
    this.service = service;
    this.tokenUrl = tokenUrl;
  }

  /**
   * Input that is not a JSON object, or members of the wrong type, surface as runtime exceptions
   * from Gson or the deserializers.
   */
  public static PluginInitializationMessage create(String jsonString) {
    Gson gson =
        new GsonBuilder()
            .registerTypeAdapter(
                PluginInitializationMessage.class, new PluginInitializationMessageDeserializer())
            .create();
    return gson.fromJson(jsonString, PluginInitializationMessage.class);
  }

  /**
   * The default applies only when the key is absent; a member that is present but not a primitive,
   * including JSON null, fails the cast inside getAsJsonPrimitive.
   */
  private static String getJsonPrimitiveAsString(
      @NonNull JsonObject json, @NonNull String name, @Nullable String defaultValue) {
    JsonPrimitive value = json.getAsJsonPrimitive(name);
    return value != null ? value.getAsString() : defaultValue;
  }

  /**
   * A string member is parsed, so "interval": "10" yields 10, while a non-numeric string throws
   * NumberFormatException.
   */
  private static int getJsonPrimitiveAsInteger(
      @NonNull JsonObject json, @NonNull String name, int defaultValue) {
    JsonPrimitive value = json.getAsJsonPrimitive(name);
    return value != null ? value.getAsInt() : defaultValue;
  }

  /**
   * A string member goes through Boolean.parseBoolean, so any text other than "true" in any case
   * yields false.
   */
  private static boolean getJsonPrimitiveAsBoolean(
      @NonNull JsonObject json, @NonNull String name, boolean defaultValue) {
    JsonPrimitive value = json.getAsJsonPrimitive(name);
    return value != null ? value.getAsBoolean() : defaultValue;
  }

  /**
   * Fields are package-private and set only by PluginDeserializer; param stays null when the name
   * matches none of the four known plugins.
   */
  public static class Plugin implements Serializable {
    String version;
    String name;
    String url;
    PluginParams param;

    @Override
    public String toString() {
      return "Plugin(" + name + "," + version + "," + param + ")";
    }

    public static abstract class PluginParams implements Serializable {}

    public static class QoeParams extends PluginParams {
      public final int interval;
      public final boolean isDownloadOnly;
      public final String serverUrl;

      public QoeParams(int interval, boolean isDownloadOnly, String serverUrl) {
        this.interval = interval;
        this.isDownloadOnly = isDownloadOnly;
        this.serverUrl = serverUrl;
      }

      @Override
      public String toString() {
        // Only the interval is printed; serverUrl and isDownloadOnly are left out.
        return "QoE(interval=" + interval + ")";
      }
    }

    public static class DrmParams extends PluginParams {
      public static class DrmSystem implements Serializable {
        public final int priority;
        public final String name;
        public final String uuid;

        public DrmSystem(int priority, String name, String uuid) {
          this.priority = priority;
          this.name = name;
          this.uuid = uuid;
        }
      }

      public final List systems;

      public DrmParams(DrmSystem... systems) {
        // Arrays.asList returns a fixed-size list backed by the varargs array, kept in JSON order
        // with no sorting by priority.
        this.systems = Arrays.asList(systems);
      }
    }

    public static class NetworkParams extends PluginParams {
      @Override
      public String toString() {
        return "Network(none)";
      }
    }

    public static class AdaptiveStreamingParams extends PluginParams {
      @Override
      public String toString() {
        return "Adaptive(none)";
      }
    }

    public static class PluginDeserializer implements JsonDeserializer<Plugin> {
      @Override
      public Plugin deserialize(
          JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The caller passes only elements that have already passed isJsonObject.
        JsonObject jsonObject = json.getAsJsonObject();
        String version =
            PluginInitializationMessage.getJsonPrimitiveAsString(jsonObject, "version", "1.0.0");
        String name =
            PluginInitializationMessage.getJsonPrimitiveAsString(jsonObject, "name", "undef");
        String url = PluginInitializationMessage.getJsonPrimitiveAsString(jsonObject, "url", "");

        Plugin plugin = new Plugin();
        plugin.version = version;
        plugin.name = name;
        plugin.url = url;

        // A missing name becomes "undef", which matches no branch here and is later rejected by
        // the top-level filter.
        if (name.equals(NAME_QOE)) {
          String serverUrl = getJsonPrimitiveAsString(jsonObject, "serverUrl", "");
          // Defaults when absent: interval 10, download-only true, empty server URL.
          int interval = getJsonPrimitiveAsInteger(jsonObject, "interval", 10);
          boolean isDownloadOnly = getJsonPrimitiveAsBoolean(jsonObject, "isDownloadOnly", true);
          plugin.param = new QoeParams(interval, isDownloadOnly, serverUrl);
        } else if (name.equals(NAME_DRM)) {
          // A missing "systems" key gives null and therefore an empty DRM list; a non-array value
          // fails the cast.
          JsonArray jsonArray = jsonObject.getAsJsonArray("systems");

          List<DrmParams.DrmSystem> systems = new ArrayList<>();
          if (jsonArray != null) {
            for (int i = 0; i < jsonArray.size(); i++) {
              // Every array element must be an object; anything else throws ClassCastException.
              JsonObject json_system = (JsonObject) jsonArray.get(i);
              int priority = getJsonPrimitiveAsInteger(json_system, "priority", -1);
              String systemName = getJsonPrimitiveAsString(json_system, "name", null);
              String uuid = getJsonPrimitiveAsString(json_system, "uuid", null);
              // The -1 default marks a missing priority, so zero is the lowest accepted value. For
              // example, {"priority":0,"name":"x"} with no uuid is logged and skipped, while
              // adding a uuid makes it valid.
              if ((priority >= 0) && (systemName != null) && (uuid != null)) {
                systems.add(new DrmParams.DrmSystem(priority, systemName, uuid));
              } else {
                MediaLog.warn(
                    TAG, "invalid system element: priority=" + priority + ", name=" + systemName + ", uuid=" + uuid);
              }
            }
          }
          // The list is converted to an array to fit the varargs constructor; a DRM plugin with no
          // valid systems still gets DrmParams, with an empty list.
          plugin.param = new DrmParams(systems.toArray(new DrmParams.DrmSystem[systems.size()]));
        } else if (name.equals(NAME_ADAPTIVESTREAMING)) {
          plugin.param = new AdaptiveStreamingParams();
        } else if (name.equals(NAME_NETWORK)) {
          plugin.param = new NetworkParams();
        }
        return plugin;
      }
    }
  }

  public static class PluginInitializationMessageDeserializer
      implements JsonDeserializer<PluginInitializationMessage> {
    @Override
    public PluginInitializationMessage deserialize(
        JsonElement json, Type typeOfT, JsonDeserializationContext context) {
      JsonObject jsonObject = json.getAsJsonObject();

      // Defaults "1.0.0" and "android" apply only when the keys are absent.
      String version = getJsonPrimitiveAsString(jsonObject, "version", "1.0.0");
      String platform = getJsonPrimitiveAsString(jsonObject, "platform", "android");
      // read but not used; still fails on a malformed "_id"
      getJsonPrimitiveAsInteger(jsonObject, "_id", 0);
      // The "plugins" key is required: if it is absent, getAsJsonArray returns null and the loop
      // below cannot iterate it.
      JsonArray jsonArray = jsonObject.getAsJsonArray("plugins");
      Map<String, Plugin> plugins = new HashMap<>();
      // Each element is handled on its own, so one unsupported or non-object entry is logged
      // without stopping the others.
      for (JsonElement elem : jsonArray) {
        if (elem.isJsonObject()) {
          Gson gson =
              new GsonBuilder()
                  .registerTypeAdapter(Plugin.class, new Plugin.PluginDeserializer())
                  .create();
          Plugin plugin = gson.fromJson(elem, Plugin.class);
          if (SUPPORTED_SCRIPT_NAME.contains(plugin.name)) {
            // When two entries share a name, the later one replaces the earlier one in the map.
            plugins.put(plugin.name, plugin);
          } else {
            MediaLog.warn(TAG, "unsupported script [" + plugin.name + "]");
          }
        } else {
          MediaLog.warn(TAG, "'plugin' is not a json object");
        }
      }
      // Unlike the other fields, service and tokenUrl have no default and stay null when absent.
      String service_name = getJsonPrimitiveAsString(jsonObject, "service", null);
      String token_url = getJsonPrimitiveAsString(jsonObject, "tokenUrl", null);

      PluginInitializationMessage msg =
          new PluginInitializationMessage(version, platform, plugins, service_name, token_url);
      return msg;
    }
  }

  @Override
  public String toString() {
    StringBuilder strBuilder = new StringBuilder();
    // Entries come out in HashMap iteration order, not input order, each as key:Plugin(...) and
    // separated by commas.
    for (Map.Entry<String, Plugin> entry : plugins.entrySet()) {
      if (strBuilder.length() > 0) {
        strBuilder.append(",");
      }
      strBuilder.append(entry.getKey());
      strBuilder.append(":");
      strBuilder.append(entry.getValue());
    }
    // tokenUrl is not included. Example: one QoE plugin with the defaults yields
    // "PIM(v=1.0.0,p=android,s=null {qoe:Plugin(qoe,1.0.0,QoE(interval=10))}".
    return "PIM(v=" + version + ",p=" + platform + ",s=" + service + " {" + strBuilder.toString() + "}";
  }
}
