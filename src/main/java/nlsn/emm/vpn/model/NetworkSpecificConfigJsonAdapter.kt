/*
 * Converts NetworkSpecificConfig to and from a JSON object with Moshi, using the eight property
 * names listed in options as keys. fromJson reads keys in any order into nullable locals through
 * the delegate adapters, skips unknown keys, and throws if any key other than createdAt is absent.
 * createdAt alone may be left out: mask0 records whether it arrived, and that decides between the
 * primary constructor and the default-aware constructor, which is found by reflection and cached
 * in constructorRef. toJson writes all eight keys in a fixed order and rejects a null value.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * A [JsonAdapter] for [NetworkSpecificConfig].
 */
@Suppress(
  "DEPRECATION", "DEPRECATION_ERROR", "nothing_to_inline", "SENSELESS_COMPARISON", "unused",
)
public class NetworkSpecificConfigJsonAdapter(moshi: Moshi) :
    JsonAdapter<NetworkSpecificConfig>() {
  /**
   * selectName returns a position in this list, so the order here must match the numeric branches
   * in fromJson, where 0 is network and 7 is createdAt.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("network", "enabled", "encryptDns", "useNetworkDns", "dnsChoice", "useDnsInPlusMode", "forceLibreMode", "createdAt")

  private val networkDescriptorAdapter: JsonAdapter<NetworkDescriptor> =
      moshi.adapter(NetworkDescriptor::class.java, emptySet(), "network")

  /**
   * One Boolean adapter reads and writes all five flag properties.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.java, emptySet(),
      "enabled")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "dnsChoice")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java, emptySet(),
      "createdAt")

  /**
   * Holds the reflective constructor after its first lookup. Two threads that both see null may
   * each look it up, and whichever result is written last is kept.
   */
  @Volatile
  private var constructorRef: Constructor<NetworkSpecificConfig>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("NetworkSpecificConfig").append(')') }

  @Suppress("UNCHECKED_CAST")
  public override fun fromJson(reader: JsonReader): NetworkSpecificConfig {
    // A local still null after the loop means its key never appeared, and that is reported through
    // missingProperty.
    var network: NetworkDescriptor? = null
    var enabled: Boolean? = null
    var encryptDns: Boolean? = null
    var useNetworkDns: Boolean? = null
    var dnsChoice: String? = null
    var useDnsInPlusMode: Boolean? = null
    var forceLibreMode: Boolean? = null
    // Starts at 0L rather than null, so a primitive long can go to the reflective constructor when
    // the key is absent; the set mask bit then makes the constructor use the property's default.
    var createdAt: Long? = 0L
    // All bits start set; bit 7 (0x80) stands for createdAt, the eighth constructor parameter, and
    // is cleared only when that key is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // If a key appears twice, the later value overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> {
          // An explicit JSON null is rejected here with unexpectedNull, which is separate from the
          // missingProperty error for an absent key.
          network = networkDescriptorAdapter.fromJson(reader) ?: throw Util.unexpectedNull("network", "network", reader)
        }
        1 -> {
          enabled = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("enabled", "enabled", reader)
        }
        2 -> {
          encryptDns = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("encryptDns",
              "encryptDns", reader)
        }
        3 -> {
          useNetworkDns = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("useNetworkDns", "useNetworkDns", reader)
        }
        4 -> {
          dnsChoice = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("dnsChoice",
              "dnsChoice", reader)
        }
        5 -> {
          useDnsInPlusMode = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("useDnsInPlusMode", "useDnsInPlusMode", reader)
        }
        6 -> {
          forceLibreMode = booleanAdapter.fromJson(reader) ?: throw Util.unexpectedNull("forceLibreMode", "forceLibreMode", reader)
        }
        7 -> {
          createdAt = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("createdAt",
              "createdAt", reader)
          // For example, -1 and the inverse of 0x80 gives 0xffffff7f, the value tested after the
          // loop.
          mask0 = mask0 and 0x00000080.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its whole value, nested or not, must be consumed, so that the reader
          // stays positioned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Every defaulted property was present, so the primary constructor can be used.
    if (mask0 == 0xffffff7f.toInt()) {
      return NetworkSpecificConfig(
        network = network ?: throw Util.missingProperty("network", "network", reader),
        enabled = enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
        encryptDns = encryptDns ?: throw Util.missingProperty("encryptDns", "encryptDns", reader),
        useNetworkDns = useNetworkDns ?: throw Util.missingProperty("useNetworkDns",
            "useNetworkDns", reader),
        dnsChoice = dnsChoice ?: throw Util.missingProperty("dnsChoice", "dnsChoice", reader),
        useDnsInPlusMode = useDnsInPlusMode ?: throw Util.missingProperty("useDnsInPlusMode",
            "useDnsInPlusMode", reader),
        forceLibreMode = forceLibreMode ?: throw Util.missingProperty("forceLibreMode",
            "forceLibreMode", reader),
        createdAt = createdAt as Long
      )
    } else {
      // Reached only when createdAt was absent, so mask0 is still -1. The constructor Kotlin
      // provides for default arguments takes the eight properties, an int bitmask and a marker,
      // and it computes createdAt's default because bit 7 is set.
      val localConstructorRef = constructorRef
          ?: NetworkSpecificConfig::class.java.getDeclaredConstructor(NetworkDescriptor::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, String::class.java, Boolean::class.javaPrimitiveType, Boolean::class.javaPrimitiveType, Long::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it
        }
      // The arguments must follow the parameter types given to getDeclaredConstructor exactly,
      // ending with the mask and a null marker.
      return localConstructorRef.newInstance(
          network ?: throw Util.missingProperty("network", "network", reader),
          enabled ?: throw Util.missingProperty("enabled", "enabled", reader),
          encryptDns ?: throw Util.missingProperty("encryptDns", "encryptDns", reader),
          useNetworkDns ?: throw Util.missingProperty("useNetworkDns", "useNetworkDns", reader),
          dnsChoice ?: throw Util.missingProperty("dnsChoice", "dnsChoice", reader),
          useDnsInPlusMode ?: throw Util.missingProperty("useDnsInPlusMode", "useDnsInPlusMode", reader),
          forceLibreMode ?: throw Util.missingProperty("forceLibreMode", "forceLibreMode", reader),
          createdAt,
          mask0,
          /* DefaultConstructorMarker */ null,
      )
    }
  }

  public override fun toJson(writer: JsonWriter, value_: NetworkSpecificConfig?) {
    if (value_ == null) {
      // toJson accepts no null values; callers that need JSON null must wrap the adapter with
      // nullSafe().
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("network")
    networkDescriptorAdapter.toJson(writer, value_.network)
    writer.name("enabled")
    booleanAdapter.toJson(writer, value_.enabled)
    writer.name("encryptDns")
    booleanAdapter.toJson(writer, value_.encryptDns)
    writer.name("useNetworkDns")
    booleanAdapter.toJson(writer, value_.useNetworkDns)
    writer.name("dnsChoice")
    stringAdapter.toJson(writer, value_.dnsChoice)
    writer.name("useDnsInPlusMode")
    booleanAdapter.toJson(writer, value_.useDnsInPlusMode)
    writer.name("forceLibreMode")
    booleanAdapter.toJson(writer, value_.forceLibreMode)
    writer.name("createdAt")
    // Because createdAt is always written, reading this output back always takes the
    // primary-constructor path.
    longAdapter.toJson(writer, value_.createdAt)
    writer.endObject()
  }
}
