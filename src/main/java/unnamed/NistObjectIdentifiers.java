/*
 * Defines object identifier constants as a tree in which each constant comes from calling branch
 * on a parent constant. nist is the root, and hashAlgs, aesAlgs and sigAlgs branch from it.
 * Interface fields are implicitly public static final and are initialized in textual order, and a
 * parent must be declared above its children because a forward reference in an initializer does
 * not compile. Changing a parent changes every identifier derived from it.
 */
package unnamed;

public interface NistObjectIdentifiers
{

    ObjectIdentifier nist = new ObjectIdentifier("2.16.840.1.101.3.4");
    ObjectIdentifier hashAlgs = nist.branch("2");
    ObjectIdentifier sha256 = hashAlgs.branch("1");
    ObjectIdentifier sha384 = hashAlgs.branch("2");
    ObjectIdentifier sha512 = hashAlgs.branch("3");
    ObjectIdentifier sha224 = hashAlgs.branch("4");
    ObjectIdentifier sha512_224 = hashAlgs.branch("5");
    ObjectIdentifier sha512_256 = hashAlgs.branch("6");

    ObjectIdentifier sha3_224 = hashAlgs.branch("7");
    ObjectIdentifier sha3_256 = hashAlgs.branch("8");
    ObjectIdentifier sha3_384 = hashAlgs.branch("9");
    ObjectIdentifier sha3_512 = hashAlgs.branch("10");

    ObjectIdentifier shake128 = hashAlgs.branch("11");
    ObjectIdentifier shake256 = hashAlgs.branch("12");

    ObjectIdentifier aesAlgs = nist.branch("1");

    /**
     * Within aesAlgs the suffixes repeat in three groups of seven: 1–7, 21–27 and 41–47, in the
     * same mode order in each group.
     */
    ObjectIdentifier aes128ECB = aesAlgs.branch("1");
    ObjectIdentifier aes128CBC = aesAlgs.branch("2");
    ObjectIdentifier aes128OFB = aesAlgs.branch("3");
    ObjectIdentifier aes128CFB = aesAlgs.branch("4");

    ObjectIdentifier aes128Wrap = aesAlgs.branch("5");
    ObjectIdentifier aes128GCM = aesAlgs.branch("6");
    ObjectIdentifier aes128CCM = aesAlgs.branch("7");
    ObjectIdentifier aes192ECB = aesAlgs.branch("21");

    ObjectIdentifier aes192CBC = aesAlgs.branch("22");
    ObjectIdentifier aes192OFB = aesAlgs.branch("23");
    ObjectIdentifier aes192CFB = aesAlgs.branch("24");
    ObjectIdentifier aes192Wrap = aesAlgs.branch("25");

    ObjectIdentifier aes192GCM = aesAlgs.branch("26");
    ObjectIdentifier aes192CCM = aesAlgs.branch("27");

    ObjectIdentifier aes256ECB = aesAlgs.branch("41");
    ObjectIdentifier aes256CBC = aesAlgs.branch("42");
    ObjectIdentifier aes256OFB = aesAlgs.branch("43");
    ObjectIdentifier aes256CFB = aesAlgs.branch("44");
    ObjectIdentifier aes256Wrap = aesAlgs.branch("45");
    ObjectIdentifier aes256GCM = aesAlgs.branch("46");
    ObjectIdentifier aes256CCM = aesAlgs.branch("47");

    ObjectIdentifier sigAlgs = nist.branch("3");
    ObjectIdentifier dsaSha224 = sigAlgs.branch("1");
    ObjectIdentifier dsaSha256 = sigAlgs.branch("2");
    ObjectIdentifier dsaSha384 = sigAlgs.branch("3");
    ObjectIdentifier dsaSha512 = sigAlgs.branch("4");

}
