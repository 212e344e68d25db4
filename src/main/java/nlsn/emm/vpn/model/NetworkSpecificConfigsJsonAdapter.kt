/*
 * Converts NetworkSpecificConfigs to and from a JSON object whose single key "configs" holds an
 * array. Each element of the array is handed to the NetworkSpecificConfig adapter that Moshi
 * resolves for the List type. In fromJson, unknown keys are skipped, and a null or missing
 * "configs" throws.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * A [JsonAdapter] for [NetworkSpecificConfigs].
 */
@Suppress(
  "DEPRECATION", "DEPRECATION_ERROR", "nothing_to_inline", "SENSELESS_COMPARISON", "unused",
)
public class NetworkSpecificConfigsJsonAdapter(moshi: Moshi) :
    JsonAdapter<NetworkSpecificConfigs>() {
  /**
   * Index 0 of this list is the only matched key; selectName returns -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("configs")

  private val listOfNetworkSpecificConfigAdapter:
      JsonAdapter<List<NetworkSpecificConfig>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,NetworkSpecificConfig::class.java),
      emptySet(), "configs")

  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("NetworkSpecificConfigs").append(')') }

  @Suppress("UNCHECKED_CAST")
  public override fun fromJson(reader: JsonReader): NetworkSpecificConfigs {
    var configs: List<NetworkSpecificConfig>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // A null array is rejected here, while a null element inside the array is left to the
          // list adapter.
          configs = listOfNetworkSpecificConfigAdapter.fromJson(reader) ?: throw Util.unexpectedNull("configs", "configs", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An empty array is accepted and gives an empty list; only an absent key throws.
    return NetworkSpecificConfigs(
        configs = configs ?: throw Util.missingProperty("configs", "configs", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: NetworkSpecificConfigs?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("configs")
    // The list adapter writes the array, calling the element adapter once per config.
    listOfNetworkSpecificConfigAdapter.toJson(writer, value_.configs)
    writer.endObject()
  }
}
