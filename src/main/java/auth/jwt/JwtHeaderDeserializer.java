/*
 * Deserializer for JWT headers. It reads the whole header object into a map of nodes and extracts
 * "alg", "typ", "cty" and "kid" as strings. It keeps the full map and the mapper in the resulting
 * JwtHeaderImpl, and rejects a header that parses to null.
 */
package auth.jwt;

import jsonbind.BindingContext;
import jsonbind.DataNode;

import jsoncore.TokenReader;

import jsondeser.ValueDeserializer;

import jsontypes.TypeRef;

import jwt.JwtHeader;

import app.errors.DataException;

import java.util.Map;

class JwtHeaderDeserializer extends ValueDeserializer {
    JwtHeaderDeserializer() {
        super(JwtHeader.class);
    }

    @Override
    public JwtHeader deserialize(TokenReader jp, BindingContext context) {
        // Parsing the whole object into a map keeps headers other than the four known ones.
        Map<String, DataNode> tree = (Map) jp.getMapper().readValue(jp, new TypeRef<Map<String, DataNode>>() {});
        if (tree == null) {
            throw new DataException("Parsing the Header's JSON resulted on a Null map");
        } else {
            String algorithm = this.headerString(tree, "alg");
            String type = this.headerString(tree, "typ");
            String contentType = this.headerString(tree, "cty");
            String keyId = this.headerString(tree, "kid");
            return new JwtHeaderImpl(algorithm, type, contentType, keyId, tree, jp.getMapper());
        }
    }

    String headerString(Map<String, DataNode> tree, String claimName) {
        DataNode claim = (DataNode)tree.get(claimName);
        // An absent key or a JSON null gives null. Any other node is converted by asText, with
        // null as the default.
        return claim != null && !claim.isNull() ? claim.asText((String)null) : null;
    }
}
