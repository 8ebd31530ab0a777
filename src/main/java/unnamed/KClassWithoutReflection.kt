package unnamed

/**
 * Declaration container backed by a Java class, used when Kotlin reflection is not available.
 */
class KClassWithoutReflection(
    override val jClass: Class<*>,
    private val moduleName: String
) : ClassBasedDeclarationContainer {

    /**
     * Only jClass decides equality. Instances differing only in moduleName are equal and share a
     * hash code.
     */
    override fun equals(other: Any?) = other is KClassWithoutReflection && jClass == other.jClass

    override fun hashCode() = jClass.hashCode()

    override fun toString() = "$jClass (Kotlin reflection is not available)"
}
