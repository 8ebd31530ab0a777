/*
 * Immutable holder for a single int value.
 */
package unnamed;

public final class Token {
    public final int value;
    public  Token(final int value){
        this.value=value;
    }
    public final  int getValue(){
        return value;
    }
}
