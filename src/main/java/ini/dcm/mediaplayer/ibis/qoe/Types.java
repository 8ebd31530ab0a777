/*
 * Groups the enums used by the QoE records and maps each constant to the string written into JSON.
 * The mapping comes from the WireName annotation, which toWireName reads by reflection on the
 * constant's field.
 */
package ini.dcm.mediaplayer.ibis.qoe;

import ini.dcm.mediaplayer.ibis.MediaLog;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class Types {
  @Retention(RetentionPolicy.RUNTIME)
  public @interface WireName {
    String value();
  }

  public enum ActionType {
    @WireName("seek") seek,
    @WireName("seekend") seekend,
    @WireName("pause") pause,
    @WireName("resume") resume,
    @WireName("quality") quality,
    @WireName("unused") unknown
  }

  public enum AdEventType {
    @WireName("started") started,
    @WireName("completed") completed,
    @WireName("skipped") skipped,
    @WireName("clicked") clicked,
    @WireName("unknown") unknown
  }

  public enum MediaType {
    @WireName("video") video,
    @WireName("audio") audio,
    @WireName("text") text,
    @WireName("unknown") unknown
  }

  public enum NetworkType {
    @WireName("WiFi") WiFi,
    /**
     * Java identifiers can't start with a digit, hence the underscore; the annotation keeps "2G"
     * on the wire.
     */
    @WireName("2G") _2G,
    @WireName("3G") _3G,
    @WireName("LTE") LTE,
    @WireName("5G") _5G,
    @WireName("ethernet") ethernet,
    @WireName("unknown") unknown,
  };

  public enum PlayerStatusType {
    @WireName("prepared") prepared,
    @WireName("error") error,
    @WireName("canceled") canceled
  }

  public static String toWireName(Enum e) {
    try {
      // Enum constants are public static fields named by name(), so getField reaches their
      // annotations: NetworkType._5G yields "5G". Any reflection failure is swallowed, and the
      // method logs and returns null.
      WireName wireName = e.getClass().getField(e.name()).getAnnotation(WireName.class);
      if (wireName != null) {
        MediaLog.debug("Types","annotation "+e.name()+"  result "+ wireName.value());
        return wireName.value();
      }
    } catch (Exception ignored) {
    }
    MediaLog.debug("Types","annotation "+e.name()+"  result "+ "null!");
    return null;
  }
}
