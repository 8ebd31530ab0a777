/*
 * Holds a count that is loaded once from its repository on first access to the object. update
 * writes the new value to memory and saves it; get reads only the value in memory.
 */
package com.ixvano.android.danimeapp.downloads

internal object SeriesDownloadLimitCount {

    private val repository = SeriesDownloadLimitCountRepository()

    private var value: Int = 0

    init {
        val count: Int = repository.load()
        value = count
    }

    fun get(): Int = value

    fun update(value: Int) {
        this.value = value
        repository.save(this.value)
    }
}
