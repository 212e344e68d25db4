/*
 * Turns JWT header and payload JSON strings into JwtHeader and JwtPayload objects. It uses one
 * static mapper with custom deserializers registered for both types. Readers for each type are
 * created once in the static block and shared by every instance. Both decode methods reject null
 * input, and they turn any read failure into a DataException whose message quotes the input.
 */
package auth.jwt;

import jsonannotations.Inclusion;

import jsonbind.DataMapper;
import jsonbind.DataReader;
import jsonbind.SerializationOption;

import jsonmodules.DeserializerModule;

import jwt.JwtHeader;
import jwt.JwtPayload;

import app.errors.DataException;

import java.io.IOException;

public class JwtDecoder {
    /**
     * Must stay above the static block, because static initializers run in textual order and the
     * readers are built from this mapper.
     */
    private static final DataMapper MAPPER = createMapper();
    private static final DataReader PAYLOAD_READER;
    private static final DataReader HEADER_READER;
    private final DataReader payloadReader;
    private final DataReader headerReader;

    /**
     * Without these registrations, the readers would not use JwtPayloadDeserializer and
     * JwtHeaderDeserializer for the two types.
     */
    static void configureMapper(DataMapper mapper) {
        DeserializerModule module = new DeserializerModule();
        module.addDeserializer(JwtPayload.class, new JwtPayloadDeserializer());
        module.addDeserializer(JwtHeader.class, new JwtHeaderDeserializer());
        mapper.registerModule(module);
    }

    private static DataMapper createMapper() {
        DataMapper mapper = new DataMapper();
        // Writing objects with no properties does not fail, and empty values are left out of the
        // output.
        mapper.disable(SerializationOption.FAIL_ON_EMPTY_BEANS);
        mapper.setInclusion(Inclusion.Mode.NON_EMPTY);
        configureMapper(mapper);
        return mapper;
    }

    /**
     * The null input is formatted in, so the message reads "The string 'null' doesn't have a valid
     * JSON format."
     */
    private static DataException invalidTokenException() {
        return invalidFormatException((String)null);
    }

    private static DataException invalidFormatException(String token) {
        return new DataException(String.format("The string '%s' doesn't have a valid JSON format.", token));
    }

    public JwtDecoder() {
        this.payloadReader = PAYLOAD_READER;
        this.headerReader = HEADER_READER;
    }

    /**
     * Null input throws before any parsing. Malformed JSON surfaces as the same DataException
     * type, with the input text in the message.
     */
    public JwtHeader decodeHeader(String srcString) {
        if (srcString == null) {
            throw invalidTokenException();
        } else {
            try {
                return (JwtHeader)this.headerReader.readValue(srcString);
            } catch (IOException e) {
                throw invalidFormatException(srcString);
            }
        }
    }

    public JwtPayload decodePayload(String srcString) {
        if (srcString == null) {
            throw invalidTokenException();
        } else {
            try {
                return (JwtPayload)this.payloadReader.readValue(srcString);
            } catch (IOException e) {
                throw invalidFormatException(srcString);
            }
        }
    }

    static {
        // Both readers come from the fully configured mapper, so every JwtDecoder instance shares
        // them.
        PAYLOAD_READER = MAPPER.readerFor(JwtPayload.class);
        HEADER_READER = MAPPER.readerFor(JwtHeader.class);
    }
}
