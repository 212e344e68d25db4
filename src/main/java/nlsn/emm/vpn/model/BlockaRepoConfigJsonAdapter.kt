/*
 * Converts BlockaRepoConfig to and from JSON objects with Moshi. fromJson collects each known name
 * into a nullable local, skips unknown names, and clears one mask bit for each of the three
 * defaulted fields it sees. When all three were present it calls the constructor directly;
 * otherwise it calls the cached synthetic defaults constructor, which uses the class's defaults
 * for every field whose bit is still set. name and forBuild must be present and non-null, and
 * toJson writes all five fields in declaration order.
 */
package nlsn.emm.vpn.model

import collections.DeviceInfoDb
import json.AndroidConstants
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.lang.reflect.Constructor

class BlockaRepoConfigJsonAdapter(moshi: Moshi) : JsonAdapter<BlockaRepoConfig>() {
    /**
     * Positions here are the indices selectName returns: name is 0 and lastRefresh is 4.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("name",
        "forBuild",
        "supportedLanguages",
        "payload",
        "lastRefresh")

    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, DeviceInfoDb.emptyAnnotations(), "name")

    /**
     * Built for the parameterized type List<String> so the list elements are decoded as strings.
     */
    private val nullableListOfStringAdapter:
            JsonAdapter<List<String>?> =
        moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
        DeviceInfoDb.emptyAnnotations(), "supportedLanguages")

    private val nullableBlockaRepoPayloadAdapter:
            JsonAdapter<BlockaRepoPayload?> =
        moshi.adapter(BlockaRepoPayload::class.java, DeviceInfoDb.emptyAnnotations(), "payload")

    private val longAdapter: JsonAdapter<Long> =
        moshi.adapter(Long::class.javaPrimitiveType!!, DeviceInfoDb.emptyAnnotations(),
        "lastRefresh")

    @Volatile
    private var constructorRef: Constructor<BlockaRepoConfig>? = null

    /**
     * Required fields are checked only after the loop, so their absence is reported as a missing
     * property, while an explicit null for them fails inside the loop.
     */
    override fun fromJson(reader: JsonReader): BlockaRepoConfig {
        var name: String? = null
        var forBuild: String? = null
        var supportedLanguages: List<String>? = null
        var payload: BlockaRepoPayload? = null
        // Starts at 0 so the cast on the direct path cannot fail; an explicit JSON null for
        // lastRefresh still throws.
        var lastRefresh: Long? = 0
        // Bits 2, 3 and 4 (0x4, 0x8, 0x10) track supportedLanguages, payload and lastRefresh, the
        // constructor's third to fifth parameters; a bit still set means the default is used.
        var mask1 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    name = this.stringAdapter.fromJson(reader)
                    if (name == null) {
                        throw AndroidConstants.unexpectedNull("name", "name", reader)
                    }
                }
                1 -> {
                    forBuild = this.stringAdapter.fromJson(reader)
                    if (forBuild == null) {
                        throw AndroidConstants.unexpectedNull("forBuild", "forBuild", reader)
                    }
                }
                2 -> {
                    supportedLanguages = this.nullableListOfStringAdapter.fromJson(reader)
                    // An explicit JSON null is accepted and still clears the bit, which gives
                    // null, the same as the default.
                    mask1 = mask1 and 0x4.inv()
                }
                3 -> {
                    payload = this.nullableBlockaRepoPayloadAdapter.fromJson(reader)
                    mask1 = mask1 and 0x8.inv()
                }
                4 -> {
                    lastRefresh = this.longAdapter.fromJson(reader)
                    if (lastRefresh == null) {
                        throw AndroidConstants.unexpectedNull("lastRefresh", "lastRefresh",
                            reader)
                    }
                    mask1 = mask1 and 0x10.inv()
                }
            }
        }
        reader.endObject()
        // 0xffffffe3 is -1 with 0x1c cleared, meaning all three defaulted keys were read. Example:
        // keys name, forBuild and payload only give 0xfffffff7, so the reflective path runs,
        // supportedLanguages becomes null and lastRefresh becomes 0.
        if (mask1 == 0xffffffe3.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return BlockaRepoConfig(name ?: throw AndroidConstants.missingProperty("name", "name", reader),
                forBuild ?: throw AndroidConstants.missingProperty("forBuild", "forBuild", reader),
                supportedLanguages,
                payload,
                lastRefresh as Long)
        }

        // Reflectively invoke the synthetic defaults constructor
        val localConstructor: Constructor<BlockaRepoConfig> = this.constructorRef ?:
            BlockaRepoConfig::class.java.getDeclaredConstructor(String::class.java, String::class.java,
                List::class.java, BlockaRepoPayload::class.java, Long::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, AndroidConstants.defaultConstructorMarker)
                .also { this.constructorRef = it }
        // mask1 and the trailing null fill the Int and marker parameters passed to
        // getDeclaredConstructor; lastRefresh is either its starting 0 or the value read, and it
        // is ignored when bit 4 is still set.
        return localConstructor.newInstance(
            name ?: throw AndroidConstants.missingProperty("name", "name", reader),
            forBuild ?: throw AndroidConstants.missingProperty("forBuild", "forBuild", reader),
            supportedLanguages,
            payload,
            lastRefresh,
            mask1,
            null)
    }

    /**
     * A null value_ throws; otherwise every field is written in declaration order, and the
     * nullable adapters handle a null supportedLanguages or payload.
     */
    override fun toJson(writer: JsonWriter, value_: BlockaRepoConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("name")
        this.stringAdapter.toJson(writer, value_.name)
        writer.name("forBuild")
        this.stringAdapter.toJson(writer, value_.forBuild)
        writer.name("supportedLanguages")
        this.nullableListOfStringAdapter.toJson(writer, value_.supportedLanguages)
        writer.name("payload")
        this.nullableBlockaRepoPayloadAdapter.toJson(writer, value_.payload)
        writer.name("lastRefresh")
        this.longAdapter.toJson(writer, value_.lastRefresh)
        writer.endObject()
    }

    /**
     * 38 is the exact length of GeneratedJsonAdapter(BlockaRepoConfig): 21 + 16 + 1 characters.
     */
    override fun toString(): String = buildString(38) {
        append("GeneratedJsonAdapter(").append("BlockaRepoConfig").append(')')
    }
}
