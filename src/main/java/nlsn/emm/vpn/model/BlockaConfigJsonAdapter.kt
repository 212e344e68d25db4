/*
 * Converts BlockaConfig to and from JSON objects with Moshi, handing each field's value to a
 * shared string, Gateway or boolean adapter. fromJson accepts names in any order, matches them
 * against the options table and skips unknown ones, then checks that every required field arrived.
 * A bit mask records whether tunnelEnabled was present. If it was, the public constructor is
 * called directly; otherwise a reflectively found defaults constructor, cached after first use,
 * lets BlockaConfig supply tunnelEnabled itself. toJson writes all seven fields in a fixed order.
 */
package nlsn.emm.vpn.model

import collections.DeviceInfoDb
import json.AndroidConstants
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.lang.reflect.Constructor

class BlockaConfigJsonAdapter(
    moshi: Moshi
) : JsonAdapter<BlockaConfig>() {

    /**
     * Order matters here: selectName returns the index of the matched name, so privateKey is 0 and
     * tunnelEnabled is 6, and the when branches in fromJson depend on these positions.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("privateKey",
            "publicKey",
            "keysGeneratedForAccountId",
            "keysGeneratedForDevice",
            "gateway",
            "vpnEnabled", "tunnelEnabled")

    /**
     * One adapter serves all four string fields; the name argument is simply the first of them.
     */
    private val stringAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, DeviceInfoDb.emptyAnnotations(), "privateKey")

    /**
     * gateway is the one field allowed to be null, so fromJson stores its result without a null
     * check.
     */
    private val nullableGatewayAdapter: JsonAdapter<Gateway?> =
            moshi.adapter(Gateway::class.java, DeviceInfoDb.emptyAnnotations(), "gateway")

    /**
     * Shared by vpnEnabled and tunnelEnabled, both read as primitive booleans.
     */
    private val booleanAdapter: JsonAdapter<Boolean> =
            moshi.adapter(Boolean::class.javaPrimitiveType!!, DeviceInfoDb.emptyAnnotations(),
            "vpnEnabled")

    @Volatile
    private var constructorRef: Constructor<BlockaConfig>? = null

    /**
     * Each local stays null until its name is seen, so a missing required field is still null
     * after the loop, while an explicit JSON null fails inside the loop.
     */
    override fun fromJson(reader: JsonReader): BlockaConfig {

        var privateKey: String? = null

        var publicKey: String? = null

        var keysGeneratedForAccountId: String? = null

        var keysGeneratedForDevice: String? = null

        var gateway: Gateway? = null

        var vpnEnabled: Boolean? = null

        // Starts at false rather than null so the cast on the direct-constructor path cannot fail;
        // that path only runs once the key was actually read.
        var tunnelEnabled: Boolean? = false

        // All bits start set, and only bit 6 (0x40, the seventh constructor parameter,
        // tunnelEnabled) is ever cleared; a bit still set tells the defaults constructor to use
        // BlockaConfig's own default for that parameter.
        var mask1 = -1

        reader.beginObject()
        while (reader.hasNext()) {
          // Duplicate names are not rejected: a later value overwrites the earlier one.
          when (reader.selectName(this.options)) {
            -1 -> {
              // Unknown name, skip it.
              reader.skipName()
              reader.skipValue()
            }
            // An explicit JSON null for a required string fails at once, not when the object ends.
            0 -> {
              privateKey = stringAdapter.fromJson(reader)
              if (privateKey == null) {
                throw AndroidConstants.unexpectedNull("privateKey", "privateKey", reader)
              }
            }
            1 -> {
              publicKey = stringAdapter.fromJson(reader)
              if (publicKey == null) {
                throw AndroidConstants.unexpectedNull("publicKey", "publicKey", reader)
              }
            }
            2 -> {
              keysGeneratedForAccountId = stringAdapter.fromJson(reader)
              if (keysGeneratedForAccountId == null) {
                throw AndroidConstants.unexpectedNull("keysGeneratedForAccountId",
                    "keysGeneratedForAccountId", reader)
              }
            }
            3 -> {
              keysGeneratedForDevice = stringAdapter.fromJson(reader)
              if (keysGeneratedForDevice == null) {
                throw AndroidConstants.unexpectedNull("keysGeneratedForDevice",
                    "keysGeneratedForDevice", reader)
              }
            }
            4 -> {
              gateway = nullableGatewayAdapter.fromJson(reader)
            }
            5 -> {
              vpnEnabled = booleanAdapter.fromJson(reader)
              if (vpnEnabled == null) {
                throw AndroidConstants.unexpectedNull("vpnEnabled", "vpnEnabled", reader)
              }
            }
              6 -> {
                  tunnelEnabled = booleanAdapter.fromJson(reader)
                  if (tunnelEnabled == null) {
                      throw AndroidConstants.unexpectedNull("tunnelEnabled", "tunnelEnabled", reader)
                  }
                  // Marks tunnelEnabled as supplied: -1 with 0x40 cleared gives 0xffffffbf.
                  mask1 = mask1 and 0x00000040.inv()
              }
          }
        }
        reader.endObject()
        // Example: input with all seven keys leaves mask1 at 0xffffffbf and takes this branch,
        // while input without tunnelEnabled keeps mask1 at -1 and falls through to the reflective
        // path.
        if (mask1 == 0xffffffbf.toInt()) {
          // All parameters with defaults are set, invoke the constructor directly
            if (privateKey == null) {
                throw AndroidConstants.missingProperty("privateKey", "privateKey", reader)
            }
            if (publicKey == null) {
                throw AndroidConstants.missingProperty("publicKey", "publicKey", reader)
            }
            if (keysGeneratedForAccountId == null) {
                throw AndroidConstants.missingProperty("keysGeneratedForAccountId", "keysGeneratedForAccountId", reader)
            }
            if (keysGeneratedForDevice == null) {
                throw AndroidConstants.missingProperty("keysGeneratedForDevice", "keysGeneratedForDevice", reader)
            }
            if (vpnEnabled == null) {
                throw AndroidConstants.missingProperty("vpnEnabled", "vpnEnabled", reader)
            }
            return BlockaConfig(
                privateKey,
                publicKey,
                keysGeneratedForAccountId,
                keysGeneratedForDevice,
                gateway,
                vpnEnabled,
                tunnelEnabled as Boolean
            )
        }

        // Reflectively invoke the synthetic defaults constructor
        val localConstructor = this.constructorRef ?:
            BlockaConfig::class.java.getDeclaredConstructor(String::class.java,
                String::class.java,
                String::class.java,
                String::class.java,
                Gateway::class.java,
                Boolean::class.javaPrimitiveType,
                Boolean::class.javaPrimitiveType,
                Int::class.javaPrimitiveType,
                AndroidConstants.defaultConstructorMarker)
                    .also { this.constructorRef = it }
        // Required fields are checked again here because this path also runs when they are absent;
        // mask1 (still -1) and the trailing null fill the Int and marker parameters matched by
        // getDeclaredConstructor.
        return localConstructor.newInstance(
        privateKey ?: throw AndroidConstants.missingProperty("privateKey", "privateKey", reader),
        publicKey ?: throw AndroidConstants.missingProperty("publicKey", "publicKey", reader),
        keysGeneratedForAccountId ?: throw AndroidConstants.missingProperty("keysGeneratedForAccountId", "keysGeneratedForAccountId", reader),
        keysGeneratedForDevice ?: throw AndroidConstants.missingProperty("keysGeneratedForDevice", "keysGeneratedForDevice", reader),
        gateway,
        vpnEnabled ?:throw AndroidConstants.missingProperty("vpnEnabled", "vpnEnabled", reader),
        tunnelEnabled,
        mask1,
        null)
    }

    /**
     * A null value_ throws instead of writing JSON null; the gateway name is written for every
     * value, and what follows it for a null gateway is left to nullableGatewayAdapter.
     */
    override fun toJson(writer: JsonWriter, value_: BlockaConfig?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("privateKey")
        this.stringAdapter.toJson(writer, value_.privateKey)
        writer.name("publicKey")
        this.stringAdapter.toJson(writer, value_.publicKey)
        writer.name("keysGeneratedForAccountId")
        this.stringAdapter.toJson(writer, value_.keysGeneratedForAccountId)
        writer.name("keysGeneratedForDevice")
        this.stringAdapter.toJson(writer, value_.keysGeneratedForDevice)
        writer.name("gateway")
        this.nullableGatewayAdapter.toJson(writer, value_.gateway)
        writer.name("vpnEnabled")
        this.booleanAdapter.toJson(writer, value_.vpnEnabled)
        writer.name("tunnelEnabled")
        this.booleanAdapter.toJson(writer, value_.tunnelEnabled)
        writer.endObject()
    }

    /**
     * Capacity 34 is the exact length of GeneratedJsonAdapter(BlockaConfig): 21 + 12 + 1
     * characters.
     */
    override fun toString(): String = buildString(34) {
            append("GeneratedJsonAdapter(").append("BlockaConfig").append(')')
        }
}
