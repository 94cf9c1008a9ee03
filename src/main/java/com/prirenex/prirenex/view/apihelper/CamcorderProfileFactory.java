package com.prirenex.prirenex.view.apihelper;

import android.media.CamcorderProfile;
import android.os.Build;
import android.util.Log;

public class CamcorderProfileFactory {


    public static CamcorderProfile getCamcorderProfile() {
        CamcorderProfile camcorderProfile = null;

        // Let's try and see if we can grab a V11 (api 11) parameter set
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                camcorderProfile = V11ProfileFactory.getCamcorderProfile();
            } catch(RuntimeException e) {
                Log.e("CamcorderProfileFactory", e.getLocalizedMessage());
            }
        }

        // If that fails or isn't available let's fall back the older method(s)
        if(camcorderProfile == null) {
            camcorderProfile = V8ProfileFactory.getCamcorderProfile();
        }

        return camcorderProfile;
    }

    /**
     * High quality profile, capped at 720p.
     */
    private static class V8ProfileFactory {

        /**
         * Width and height are capped separately. For example, 1920x1080 becomes 1280x720, while
         * sizes already within the caps stay unchanged.
         */
        public static CamcorderProfile getCamcorderProfile() {

            CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);

            // set default cap to 720p
            if (profile.videoFrameWidth > 1280)
                profile.videoFrameWidth = 1280;
            if (profile.videoFrameHeight > 720)
                profile.videoFrameHeight = 720;

            return profile;

        }
    }

    private static class V11ProfileFactory {

        public static CamcorderProfile getCamcorderProfile() {
            return CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
        }
    }

}
