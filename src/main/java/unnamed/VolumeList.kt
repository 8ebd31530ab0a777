/*
 * Holds a list of VolumeInfo given at construction.
 */
package unnamed

class VolumeList(volumes: List<VolumeInfo>) {
    val volumes: List<VolumeInfo> = volumes
}
