/*
 * Holds a product identifier paired with whether that product is available.
 */
package unnamed

class ProductStatus(val productId: String, val isAvailable: Boolean)
