/*
 * Mutable holder for three byte arrays, each a public field with a getter and setter that store
 * and return the same array reference without copying.
 */
package unnamed;

public class ByteBlobs
{
    public byte[] blobC;

    public byte[] blobB;
    
    public byte[] blobA;

    
    public void setBlobC(final byte[] str)
    {
        blobC = str;
    }

    public byte[] getBlobC()
    {
        return blobC;
    }

    public void setBlobB(final byte[] str)
    {
        blobB = str;
    }

    public byte[] getBlobB()
    {
        return blobB;
    }

    public void setBlobA(final byte[] str)
    {
        blobA = str;
    }

    public byte[] getBlobA()
    {
        return blobA;
    }
}
