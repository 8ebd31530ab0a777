package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Abstract superclass for JSON Web Signature (JWS) and JSON Web Encryption 
 * (JWE) headers.
 *
 */
public abstract class JoseHeader implements Serializable {
	
	
	/**
	 * Shared empty, immutable custom parameters map.
	 */
	public static final Map emptyParams = Collections.unmodifiableMap(new HashMap());
	
	
	/**
	 * The "alg" (algorithm) header parameter.
	 */
	public final Algorithm algorithm;
	
	
	/**
	 * The "typ" (type) header parameter (optional).
	 */
	public final HeaderType type;
	
	
	/**
	 * The "cty" (content type) header parameter (optional).
	 */
	public final String contentType;
	
	
	/**
	 * The "crit" (critical) header parameter (optional).
	 */
	public final Set critical;
	
	
	/**
	 * Any other header parameters.
	 */
	public final Map customParams;
	
	
	/**
	 * Creates a new base header.
	 *
	 * @param alg        The "alg" (algorithm) header parameter. May be
	 *                   {@code null}.
	 * @param typ        The "typ" (type) header parameter. Optional and may be
	 *                   {@code null}.
	 * @param cty        The "cty" (content type) header parameter. Optional 
	 *                   and may be {@code null}.
	 * @param crit       The names of the critical header parameters (optional). 
	 *                   {@code null} if not applicable.
	 * @param customParams Any other custom parameters. May be {@code null}.
	 * @param marker     Unused.
	 */
	public JoseHeader(final Algorithm alg, 
	                  final HeaderType typ, 
			          final String cty, 
			          final Set crit, 
			          final Map customParams, 
			          final Marker marker) {
		
		algorithm = alg;
		
		type = typ;
		
		contentType = cty;
		
		// Copied into an unmodifiable set so later changes to the caller's set cannot alter this
		// header. Null stays null, which toMap reads as "crit" being absent.
		if (crit != null)
			critical = Collections.unmodifiableSet(new HashSet(crit));
		else
			critical = null;
		
		// Copied the same way. A null map becomes the shared empty map, so toMap can call putAll
		// without a null check.
		if (customParams != null)
			this.customParams = Collections.unmodifiableMap(new HashMap(customParams));
		else
			this.customParams = emptyParams;
	}
	
	
	/**
	 * Returns a JSON object map representing this header.
	 *
	 * @return The JSON object map.
	 */
	public Map toMap() {
		
		Map map = JsonUtil.newJsonObject();
		
		// Custom parameters go in first so that the "alg", "typ", "cty" and "crit" values below
		// overwrite any custom entry with the same name.
		map.putAll(customParams);
		
		if (algorithm != null)
			map.put("alg", algorithm.toString());
		
		if (type != null)
			map.put("typ", type.toString());
		
		if (contentType != null)
			map.put("cty", contentType);
		
		// An empty set is left out as well as a null one, so the output never holds an empty
		// "crit" array.
		if (critical != null && ! critical.isEmpty())
			map.put("crit", new ArrayList(critical));
		
		return map;
	}
	
	
	/**
	 * Returns the JSON object string representation of this header.
	 *
	 * @return The JSON object string.
	 */
	public String toString() {
		
		return JsonUtil.toJsonString(toMap());
	}
}
