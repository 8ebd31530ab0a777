/*
 * Declares ASN.1 object identifier constants as interface fields, which Java makes public, static
 * and final. Most are derived with ASN1ObjectIdentifier.branch, which appends the given arcs after
 * a dot to the parent's dotted string, so each subtree root is written once and its children
 * follow from it. The rest are built from full dotted literals. Java rejects forward references in
 * these initializers, so each parent must stay declared above its children.
 */
package unnamed;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

public interface ObjectIdentifiers {
    /**
     * Root 1.2.840.10045, the ANSI X9.62 arc. Every constant from here through CHAR2_CURVE_7
     * descends from it.
     */
    ASN1ObjectIdentifier X962 = new ASN1ObjectIdentifier("1.2.840.10045" );
    ASN1ObjectIdentifier ID_EC_PUBLIC_KEY = X962.branch( "1" );
    ASN1ObjectIdentifier ID_PRIME_FIELD = ID_EC_PUBLIC_KEY.branch( "1" );
    ASN1ObjectIdentifier ID_CHAR2_FIELD = ID_EC_PUBLIC_KEY.branch( "2" );
    /**
     * A branch argument may hold several arcs: this one yields 1.2.840.10045.1.2.3.1, and the next
     * two end in .3.2 and .3.3.
     */
    ASN1ObjectIdentifier CURVES_PRIME = ID_CHAR2_FIELD.branch( "3.1" );
    ASN1ObjectIdentifier CURVES_C2TNB = ID_CHAR2_FIELD.branch( "3.2" );
    ASN1ObjectIdentifier CURVES_C2ONB = ID_CHAR2_FIELD.branch( "3.3" );
    /**
     * Gives 1.2.840.10045.4; SIGNATURE_ECDSA_SHA1 below becomes 1.2.840.10045.4.1.
     */
    ASN1ObjectIdentifier X962_SIGNATURES = X962.branch( "4" );
    ASN1ObjectIdentifier SIGNATURE_ECDSA_SHA1 = X962_SIGNATURES.branch( "1" );
    ASN1ObjectIdentifier ID_PUBLIC_KEY_TYPE = X962.branch( "2" );
    ASN1ObjectIdentifier ID_PUBLIC_KEY_TYPE_EC = ID_PUBLIC_KEY_TYPE.branch( "1" );
    /**
     * Gives 1.2.840.10045.4.3, the parent of the four constants that follow, which end in .4.3.1
     * through .4.3.4.
     */
    ASN1ObjectIdentifier SIGNATURE_ECDSA = X962_SIGNATURES.branch( "3" );
    ASN1ObjectIdentifier ECDSA_SHA224 = SIGNATURE_ECDSA.branch( "1" );
    ASN1ObjectIdentifier ECDSA_SHA256 = SIGNATURE_ECDSA.branch( "2" );
    ASN1ObjectIdentifier ECDSA_SHA384 = SIGNATURE_ECDSA.branch( "3" );
    ASN1ObjectIdentifier ECDSA_SHA512 = SIGNATURE_ECDSA.branch( "4" );
    ASN1ObjectIdentifier X962_SIG_ROOT = X962.branch( "3" );
    /**
     * Gives 1.2.840.10045.3.0, so each CURVE_n below is 1.2.840.10045.3.0.n; for example CURVE_20
     * is 1.2.840.10045.3.0.20.
     */
    ASN1ObjectIdentifier CURVES = X962_SIG_ROOT.branch( "0" );
    ASN1ObjectIdentifier CURVE_1 = CURVES.branch( "1" );
    ASN1ObjectIdentifier CURVE_2 = CURVES.branch( "2" );
    ASN1ObjectIdentifier CURVE_3 = CURVES.branch( "3" );
    ASN1ObjectIdentifier CURVE_4 = CURVES.branch( "4" );
    ASN1ObjectIdentifier CURVE_5 = CURVES.branch( "5" );
    ASN1ObjectIdentifier CURVE_6 = CURVES.branch( "6" );
    ASN1ObjectIdentifier CURVE_7 = CURVES.branch( "7" );
    ASN1ObjectIdentifier CURVE_8 = CURVES.branch( "8" );
    ASN1ObjectIdentifier CURVE_9 = CURVES.branch( "9" );
    ASN1ObjectIdentifier CURVE_10 = CURVES.branch( "10" );
    ASN1ObjectIdentifier CURVE_11 = CURVES.branch( "11" );
    ASN1ObjectIdentifier CURVE_12 = CURVES.branch( "12" );
    ASN1ObjectIdentifier CURVE_13 = CURVES.branch( "13" );
    ASN1ObjectIdentifier CURVE_14 = CURVES.branch( "14" );
    ASN1ObjectIdentifier CURVE_15 = CURVES.branch( "15" );
    ASN1ObjectIdentifier CURVE_16 = CURVES.branch( "16" );
    ASN1ObjectIdentifier CURVE_17 = CURVES.branch( "17" );
    ASN1ObjectIdentifier CURVE_18 = CURVES.branch( "18" );
    ASN1ObjectIdentifier CURVE_19 = CURVES.branch( "19" );
    ASN1ObjectIdentifier CURVE_20 = CURVES.branch( "20" );
    /**
     * Gives 1.2.840.10045.3.1, so each CHAR2_CURVE_n below is 1.2.840.10045.3.1.n.
     */
    ASN1ObjectIdentifier ID_CURVE_TYPE = X962_SIG_ROOT.branch( "1" );
    ASN1ObjectIdentifier CHAR2_CURVE_1 = ID_CURVE_TYPE.branch( "1" );
    ASN1ObjectIdentifier CHAR2_CURVE_2 = ID_CURVE_TYPE.branch( "2" );
    ASN1ObjectIdentifier CHAR2_CURVE_3 = ID_CURVE_TYPE.branch( "3" );
    ASN1ObjectIdentifier CHAR2_CURVE_4 = ID_CURVE_TYPE.branch( "4" );
    ASN1ObjectIdentifier CHAR2_CURVE_5 = ID_CURVE_TYPE.branch( "5" );
    ASN1ObjectIdentifier CHAR2_CURVE_6 = ID_CURVE_TYPE.branch( "6" );
    ASN1ObjectIdentifier CHAR2_CURVE_7 = ID_CURVE_TYPE.branch( "7" );
    /**
     * These two are written out in full under 1.2.840.10040 instead of being branched from a
     * shared parent.
     */
    ASN1ObjectIdentifier ID_DSA = new ASN1ObjectIdentifier("1.2.840.10040.4.1");
    ASN1ObjectIdentifier ID_DSA_WITH_SHA1 = new ASN1ObjectIdentifier( "1.2.840.10040.4.3" );
    /**
     * A separate root. The three constants below each append one arc; for example SECG_CURVE_16 is
     * 1.3.133.16.840.63.0.16.
     */
    ASN1ObjectIdentifier SECG_ROOT = new ASN1ObjectIdentifier( "1.3.133.16.840.63.0" );
    ASN1ObjectIdentifier SECG_CURVE_2 = SECG_ROOT.branch( "2" );
    ASN1ObjectIdentifier SECG_CURVE_3 = SECG_ROOT.branch( "3" );
    ASN1ObjectIdentifier SECG_CURVE_16 = SECG_ROOT.branch( "16" );
    ASN1ObjectIdentifier ID_DH_PUBLIC_NUMBER = new ASN1ObjectIdentifier( "1.2.840.10046" );
    /**
     * Two-arc branch giving 1.2.840.10046.2.1.
     */
    ASN1ObjectIdentifier DH_PUBLIC_KEY = ID_DH_PUBLIC_NUMBER.branch( "2.1" );
    /**
     * Gives 1.2.840.10046.3, whose children DH_PARAM_1 to DH_PARAM_8 end in .3.1 to .3.8.
     */
    ASN1ObjectIdentifier DH_PARAMS = ID_DH_PUBLIC_NUMBER.branch( "3" );
    ASN1ObjectIdentifier DH_PARAM_1 = DH_PARAMS.branch( "1" );
    ASN1ObjectIdentifier DH_PARAM_2 = DH_PARAMS.branch( "2" );
    ASN1ObjectIdentifier DH_PARAM_3 = DH_PARAMS.branch( "3" );
    ASN1ObjectIdentifier DH_PARAM_4 = DH_PARAMS.branch( "4" );
    ASN1ObjectIdentifier DH_PARAM_5 = DH_PARAMS.branch( "5" );
    ASN1ObjectIdentifier DH_PARAM_6 = DH_PARAMS.branch( "6" );
    ASN1ObjectIdentifier DH_PARAM_7 = DH_PARAMS.branch( "7" );
    ASN1ObjectIdentifier DH_PARAM_8 = DH_PARAMS.branch( "8" );
    /**
     * Nested twice: ID_SECG_SCHEME is 1.3.133.16.840.9.44.1, and its two children end in .1.1 and
     * .1.2.
     */
    ASN1ObjectIdentifier ID_SECG_ROOT = new ASN1ObjectIdentifier( "1.3.133.16.840.9.44" );
    ASN1ObjectIdentifier ID_SECG_SCHEME = ID_SECG_ROOT.branch( "1" );
    ASN1ObjectIdentifier ID_SECG_SCHEME_1 = ID_SECG_SCHEME.branch( "1" );
    ASN1ObjectIdentifier ID_SECG_SCHEME_2 = ID_SECG_SCHEME.branch( "2" );

}
