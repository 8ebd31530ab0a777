/*
 * Persists one seek-time choice under a preference key, storing the definition's position integer.
 * When the key is absent or holds a position no entry matches, the default is returned instead. It
 * is Parcelable by writing the key and the default's enum name, which CREATOR reads back in the
 * same order. The chosen value itself lives in preferences, not in the parcel.
 */
package com.ixvano.android.danimeapp.presentation.settings

import android.os.Parcel
import android.os.Parcelable

import com.ixvano.android.danimeapp.MyApplication
import com.ixvano.android.danimeapp.util.PreferenceHelper

class SeekTimeSetting(
    private val key: String,
    private val default: SeekTimeSettingDefinition
) : Parcelable{

    fun load(): SeekTimeSettingDefinition {
        val preference = PreferenceHelper(MyApplication.getInstance())
        // e.g. a stored 2 gives SIXTY_SECONDS, while a stored 7 matches no entry and falls back to
        // default.
        if (preference.contains(key)) {
            val position = preference.loadInt(key)
            val definition = SeekTimeSettingDefinition.init(position)
            return definition?: default
        }
        return default
    }

    fun save(seekTime: SeekTimeSettingDefinition) {
        val preference = PreferenceHelper(MyApplication.getInstance())
        preference.save(key, seekTime.position)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(key)
        dest.writeString(default.name)
        }

    companion object {
        /**
         * Entries come in declaration order, where the index equals each entry's position.
         */
        val configurableSeekTimes: Array<SeekTimeSettingDefinition>
            get() = SeekTimeSettingDefinition.entries.toTypedArray()

        @JvmField
        val CREATOR: Parcelable.Creator<SeekTimeSetting> = object : Parcelable.Creator<SeekTimeSetting> {
            override fun createFromParcel(parcel: Parcel): SeekTimeSetting {
                // Reads fields in the order writeToParcel wrote them; !! throws if a string is
                // missing, and valueOf throws on an unknown name.
                return SeekTimeSetting(
                    parcel.readString()!!,
                    SeekTimeSettingDefinition.valueOf(parcel.readString()!!)
                )
            }

            override fun newArray(size: Int): Array<SeekTimeSetting?> {
                return arrayOfNulls(size)
            }
        }
    }
}
