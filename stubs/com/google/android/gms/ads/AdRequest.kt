/* Stand-in for the AdMob SDK, which no registry serves: only the members that the app calls. */
package com.google.android.gms.ads

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

/**
 * Has no code or message, unlike the SDK's LoadAdError.
 */
class LoadAdError
