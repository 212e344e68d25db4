/*
 * Holds the nine text attributes of an X.500 distinguished name, built through the nested Builder
 * and converted to and from BouncyCastle's X500Name. Builder fills a private scratch instance and
 * build copies it, and instances have no setters. fromX500Name takes the first value of each of
 * eight attribute types and toX500Name writes them back in a fixed order; alternativeName takes
 * part in neither conversion, only in equals, hashCode and toString. Across equals, hashCode,
 * toString and toX500Name a null field and an empty one are treated alike.
 */
package app.crypto;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

public final class DistinguishedName {
    private String commonName;
    /**
     * Set only through the builder; both X500Name conversions leave it out.
     */
    private String alternativeName;
    private String organization;
    private String organizationalUnit;
    private String email;
    private String country;
    private String locality;
    private String state;
    private String postalCode;

    /**
     * Used only as the Builder's scratch instance, so every field starts null.
     */
    private DistinguishedName() {

    }

    /**
     * Copies all nine field references; build uses it so later with calls on the same Builder do
     * not alter an object already built.
     */
    private DistinguishedName(DistinguishedName distinguishedName) {
        this.commonName = distinguishedName.commonName;
        this.alternativeName = distinguishedName.alternativeName;
        this.organization = distinguishedName.organization;
        this.organizationalUnit = distinguishedName.organizationalUnit;
        this.email = distinguishedName.email;
        this.country = distinguishedName.country;
        this.locality = distinguishedName.locality;
        this.state = distinguishedName.state;
        this.postalCode = distinguishedName.postalCode;
    }

    /**
     * Each attribute takes the first matching RDN value and a missing type becomes "" rather than
     * null; for example a name with OU=x then OU=y gives organizationalUnit "x", and one with no C
     * gives country "". alternativeName stays null, which equals treats as empty.
     */
    static DistinguishedName fromX500Name(X500Name name) {
        return new Builder()
                .withCommonName(firstRdnValue(name, BCStyle.CN))
                .withOrganization(firstRdnValue(name, BCStyle.O))
                .withOrganizationalUnit(firstRdnValue(name, BCStyle.OU))
                .withCountry(firstRdnValue(name, BCStyle.C))
                .withEmail(firstRdnValue(name, BCStyle.E))
                .withLocality(firstRdnValue(name, BCStyle.L))
                .withState(firstRdnValue(name, BCStyle.ST))
                .withPostalCode(firstRdnValue(name, BCStyle.POSTAL_CODE))
                .build();
    }

    static String extractCommonName(X500Name name) {
        return firstRdnValue(name, BCStyle.CN);
    }


    /**
     * getRDNs keeps only RDNs of the given type, in the name's order; getFirst picks the first
     * attribute of a possibly multi-valued RDN, and IETFUtils.valueToString turns its ASN.1 value
     * into text. A missing type gives "", never null.
     */
    private static String firstRdnValue(X500Name name, ASN1ObjectIdentifier objectIdentifier) {
        RDN[] rdNs = name.getRDNs(objectIdentifier);

        if (rdNs.length > 0) {
            return IETFUtils
                    .valueToString(rdNs[0].getFirst().getValue());
        }

        return "";
    }

    static String extractOrganizationalUnit(X500Name name) {
        return firstRdnValue(name, BCStyle.OU);
    }

    /**
     * Every field follows one rule: null and an empty string match each other, and a non-empty
     * value must equal the other exactly, case included. So CN null against CN "" is equal, while
     * "a" against "A" is not; a null or non-DistinguishedName argument gives false.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DistinguishedName)) {
            return false;
        }

        DistinguishedName that = (DistinguishedName) obj;

        if (this.commonName != null && !this.commonName.isEmpty()) {
            if (!this.commonName.equals(that.commonName)) {
                return false;
            }
        } else {
            if (that.commonName != null && !that.commonName.isEmpty()) {
                return false;
            }
        }

        if (this.alternativeName != null && !this.alternativeName.isEmpty()) {
            if (!this.alternativeName.equals(that.alternativeName)) {
                return false;
            }
        } else {
            if (that.alternativeName != null && !that.alternativeName.isEmpty()) {
                return false;
            }
        }

        if (this.organization != null && !this.organization.isEmpty()) {
            if (!this.organization.equals(that.organization)) {
                return false;
            }
        } else {
            if (that.organization != null && !that.organization.isEmpty()) {
                return false;
            }
        }

        if (this.organizationalUnit != null && !this.organizationalUnit.isEmpty()) {
            if (!this.organizationalUnit.equals(that.organizationalUnit)) {
                return false;
            }
        } else {
            if (that.organizationalUnit != null && !that.organizationalUnit.isEmpty()) {
                return false;
            }
        }

        if (this.country != null && !this.country.isEmpty()) {
            if (!this.country.equals(that.country)) {
                return false;
            }
        } else {
            if (that.country != null && !that.country.isEmpty()) {
                return false;
            }
        }

        if (this.email != null && !this.email.isEmpty()) {
            if (!this.email.equals(that.email)) {
                return false;
            }
        } else {
            if (that.email != null && !that.email.isEmpty()) {
                return false;
            }
        }

        if (this.locality != null && !this.locality.isEmpty()) {
            if (!this.locality.equals(that.locality)) {
                return false;
            }
        } else {
            if (that.locality != null && !that.locality.isEmpty()) {
                return false;
            }
        }

        if (this.state != null && !this.state.isEmpty()) {
            if (!this.state.equals(that.state)) {
                return false;
            }
        } else {
            if (that.state != null && !that.state.isEmpty()) {
                return false;
            }
        }

        if (this.postalCode != null && !this.postalCode.isEmpty()) {
            if (!this.postalCode.equals(that.postalCode)) {
                return false;
            }
        } else {
            if (that.postalCode != null && !that.postalCode.isEmpty()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Agrees with equals by skipping null and empty fields, so objects equal there hash alike.
     * Each non-empty field's String hash is multiplied by its own prime, wrapping on overflow, and
     * XORed in; an instance with every field empty hashes to 0.
     */
    @Override
    public int hashCode() {
        int hashCode = 0;

        if (this.commonName != null && !this.commonName.isEmpty()) {
            hashCode ^= this.commonName.hashCode() * 7;
        }

        if (this.alternativeName != null && !this.alternativeName.isEmpty()) {
            hashCode ^= this.alternativeName.hashCode() * 13;
        }

        if (this.organization != null && !this.organization.isEmpty()) {
            hashCode ^= this.organization.hashCode() * 17;
        }

        if (this.organizationalUnit != null && !this.organizationalUnit.isEmpty()) {
            hashCode ^= this.organizationalUnit.hashCode() * 19;
        }

        if (this.country != null && !this.country.isEmpty()) {
            hashCode ^= this.country.hashCode() * 23;
        }

        if (this.email != null && !this.email.isEmpty()) {
            hashCode ^= this.email.hashCode() * 29;
        }

        if (this.locality != null && !this.locality.isEmpty()) {
            hashCode ^= this.locality.hashCode() * 31;
        }

        if (this.state != null && !this.state.isEmpty()) {
            hashCode ^= this.state.hashCode() * 37;
        }

        if (this.postalCode != null && !this.postalCode.isEmpty()) {
            hashCode ^= this.postalCode.hashCode() * 43;
        }

        return hashCode;
    }

    /**
     * Getters return fields as stored: null when the builder never set them, "" for attributes
     * absent from a name read by fromX500Name.
     */
    public String getAlternativeName() {
        return alternativeName;
    }

    public String getLocality() {
        return locality;
    }

    public String getCommonName() {
        return commonName;
    }

    public String getCountry() {
        return country;
    }

    public String getEmail() {
        return email;
    }

    public String getOrganization() {
        return organization;
    }

    public String getOrganizationalUnit() {
        return organizationalUnit;
    }

    public String getState() {
        return state;
    }

    /**
     * Lists non-empty fields in a fixed order as KEY=value; inside braces, using ALT for
     * alternativeName and ZIP for postalCode. CN "a" with country "DE" gives {CN=a;C=DE;}, and an
     * all-empty instance gives {}. Values are appended unescaped.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");

        if (this.commonName != null && !this.commonName.isEmpty()) {
            sb.append("CN=").append(this.commonName).append(";");
        }

        if (this.alternativeName != null && !this.alternativeName.isEmpty()) {
            sb.append("ALT=").append(this.alternativeName).append(";");
        }

        if (this.organization != null && !this.organization.isEmpty()) {
            sb.append("O=").append(this.organization).append(";");
        }

        if (this.organizationalUnit != null && !this.organizationalUnit.isEmpty()) {
            sb.append("OU=").append(this.organizationalUnit).append(";");
        }

        if (this.country != null && !this.country.isEmpty()) {
            sb.append("C=").append(this.country).append(";");
        }

        if (this.email != null && !this.email.isEmpty()) {
            sb.append("E=").append(this.email).append(";");
        }

        if (this.locality != null && !this.locality.isEmpty()) {
            sb.append("L=").append(this.locality).append(";");
        }

        if (this.state != null && !this.state.isEmpty()) {
            sb.append("ST=").append(this.state).append(";");
        }

        if (this.postalCode != null && !this.postalCode.isEmpty()) {
            sb.append("ZIP=").append(this.postalCode).append(";");
        }

        sb.append("}");

        return sb.toString();
    }

    public String getPostalCode() {
        return postalCode;
    }

    /**
     * Emits one single-valued RDN per non-empty field, each encoded as a UTF8String, in the order
     * CN, O, OU, C, E, L, ST, postal code, whatever order a source name used. Reading the result
     * back with fromX500Name gives an equal object only when alternativeName is empty, since it is
     * not written.
     */
    X500Name toX500Name() {
        List<Pair<ASN1ObjectIdentifier, String>> x500Values = Arrays.asList(
                new Pair<>(BCStyle.CN, this.getCommonName()),
                new Pair<>(BCStyle.O, this.getOrganization()),
                new Pair<>(BCStyle.OU, this.getOrganizationalUnit()),
                new Pair<>(BCStyle.C, this.getCountry()),
                new Pair<>(BCStyle.E, this.getEmail()),
                new Pair<>(BCStyle.L, this.getLocality()),
                new Pair<>(BCStyle.ST, this.getState()),
                new Pair<>(BCStyle.POSTAL_CODE, this.getPostalCode()));

        ArrayList<RDN> rdns = new ArrayList<>();

        for (Pair<ASN1ObjectIdentifier, String> entry : x500Values) {
            // Null and empty values are skipped, so an all-empty instance yields an X500Name with
            // no RDNs.
            if (entry.second != null && !entry.second.isEmpty()) {
                rdns.add(new RDN(new AttributeTypeAndValue(entry.first, new DERUTF8String(entry.second))));
            }
        }

        return new X500Name(rdns.toArray(new RDN[0]));
    }

    /**
     * Each with method stores its argument as given, null included, overwrites any earlier value
     * and returns this for chaining; build can be called repeatedly, each time returning a
     * separate copy.
     */
    public static final class Builder {
        /**
         * Mutated by the with methods and never handed out itself, only copied by build.
         */
        private final DistinguishedName subject = new DistinguishedName();

        public DistinguishedName build() {
            return new DistinguishedName(subject);
        }

        public Builder withLocality(String locality) {
            subject.locality = locality;

            return this;
        }

        public Builder withCommonName(String commonName) {
            subject.commonName = commonName;

            return this;
        }

        public Builder withCountry(String country) {
            subject.country = country;

            return this;
        }

        public Builder withEmail(String email) {
            subject.email = email;

            return this;
        }

        public Builder withOrganization(String organization) {
            subject.organization = organization;

            return this;
        }

        public Builder withOrganizationalUnit(String organizationalUnit) {
            subject.organizationalUnit = organizationalUnit;

            return this;
        }

        public Builder withState(String state) {
            subject.state = state;

            return this;
        }

        public Builder withPostalCode(String postalCode) {
            subject.postalCode = postalCode;

            return this;
        }
    }
}
