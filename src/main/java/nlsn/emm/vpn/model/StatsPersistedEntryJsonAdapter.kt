/*
 * Converts StatsPersistedEntry to and from a JSON object with the keys "lastEncounter" and
 * "occurrences". fromJson fills nullable locals in any key order, skips unknown keys, and throws
 * on an explicit null or an absent key, because neither property has a default. toJson writes both
 * keys in a fixed order and rejects a null entry.
 */
package nlsn.emm.vpn.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * A [JsonAdapter] for [StatsPersistedEntry] with annotation
 * [com.squareup.moshi.JsonClass].
 */
@Suppress(
  "DEPRECATION", "DEPRECATION_ERROR", "nothing_to_inline", "SENSELESS_COMPARISON", "unused",
)
public class StatsPersistedEntryJsonAdapter(moshi: Moshi) :
    JsonAdapter<StatsPersistedEntry>() {
  private val options: JsonReader.Options = JsonReader.Options.of("lastEncounter", "occurrences")

  private val longAdapter: JsonAdapter<Long> = moshi.adapter(Long::class.java,
      emptySet(), "lastEncounter")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
      "occurrences")

  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("StatsPersistedEntry").append(')') }

  @Suppress("UNCHECKED_CAST")
  public override fun fromJson(reader: JsonReader): StatsPersistedEntry {
    // Null after the loop means the key was absent, which is reported by missingProperty at
    // construction.
    var lastEncounter: Long? = null
    var occurrences: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          lastEncounter = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastEncounter", "lastEncounter", reader)
        }
        1 -> {
          // The Int adapter makes the reader throw if the number is not a valid Int.
          occurrences = intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("occurrences", "occurrences", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Both properties are required, so there is no bitmask or reflective-constructor path; a
    // duplicate key keeps its last value.
    return StatsPersistedEntry(
        lastEncounter = lastEncounter ?: throw Util.missingProperty("lastEncounter", "lastEncounter", reader),
        occurrences = occurrences ?: throw Util.missingProperty("occurrences", "occurrences", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: StatsPersistedEntry?) {
    // Null entries cannot be written directly; wrap the adapter with nullSafe() to allow JSON
    // null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("lastEncounter")
    longAdapter.toJson(writer, value_.lastEncounter)
    writer.name("occurrences")
    intAdapter.toJson(writer, value_.occurrences)
    writer.endObject()
  }
}
