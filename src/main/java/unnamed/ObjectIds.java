/*
 * Groups fixed ObjectIdentifier constants that share one private-enterprise arc prefix, ordered by
 * sub-arc so related identifiers sit together.
 */
package unnamed;

/**
 * Object identifiers under the 1.3.6.1.4.1.11591 arc.
 */

public interface ObjectIds 
{
    /**
     * As interface fields these are implicitly public static final and are built once when the
     * interface is initialized; the field named root holds the .1 child of the arc, not the arc
     * itself.
     */
    ObjectIdentifier root = new ObjectIdentifier("1.3.6.1.4.1.11591.1");
    
    /**
     * Each field name follows its dotted suffix after the arc, with underscores for dots; for
     * example, arc2_1_1 is 11591.2.1.1.
     */
    ObjectIdentifier arc2 = new ObjectIdentifier("1.3.6.1.4.1.11591.2");
    ObjectIdentifier arc2_1 = new ObjectIdentifier("1.3.6.1.4.1.11591.2.1");
    ObjectIdentifier arc2_1_1 = new ObjectIdentifier("1.3.6.1.4.1.11591.2.1.1");

    ObjectIdentifier arc3 = new ObjectIdentifier("1.3.6.1.4.1.11591.3");
    
    ObjectIdentifier arc12 = new ObjectIdentifier("1.3.6.1.4.1.11591.12");
    ObjectIdentifier arc12_2 = new ObjectIdentifier("1.3.6.1.4.1.11591.12.2");
    
    ObjectIdentifier arc13 = new ObjectIdentifier("1.3.6.1.4.1.11591.13");

    ObjectIdentifier arc13_2 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2");
    
    ObjectIdentifier arc13_2_1 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.1");
    ObjectIdentifier arc13_2_2 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.2");
    ObjectIdentifier arc13_2_3 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.3");
    ObjectIdentifier arc13_2_4 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.4");
    
    /**
     * Under 13.2 the leaf numbers come in three blocks of four: 1 to 4, 21 to 24 and 41 to 44.
     */
    ObjectIdentifier arc13_2_21 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.21");
    ObjectIdentifier arc13_2_22 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.22");
    ObjectIdentifier arc13_2_23 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.23");
    ObjectIdentifier arc13_2_24 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.24");

    ObjectIdentifier arc13_2_41 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.41");
    ObjectIdentifier arc13_2_42 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.42");
    ObjectIdentifier arc13_2_43 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.43");
    ObjectIdentifier arc13_2_44 = new ObjectIdentifier("1.3.6.1.4.1.11591.13.2.44");
    
    ObjectIdentifier arc14 = new ObjectIdentifier("1.3.6.1.4.1.11591.14");
    ObjectIdentifier arc14_1 = new ObjectIdentifier("1.3.6.1.4.1.11591.14.1");

}
