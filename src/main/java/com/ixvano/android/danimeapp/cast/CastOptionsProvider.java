/*
 * Supplies the Cast framework's options. These are a media notification with play/pause toggle and
 * stop-casting actions, and an expanded controller and notification target that both point to
 * CastControlActivity. ImagePickerImpl chooses the artwork. The receiver application ID is the
 * fixed string given to the builder, and no additional session providers are supplied.
 */
package com.ixvano.android.danimeapp.cast;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.ImageHints;
import com.google.android.gms.cast.framework.media.ImagePicker;
import com.google.android.gms.cast.framework.media.MediaIntentReceiver;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.common.images.WebImage;
import com.ixvano.android.danimeapp.R;
import com.ixvano.android.danimeapp.activity.CastControlActivity;

import java.util.Arrays;
import java.util.List;

public class CastOptionsProvider implements OptionsProvider {
    @Override
    @NonNull
    public CastOptions getCastOptions(@NonNull Context context) {
        String targetActivityClassName = CastControlActivity.class.getName();
        NotificationOptions notificationOptions = new NotificationOptions.Builder()
                .setActions(
                        Arrays.asList(
                                MediaIntentReceiver.ACTION_TOGGLE_PLAYBACK,
                                MediaIntentReceiver.ACTION_STOP_CASTING
                        ),
                        new int[]{1}
                )
                .setSmallIconDrawableResId(R.drawable.ic_stat_action_notification)
                .setTargetActivityClassName(targetActivityClassName)
                .build();
        CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
                .setImagePicker(new ImagePickerImpl())
                .setNotificationOptions(notificationOptions)
                .setExpandedControllerActivityClassName(targetActivityClassName)
                .build();

        return new CastOptions.Builder()
                .setReceiverApplicationId("YOUR_CAST_RECEIVER_APP_ID")
                .setCastMediaOptions(mediaOptions)
                .build();
    }

    @Override
    public List<SessionProvider> getAdditionalSessionProviders(@NonNull Context context) {
        return null;
    }

    /**
     * Chrome cast の画像選択に関するImplクラスです。
     * 画像が複数ある場合は、画像種別に応じて1枚目か2枚目の画像を返します。
     */
    public static class ImagePickerImpl extends ImagePicker {

        /**
         * Private constructor, so only code within CastOptionsProvider can create it.
         */
        private ImagePickerImpl() {
        }

        @Override
        public WebImage onPickImage(MediaMetadata mediaMetadata, @NonNull ImageHints imageHints) {
            // Null metadata, or metadata without images, yields null.
            if (mediaMetadata != null && mediaMetadata.hasImages()) {
                List<WebImage> images = mediaMetadata.getImages();
                int type = imageHints.getType();

                // A single image is returned for every hint type, so index 1 is only read when at
                // least two images exist.
                if (images.size() == 1) {
                    return images.get(0);
                }

                // Hint type 0 takes the first image and any other type takes the second. For
                // example, three images with type 2 return images.get(1).
                if(type==0){
                    return images.get(0);
                }
                else{
                    return images.get(1);
                }
            }
            return null;
        }
    }
}
