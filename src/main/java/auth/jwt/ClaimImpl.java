/*
 * Wraps one claim's DataNode together with its mapper. A null reference and a missing node are
 * both treated as a missing claim. fromMap looks the name up in the claims tree, so an absent name
 * gives a missing claim rather than null. asString yields text only for present, non-null, textual
 * nodes. toString reports missing and null claims with fixed labels.
 */
package auth.jwt;

import jsonbind.DataNode;

import app.version.JsonMapper;

import jwt.Claim;

import java.util.Map;

class ClaimImpl implements Claim {
    private final DataNode claimNode;
    private final JsonMapper mapper;

    private ClaimImpl(DataNode claimNode, JsonMapper mapper) {
        this.claimNode = claimNode;
        this.mapper = mapper;
    }

    static Claim create(DataNode claimNode, JsonMapper mapper) {
        return new ClaimImpl(claimNode, mapper);
    }

    static Claim fromMap(String name, Map<String, DataNode> tree, JsonMapper mapper) {
        return create((DataNode)tree.get(name), mapper);
    }

    @Override
    public String asString() {
        // A numeric or boolean claim returns null here; it is not converted to text.
        return !this.isMissing() && !this.isNull() && this.claimNode.isTextual() ? this.claimNode.textValue() : null;
    }

    public boolean isMissing() {
        return this.claimNode == null || this.claimNode.isMissingNode();
    }

    public boolean isNull() {
        return !this.isMissing() && this.claimNode.isNull();
    }

    @Override
    public String toString() {
        if (this.isMissing()) {
            return "Missing claim";
        } else {
            return this.isNull() ? "Null claim" : this.claimNode.toString();
        }
    }
}
