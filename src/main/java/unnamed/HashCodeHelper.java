package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Hash code and equality helpers for item sequences.
 */
public abstract class HashCodeHelper implements NameStyle
{

	/**
	 * Returns a shallow copy of the given table.
	 * @param table table to copy
	 * @return the copy
	 */
	public static Hashtable copyTable(final Hashtable table)
	{
		// The copy is a new table, but its keys and values are the same objects as the original's.
		Hashtable copy = new Hashtable();
		Enumeration keys = table.keys();
		while (keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			copy.put(key, table.get(key));
		}
		return copy;
	}

	/**
	 * get the compressed hashcodes from the items array
	 * @param items sequence items
	 * @return the hashcode of the items
	 */
	@Override
	public int hashCode2(final ItemSequence items)
	{
		// XOR makes the hash independent of item order, which fits equals2 matching items
		// regardless of position. Two identical items cancel out, since h ^ h = 0.
		int hashCode = 0;

		/** get a shallow copy of the contents of the sequence items array */
		final Item[] list = items.copyItems();

		for (int i = 0; i != list.length; i++)
		{
			if(list[i].isMultiValued())
			{
				TypeAndValue[] s = list[i].getEntries();
				for (int j = 0; j != s.length; j++)
				{
					// Values are hashed by their canonical string, so values that are equal after
					// canonicalizing hash the same.
					hashCode = hashCode ^ s[j].getType().hashCode() ^ hashOf(s[j].getValue());
				}
			}
			else
			{
				hashCode = hashCode ^ list[i].getFirst().getType().hashCode() ^ hashOf(list[i].getFirst().getValue());
			}
		}

		return hashCode;
	}


	/**
	 * peer each other sequence items
	 * @param items1 sequence items
	 * @param items2 sequence items
	 * @return true if each other of the contents of two sequence items is equal, otherwise false
	 */
	@Override
	public boolean equals2(ItemSequence items1, ItemSequence items2)
	{
		/**
		 * get a shallow copy of the contents of the first sequence items array
		 */
	    final Item[] a1 = items1.copyItems();

		/**
		 * get a shallow copy of the contents of the secondly sequence items array
		 */
	    final Item[] a2 = items2.copyItems();

	    //quick check to see if we need to bother
	    if (a1.length != a2.length)
	    {
	        return false;
	    }

	    boolean isReverse = false;

	    if (a1.length != 0 && a1[0].getFirst() != null && a2[0].getFirst() != null)
	    {
	        // When the first items' types differ, a2 is searched from its end. This finds matches
	        // first when the two sequences hold the same items in opposite order.
	        isReverse = !a1[0].getFirst().getType().equals(a2[0].getFirst().getType());
	    }

	    for (int i = 0; i != a1.length; i++)
	    {
	    	// Each a1 item must use up a distinct a2 entry, so duplicates must match in count.
	    	if( !removeMatch(isReverse, a1[i], a2)){
	    		return false;
	    	}
	    }
	    return true;

	}

	public final int hashOf(final Encodable o)
	{
		// Hashes the canonical string form of the value, not the encodable itself.
		return NameUtils.canonicalize(NameUtils.valueToString(o)).hashCode();
	}


	public final boolean removeMatch(boolean isReverse, Item a1, Item[] a2)
	{
		if (isReverse)
	    {
	        for (int i = a2.length - 1; i >= 0; i--)
	        {
	            if (a2[i] != null && matches(a1, a2[i]))
	            {
	                // Clearing the entry stops a later a1 item from matching it again.
	                a2[i] = null;
	                return true;
	            }
	        }
	    }
	    else
	    {
	        for (int i = 0; i != a2.length; i++)
	        {
	            if (a2[i] != null && matches(a1, a2[i]))
	            {
	                a2[i] = null;// clear this reference
	                return true;
	            }
	        }
	    }

	    return false;
	}


	/**
	 * compare another item
	 * @param d1 item to be compared
	 * @param d2 item to be compared
	 * @return true if two items are equal, otherwise false
	 */
	public boolean matches( Item d1, Item d2 )
	{
		return NameUtils.itemsEqual(d1, d2);
	}


}
