/*
 * Holds a signature algorithm identifier, its parameters and optional extra data, and encodes them
 * as a BER sequence in that order.
 */
package unnamed;

public class SignatureAlgorithmInfo extends Asn1Object {


	public SignatureAlgorithm identifier;


	public Signature2 parameters;


	public G optionalData;




	public SignatureAlgorithmInfo(SignatureAlgorithm id, Signature2 params) {
		identifier = id;
		parameters = params;
	}


	public SignatureAlgorithmInfo(SignatureAlgorithm id, Signature2 params, G optionalData) {
		identifier = id;
		parameters = params;
		this.optionalData = optionalData;
	}


	/**
	 * Identifier and parameters are added on every call; the explicit [0] element is added only
	 * when optionalData is non-null, as it is with the three-argument constructor.
	 */
	@Override
	public F c() {
		u elements = new u();
		elements.a(identifier);
		elements.a(parameters);
		if (optionalData != null) {
			// Optional data goes in as an explicit [0] element.
			elements.a(new TaggedElement(true, 0, optionalData));
		}
		return new BerSequence(elements);
	}
}
