/*
 * Object identifier constants laid out as a tree under 1.3.36.3. Each later constant comes from
 * calling branch on an earlier one with a dotted suffix, so a field must stay declared after the
 * field it branches from. For example, N is reached from the root through K (3.2.8), then L (1), M
 * (1) and N (1).
 */
package unnamed;

public interface TeleTrustOids {
    ObjectIdentifier teleTrust = new ObjectIdentifier("1.3.36.3");
    ObjectIdentifier teleTrustAlgorithmA = teleTrust.branch("2.1");
    ObjectIdentifier teleTrustAlgorithmB = teleTrust.branch("2.2");
    ObjectIdentifier teleTrustAlgorithmC = teleTrust.branch("2.3");
    ObjectIdentifier teleTrustAlgorithmD = teleTrust.branch("3.1");
    /**
     * E, F and G hang off D with suffixes 2, 3 and 4.
     */
    ObjectIdentifier teleTrustAlgorithmE = teleTrustAlgorithmD.branch("2");
    ObjectIdentifier teleTrustAlgorithmF = teleTrustAlgorithmD.branch("3");
    ObjectIdentifier teleTrustAlgorithmG = teleTrustAlgorithmD.branch("4");
    ObjectIdentifier teleTrustAlgorithmH = teleTrust.branch("3.2");
    ObjectIdentifier teleTrustAlgorithmI = teleTrustAlgorithmH.branch("1");
    ObjectIdentifier teleTrustAlgorithmJ = teleTrustAlgorithmH.branch("2");
    /**
     * K branches from the root with the three-part suffix 3.2.8, not from H, although H itself
     * uses the suffix 3.2.
     */
    ObjectIdentifier teleTrustAlgorithmK = teleTrust.branch("3.2.8");
    ObjectIdentifier teleTrustAlgorithmL = teleTrustAlgorithmK.branch("1");
    /**
     * M is the parent of the fourteen constants N through AA, whose suffixes run from 1 to 14 in
     * order.
     */
    ObjectIdentifier teleTrustAlgorithmM = teleTrustAlgorithmL.branch("1");
    ObjectIdentifier teleTrustAlgorithmN = teleTrustAlgorithmM.branch("1");
    ObjectIdentifier teleTrustAlgorithmO = teleTrustAlgorithmM.branch("2");
    ObjectIdentifier teleTrustAlgorithmP = teleTrustAlgorithmM.branch("3");
    ObjectIdentifier teleTrustAlgorithmQ = teleTrustAlgorithmM.branch("4");
    ObjectIdentifier teleTrustAlgorithmR = teleTrustAlgorithmM.branch("5");
    ObjectIdentifier teleTrustAlgorithmS = teleTrustAlgorithmM.branch("6");
    ObjectIdentifier teleTrustAlgorithmT = teleTrustAlgorithmM.branch("7");
    ObjectIdentifier teleTrustAlgorithmU = teleTrustAlgorithmM.branch("8");
    ObjectIdentifier teleTrustAlgorithmV = teleTrustAlgorithmM.branch("9");
    ObjectIdentifier teleTrustAlgorithmW = teleTrustAlgorithmM.branch("10");
    ObjectIdentifier teleTrustAlgorithmX = teleTrustAlgorithmM.branch("11");
    ObjectIdentifier teleTrustAlgorithmY = teleTrustAlgorithmM.branch("12");
    ObjectIdentifier teleTrustAlgorithmZ = teleTrustAlgorithmM.branch("13");
    ObjectIdentifier teleTrustAlgorithmAA = teleTrustAlgorithmM.branch("14");
}
